package com.torvonix.activity;

final class RecordingSuccessTask implements Runnable {
    final RecordingCompletionCallback owner;

    RecordingSuccessTask(RecordingCompletionCallback owner) {
        this.owner = owner;
    }

    /**
     * Closes the record dialog, then plays the new recording from another thread.
     */
    public void run() {
        new ResetTertiaryViewTask(this.owner.mainAct).run();
        new DelayedTaskThread(this).start();
    }
}
