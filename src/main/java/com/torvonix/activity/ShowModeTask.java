/*
 * Prepares the progress dialog for a play or record session. It shows the dialog chosen by
 * playMode and resets the shared dialog state, then syncs the noise checkbox with cleanNoise, sets
 * or clears the indeterminate icon, wires stop to stopPlayback and pause to togglePlayPause, and
 * shows or hides the pause button and info text from the constructor flags.
 */
package com.torvonix.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvonix.CheckListener;

final class ShowModeTask implements Runnable {

    final MainActivity mainAct;

    ShowModeTask(MainActivity mainAct, boolean playMode, CheckListener checkListener, int iconId, boolean showButton, boolean showText) {
        this.mainAct = mainAct;
        this.playMode = playMode;
        this.checkListener = checkListener;
        this.iconId = iconId;
        this.showButton = showButton;
        this.showText = showText;
    }

    private final boolean playMode;
    private final CheckListener checkListener;
    private final int iconId;
    private final boolean showButton;
    private final boolean showText;

    @Override
    public void run() {
        // playMode picks the play dialog (6) over the record dialog (5); both then get the same
        // reset and button wiring.
        if (playMode) {
            this.mainAct.showDialogSafely(6);
        } else {
            this.mainAct.showDialogSafely(5);
        }
        MainActivity.resetDialogState(this.mainAct);
        // The dialog may have no noise checkbox; the check listener is attached only when the
        // checkbox exists.
        CheckBox noise=this.mainAct.progressDialog.getCleanNoiseCheckBox();
        if(noise!=null) {
            // The checkbox is set before the listener is attached.
            noise.setChecked(this.mainAct.cleanNoise);
            this.mainAct.progressDialog.setCheckListener(checkListener);
        }
        ImageButton stop= this.mainAct.progressDialog.getStopButton();
        TextView infoText=this.mainAct.progressDialog.getInfoText();
        // A positive iconId becomes the spinning indeterminate drawable; zero or a negative value
        // clears it and switches the bar to determinate progress.
        if (iconId > 0) {
            this.mainAct.progressDialog.setIndeterminateDrawable(this.mainAct.getResources().getDrawable(iconId));
        } else {
            this.mainAct.progressDialog.setIndeterminateDrawable(null);
            this.mainAct.progressDialog.setIndeterminate(false);
        }
        stop.setOnClickListener(new PrimaryClickListener(this));
        ImageButton pause=this.mainAct.progressDialog.getPauseButton();
        pause.setOnClickListener(new SecondaryClickListener(this));
        // GONE takes the button out of the layout instead of leaving an empty slot.
        if (showButton) {
            pause.setVisibility(View.VISIBLE);
        } else {
            pause.setVisibility(View.GONE);
        }
        if (showText) {
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }
    }
}
