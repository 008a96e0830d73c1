/*
 * Runs when a WavRecorder finishes. It reads the failure flag, clears the status and refreshes the
 * UI, then posts a success or an error task to the UI thread.
 */
package com.torvonix.activity;

import com.torvonix.Callback;
import com.torvonix.WavRecorder;

final class RecordingCompletionCallback implements Callback {
    final MainActivity mainAct;
    private final WavRecorder recorder;

    RecordingCompletionCallback(MainActivity mainAct, WavRecorder recorder) {
        this.mainAct = mainAct;
        this.recorder = recorder;
    }

    public void onComplete() {
        // The flag is read first, before the UI work, and each outcome task gets this callback so
        // it can reach mainAct.
        boolean hasFailed = this.recorder.getFailed();
        MainActivity.setStatusText(this.mainAct, null);
        this.mainAct.refreshUi();
        if (!hasFailed) {
            this.mainAct.runOnUiThread(new RecordingSuccessTask(this));
        } else {
            this.mainAct.runOnUiThread(new RecordingErrorTask(this));
        }
    }
}
