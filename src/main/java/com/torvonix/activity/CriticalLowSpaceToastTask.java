/*
 * Shows a long toast warning that free space on the card is critically low, with the amount filled
 * into a string resource.
 */
package com.torvonix.activity;

import android.app.Activity;
import android.widget.Toast;

import com.torvonix.ultra_voice_changer_text.R;

final class CriticalLowSpaceToastTask implements Runnable {
    private final MainActivity mainAct;
    private final long spaceRemaining;
    private final Activity activity;

    CriticalLowSpaceToastTask(MainActivity mainAct, long spaceRemaining, Activity act) {
        this.mainAct = mainAct;
        this.spaceRemaining = spaceRemaining;
        this.activity = act;
    }

    @Override
    public void run() {
        // The resource is a format string that takes spaceRemaining as a long; the text is looked
        // up through mainAct, but the toast uses the separate activity as its context.
        String msg = String.format(MainActivity.getResString(this.mainAct, R.string.sdcard_critical_low_space),
                this.spaceRemaining);
        Toast.makeText(this.activity, msg, Toast.LENGTH_LONG).show();
    }
}
