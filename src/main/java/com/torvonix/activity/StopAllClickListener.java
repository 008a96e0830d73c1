/*
 * Click handler that calls stopAll on the activity, whatever view was clicked.
 */
package com.torvonix.activity;

import android.view.View;

final class StopAllClickListener implements View.OnClickListener {

    private final MainActivity mainAct;

    StopAllClickListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onClick(View v) {
        this.mainAct.stopAll();
    }
}
