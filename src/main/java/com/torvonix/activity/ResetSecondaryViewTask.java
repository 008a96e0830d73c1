package com.torvonix.activity;

final class ResetSecondaryViewTask implements Runnable {

    private final MainActivity mainAct;

    ResetSecondaryViewTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void run() {
        // Same reset as for progressDialog, applied to simpleDialog; the shared title, message and
        // progress caches are reset too.
        this.mainAct.blankTitle = "  ";
        this.mainAct.simpleDialog.setTitle(this.mainAct.blankTitle);
        this.mainAct.blankMessage = " ";
        this.mainAct.simpleDialog.setMessage(this.mainAct.blankMessage);
        MainActivity.resetProgress(this.mainAct, 0);
        this.mainAct.simpleDialog.setProgress(this.mainAct.lastProgress);
        this.mainAct.lastProgressMode = 0;
        this.mainAct.simpleDialog.setMax(this.mainAct.lastProgressMode);
        this.mainAct.simpleDialog.dismiss();
        System.gc();
    }
}
