/*
 * Pause button handler wired by ShowModeTask; a click calls togglePlayPause on that task's
 * activity.
 */
package com.torvonix.activity;

import android.view.View;

final class SecondaryClickListener implements View.OnClickListener {

    private final ShowModeTask showModeTask;

    SecondaryClickListener(ShowModeTask showModeTask) {
        this.showModeTask = showModeTask;
    }

    public void onClick(View v) {
        this.showModeTask.mainAct.togglePlayPause();
    }
}
