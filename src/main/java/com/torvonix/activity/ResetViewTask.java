package com.torvonix.activity;

final class ResetViewTask implements Runnable {
    private final MainActivity mainAct;

    ResetViewTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    @Override
    public void run() {
        // The caches and the dialog get the same blank values, so UpdateDialogTask redraws any
        // real title or message next time.
        this.mainAct.blankTitle = "  ";
        this.mainAct.progressDialog.setTitle(this.mainAct.blankTitle);
        this.mainAct.blankMessage = " ";
        this.mainAct.progressDialog.setMessage(this.mainAct.blankMessage);
        MainActivity.resetProgress(this.mainAct, 0);
        this.mainAct.progressDialog.setProgress(this.mainAct.lastProgress);
        this.mainAct.lastProgressMode = 0;
        this.mainAct.progressDialog.setMax(this.mainAct.lastProgressMode);
        this.mainAct.progressDialog.dismiss();
        // System.gc only requests a collection; it does not guarantee one.
        System.gc();
    }
}
