/*
 * Shows a short toast saying an operation was aborted, using the held Activity as the toast
 * context; run it on the UI thread, since it builds a Toast.
 */
package com.torvonix.activity;

import android.app.Activity;
import android.widget.Toast;

final class AbortedToastTask implements Runnable {
    private final MainActivity mainAct;
    private final Activity activity;

    AbortedToastTask(MainActivity mainAct, Activity act) {
        this.mainAct = mainAct;
        this.activity = act;
    }

    public void run() {
        Toast.makeText(this.activity, "(operation was aborted..)", Toast.LENGTH_SHORT).show();
    }
}
