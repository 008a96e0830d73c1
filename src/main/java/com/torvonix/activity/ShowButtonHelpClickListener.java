/*
 * Pause button handler wired by ShowButtonTask; a click calls togglePlayPause on the task's
 * activity.
 */
package com.torvonix.activity;

import android.view.View;

final class ShowButtonHelpClickListener implements View.OnClickListener {

    private final ShowButtonTask showButtonTask;

    ShowButtonHelpClickListener(ShowButtonTask showButtonTask) {
        this.showButtonTask = showButtonTask;
    }

    public void onClick(View v) {
        this.showButtonTask.mainAct.togglePlayPause();
    }
}
