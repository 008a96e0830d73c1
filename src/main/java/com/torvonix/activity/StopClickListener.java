/*
 * Stop button handler that calls sendMessage(false) on the activity, the counterpart of
 * StartClickListener.
 */
package com.torvonix.activity;

import android.view.View;

final class StopClickListener implements View.OnClickListener {

    private final MainActivity mainAct;

    StopClickListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onClick(View v) {
        this.mainAct.sendMessage(false);
    }
}
