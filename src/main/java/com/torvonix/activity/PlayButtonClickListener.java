/*
 * Play button handler: it plays only when the activity reports a recording, and otherwise asks for
 * one.
 */
package com.torvonix.activity;

import android.view.View;

final class PlayButtonClickListener implements View.OnClickListener {

    private final MainActivity mainAct;

    PlayButtonClickListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onClick(View v) {

        if(this.mainAct.hasRecording()) {
            // All four arguments are the null or false defaults, which is the plain play path.
            this.mainAct.doPlay(null, false, null, null);
        } else {
            this.mainAct.showRecordingRequired();
        }
    }
}
