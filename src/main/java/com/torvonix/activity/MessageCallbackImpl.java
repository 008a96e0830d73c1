/*
 * ErrorListener that forwards each error message to the activity's showError.
 */
package com.torvonix.activity;

import com.torvonix.ErrorListener;

final class MessageCallbackImpl implements ErrorListener {

    private final MainActivity mainAct;

    MessageCallbackImpl(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onError(String msg) {
        this.mainAct.showError(msg);
    }
}
