/*
 * Sends a recorded Ogg file. With useMms set it opens an MMS draft carrying the file, the subject
 * and the activity's currentDuration; otherwise it passes the path and subject to
 * MainActivity.sendFileAsMessage.
 */
package com.torvonix.activity;

import android.app.Activity;
import android.widget.Toast;

import com.torvonix.MmsUtils;

final class MmsSendTask implements Runnable {
    private final MainActivity activity;
    private final String oggName;
    private final boolean useMms;
    private final Activity sendingActivity;
    private final String subject;

    MmsSendTask(MainActivity activity, String oggName, boolean useMms, Activity sendingActivity, String subject) {
        this.activity = activity;
        this.oggName = oggName;
        this.useMms = useMms;
        this.sendingActivity = sendingActivity;
        this.subject = subject;
    }

    @Override
    public void run() {
        // The path is externalDir plus oggName joined with no separator, so one of the two must
        // supply it.
        final String oggPath = this.activity.externalDir + this.oggName;
        if (this.useMms) {
            try {
                MmsUtils.launchMmsDraft(this.sendingActivity, oggPath, this.subject, this.activity.currentDuration);
            } catch (IllegalArgumentException ex) {
                Toast.makeText(this.sendingActivity, "(It looks like your device does not support MMS messaging..)", Toast.LENGTH_LONG).show();
            }
        } else {
            MainActivity.sendFileAsMessage(this.activity, oggPath, this.subject);
        }
    }
}
