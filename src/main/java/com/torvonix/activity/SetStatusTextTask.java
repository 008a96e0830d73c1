/*
 * Puts the text into recordedDurationView and plays the grow-and-fade-in animation on it; run it
 * on the UI thread.
 */
package com.torvonix.activity;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torvonix.ultra_voice_changer_text.R;

final class SetStatusTextTask implements Runnable {
    private final MainActivity mainAct;

    private final String text;

    SetStatusTextTask(MainActivity mainAct, String text) {
        this.mainAct = mainAct;
        this.text = text;
    }

    @Override
    public void run() {
        this.mainAct.recordedDurationView.setText(this.text);
        // The animation is loaded fresh on each run and restarted on the same view, so repeated
        // updates replay it.
        Animation animation = AnimationUtils.loadAnimation(this.mainAct.getApplicationContext(), R.anim.grow_fade_in);
        this.mainAct.recordedDurationView.startAnimation(animation);
    }
}
