/*
 * Volume seek bar listener: each change is stored as the activity's recordVolume and shown in
 * volumeValueView. Touch start and stop need no handling.
 */
package com.torvonix.activity;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final MainActivity mainAct;

    ProgressSeekBarListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String text = String.valueOf(progress);
        // This runs for user and programmatic changes alike, because fromUser is not checked.
        // Example: progress 7 is shown as " 7" and 42 as "42".
        this.mainAct.recordVolume = progress;
        // pad single digits so the label keeps its width
        if (text.length() < 2) {
            text = " " + text;
        }
        this.mainAct.volumeValueView.setText(text);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
