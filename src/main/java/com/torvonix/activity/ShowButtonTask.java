/*
 * Opens dialog 1 through showDialogSafely, resets the dialog state, and then wires
 * progressDialog's stop button to stopPlayback and its pause button to togglePlayPause.
 */
package com.torvonix.activity;

import android.view.View;
import android.widget.ImageButton;

final class ShowButtonTask implements Runnable {

    final MainActivity mainAct;
    private final boolean showButton;

    ShowButtonTask(MainActivity mainAct, boolean showButton) {
        this.mainAct = mainAct;
        this.showButton = showButton;
    }

    @Override
    public void run() {
        // The dialog is shown and reset before progressDialog's buttons are looked up, so the
        // listeners attach to the current dialog.
        this.mainAct.showDialogSafely(1);
        MainActivity.resetDialogState(this.mainAct);
        this.mainAct.progressDialog.getStopButton().setOnClickListener(new ShowButtonClickListener(this));
        ImageButton pause=this.mainAct.progressDialog.getPauseButton();
        pause.setOnClickListener(new ShowButtonHelpClickListener(this));
        // GONE also removes the pause button from the layout, where INVISIBLE would leave a gap.
        if (showButton) {
            pause.setVisibility(View.VISIBLE);
        } else {
            pause.setVisibility(View.GONE);
        }
    }
}
