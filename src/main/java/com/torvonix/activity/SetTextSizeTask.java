package com.torvonix.activity;

/**
 * Captures a level when created and passes it to progressDialog.updateVolume when run.
 */
final class SetTextSizeTask implements Runnable {

    private final MainActivity mainAct;
    private final float level;

    SetTextSizeTask(MainActivity mainAct, float level) {
        this.mainAct = mainAct;
        this.level = level;
    }

    public void run() {
        // A job stopped before its first progress update ran made no dialog to show the level.
        if (this.mainAct.progressDialog == null) {
            return;
        }
        this.mainAct.progressDialog.updateVolume(level, 13f);
    }
}
