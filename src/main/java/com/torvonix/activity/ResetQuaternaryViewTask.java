package com.torvonix.activity;

final class ResetQuaternaryViewTask implements Runnable {

    private final MainActivity mainAct;

    ResetQuaternaryViewTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void run() {
        // A play stopped before its first progress update ran has no play dialog to reset.
        if (this.mainAct.playDialog == null) {
            return;
        }
        this.mainAct.shownTitle = "  ";
        this.mainAct.playDialog.setTitle(this.mainAct.shownTitle);
        this.mainAct.shownMessage = " ";
        this.mainAct.playDialog.setMessage(this.mainAct.shownMessage);
        MainActivity.resetProgress(this.mainAct, 0);
        this.mainAct.playDialog.setProgress(this.mainAct.lastProgress);
        // lastMax is set to 0, so the next UpdateDialogTask with a nonzero maximum calls
        // setMax again.
        this.mainAct.lastMax = 0;
        this.mainAct.playDialog.setMax(this.mainAct.lastMax);
        this.mainAct.playDialog.dismiss();
        System.gc();
    }
}
