package com.torvonix.activity;

import android.app.Activity;
import android.widget.Toast;

import com.torvonix.MmsUtils;

final class MmsSendTask implements Runnable {
    private final MainActivity activity;
    private final String text;
    private final boolean useMms;
    private final Activity activity2;
    private final String number;

    MmsSendTask(MainActivity activity, String text, boolean useMms, Activity activity2, String number) {
        this.activity = activity;
        this.text = text;
        this.useMms = useMms;
        this.activity2 = activity2;
        this.number = number;
    }

    @Override
    public void run() {
        // The path is externalDir plus text joined with no separator, so one of the two must
        // supply it.
        final String xText = this.activity.externalDir + this.text;
        if (this.useMms) {
            try {
                MmsUtils.launchMmsDraft(this.activity2, xText, this.number, this.activity.currentDuration);
            } catch (IllegalArgumentException ex) {
                Toast.makeText(this.activity2, "(It looks like your device does not support MMS messaging..)", Toast.LENGTH_LONG).show();
            }
        } else {
            MainActivity.sendFileAsMessage(this.activity, xText, this.number);
        }
    }
}
