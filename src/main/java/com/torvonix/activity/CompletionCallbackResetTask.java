/*
 * Callback whose onComplete passes null to MainActivity.setStatusText for the held activity, and
 * does nothing more.
 */
package com.torvonix.activity;

import com.torvonix.Callback;

final class CompletionCallbackResetTask implements Callback {
    private final MainActivity mainAct;

    CompletionCallbackResetTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onComplete() {
        MainActivity.setStatusText(this.mainAct, null);
    }
}
