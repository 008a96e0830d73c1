/*
 * Start button handler that calls sendMessage(true) on the activity, whatever view was clicked.
 */
package com.torvonix.activity;

import android.view.View;

final class StartClickListener implements View.OnClickListener {

    private final MainActivity mainAct;

    StartClickListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onClick(View v) {
        this.mainAct.sendMessage(true);
    }
}
