/*
 * Shows an error dialog with the recording-instance error text. The alert icon is passed straight
 * to createMessageDialog instead of being set afterwards.
 */
package com.torvonix.activity;

import com.torvonix.ultra_voice_changer_text.R;

final class RecordingErrorTask implements Runnable {
    final RecordingCompletionCallback owner;

    RecordingErrorTask(RecordingCompletionCallback owner) {
        this.owner = owner;
    }

    public final void run() {
        String msg = MainActivity.getResString(this.owner.mainAct, R.string.recording_instance_error);
        MainActivity.createMessageDialog(this.owner.mainAct, msg, new RecordingErrorDismissListener(this), "Error",
                R.drawable.ic_dialog_alert).show();
    }
}
