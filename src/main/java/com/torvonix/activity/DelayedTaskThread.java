package com.torvonix.activity;

final class DelayedTaskThread extends Thread {

    private final RecordingSuccessTask recordingSuccessTask;

    DelayedTaskThread(RecordingSuccessTask recordingSuccessTask) {
        this.recordingSuccessTask = recordingSuccessTask;
    }

    /**
     * When started, this calls startPlayback on this thread rather than on the UI thread.
     */
    public final void run() {
        MainActivity.startPlayback(this.recordingSuccessTask.owner.mainAct);
    }
}
