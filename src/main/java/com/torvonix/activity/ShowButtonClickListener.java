/*
 * Stop button handler wired by ShowButtonTask; a click calls stopPlayback on the task's activity.
 */
package com.torvonix.activity;

import android.view.View;

final class ShowButtonClickListener implements View.OnClickListener {

    private final ShowButtonTask showButtonTask;

    ShowButtonClickListener(ShowButtonTask showButtonTask) {
        this.showButtonTask = showButtonTask;
    }

    public void onClick(View v) {
        this.showButtonTask.mainAct.stopPlayback();
    }
}
