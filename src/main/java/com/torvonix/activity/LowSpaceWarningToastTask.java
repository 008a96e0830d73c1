/*
 * Shows a long toast warning that card space is low, with the remaining amount filled into a
 * string resource.
 */
package com.torvonix.activity;

import android.app.Activity;
import android.widget.Toast;

import com.torvonix.ultra_voice_changer_text.R;

final class LowSpaceWarningToastTask implements Runnable {
    private final MainActivity mainAct;
    private final long spaceRemaining;
    private final Activity activity;

    LowSpaceWarningToastTask(MainActivity mainAct, long spaceRemaining, Activity act) {
        this.mainAct = mainAct;
        this.spaceRemaining = spaceRemaining;
        this.activity = act;
    }

    @Override
    public void run() {
        // The resource is a format string that takes spaceRemaining as a long; the text comes
        // through mainAct, but the toast is shown on the separate activity.
        String msg = String.format(MainActivity.getResString(this.mainAct, R.string.sdcard_warning_low_space),
                this.spaceRemaining);
        Toast.makeText(this.activity, msg, Toast.LENGTH_LONG).show();
    }
}
