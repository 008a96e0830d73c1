/*
 * Shows an SD card alert on the UI thread, with text chosen by the storage state in reason;
 * dismissing it finishes the activity.
 */
package com.torvonix.activity;

import android.app.AlertDialog;

import com.torvonix.ultra_voice_changer_text.R;

final class SdCardErrorTask implements Runnable {
    final MainActivity mainAct;
    private final String reason;

    SdCardErrorTask(MainActivity mainAct, String reason) {
        this.mainAct = mainAct;
        this.reason = reason;
    }

    @Override
    public void run() {
        String msg = null;
        // Only the exact state "mounted_ro" gets the needs-writable text, and every other state
        // gets the needs-mounted text. reason must not be null, since equals is called on it.
        if (this.reason.equals("mounted_ro")) {
            msg = MainActivity.getResString(this.mainAct, R.string.sdcard_needs_to_be_writable);
        } else {
            msg = MainActivity.getResString(this.mainAct, R.string.sdcard_needs_to_be_mounted);
        }
        AlertDialog alertDialog = MainActivity.createMessageDialog(this.mainAct, msg, new SdCardErrorDismissListener(this),
                "SD CARD", 0);
        alertDialog.setIcon(R.drawable.emo_im_cool);
        alertDialog.show();
    }
}
