/*
 * View click handler that calls the activity's showHelp, whatever view was clicked.
 */
package com.torvonix.activity;

import android.view.View;

final class HelpClickListener implements View.OnClickListener {

    private final MainActivity mainAct;

    HelpClickListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onClick(View v) {
        this.mainAct.showHelp();
    }
}
