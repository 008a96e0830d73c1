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
        this.mainAct.progressDialog.updateVolume(level, 13f);
    }
}
