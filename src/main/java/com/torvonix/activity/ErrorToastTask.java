/*
 * Shows the message as a long toast prefixed with "ERROR:" and then calls stopAll on the activity;
 * run it on the UI thread.
 */
package com.torvonix.activity;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {

    private final MainActivity mainAct;
    private final String msg;

    ErrorToastTask(MainActivity mainAct, String msg) {
        this.mainAct = mainAct;
        this.msg = msg;
    }

    @Override
    public void run() {
        Toast.makeText(this.mainAct.getBaseContext(), "ERROR:" + this.msg, Toast.LENGTH_LONG).show();
        this.mainAct.stopAll();
    }
}
