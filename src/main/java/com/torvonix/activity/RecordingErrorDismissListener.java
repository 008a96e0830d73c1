/*
 * Click listener for the recording error dialog, built from a RecordingErrorTask, that only closes
 * the dialog.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class RecordingErrorDismissListener implements DialogInterface.OnClickListener {

    private final RecordingErrorTask recordingErrorTask;

    RecordingErrorDismissListener(RecordingErrorTask recordingErrorTask) {
        this.recordingErrorTask = recordingErrorTask;
    }

    /**
     * Only dismisses; the activity keeps running.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
