package com.torvonix.activity;

/**
 * Captures a size when created and passes it to progressDialog.updateVolume when run.
 */
final class SetTextSizeTask implements Runnable {

    private final MainActivity mainAct;
    private final float textSize;

    SetTextSizeTask(MainActivity mainAct, float textSize) {
        this.mainAct = mainAct;
        this.textSize = textSize;
    }

    public void run() {
        this.mainAct.progressDialog.updateVolume(textSize, 13f);
    }
}
