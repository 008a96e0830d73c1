/*
 * Stop button handler wired by ShowModeTask; a click calls stopPlayback on that task's activity.
 */
package com.torvonix.activity;

import android.view.View;

final class PrimaryClickListener implements View.OnClickListener {

    private final ShowModeTask showModeTask;

    PrimaryClickListener(ShowModeTask showModeTask) {
        this.showModeTask = showModeTask;
    }

    public void onClick(View v) {
        this.showModeTask.mainAct.stopPlayback();
    }
}
