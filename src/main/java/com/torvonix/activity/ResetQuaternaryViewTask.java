package com.torvonix.activity;

final class ResetQuaternaryViewTask implements Runnable {

    private final MainActivity mainAct;

    ResetQuaternaryViewTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void run() {
        this.mainAct.blankTitle = "  ";
        this.mainAct.playDialog.setTitle(this.mainAct.blankTitle);
        this.mainAct.blankMessage = " ";
        this.mainAct.playDialog.setMessage(this.mainAct.blankMessage);
        MainActivity.resetProgress(this.mainAct, 0);
        this.mainAct.playDialog.setProgress(this.mainAct.lastProgress);
        // lastProgressMode is set to 0, so the next UpdateDialogTask with a nonzero mode calls
        // setMax again.
        this.mainAct.lastProgressMode = 0;
        this.mainAct.playDialog.setMax(this.mainAct.lastProgressMode);
        this.mainAct.playDialog.dismiss();
        System.gc();
    }
}
