package com.torvonix.activity;

final class ResetTertiaryViewTask implements Runnable {

    private final MainActivity mainAct;

    ResetTertiaryViewTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void run() {
        this.mainAct.blankTitle = "  ";
        this.mainAct.recordDialog.setTitle(this.mainAct.blankTitle);
        this.mainAct.blankMessage = " ";
        this.mainAct.recordDialog.setMessage(this.mainAct.blankMessage);
        // resetProgress runs before setProgress, so the dialog reads the already-reset
        // lastProgress.
        MainActivity.resetProgress(this.mainAct, 0);
        this.mainAct.recordDialog.setProgress(this.mainAct.lastProgress);
        this.mainAct.lastProgressMode = 0;
        this.mainAct.recordDialog.setMax(this.mainAct.lastProgressMode);
        this.mainAct.recordDialog.dismiss();
        System.gc();
    }
}
