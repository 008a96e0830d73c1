/*
 * Clears progressDialog for its next use and dismisses it: the title and message caches become
 * blank placeholders, progress and maximum are zeroed, and a collection is suggested.
 */
package com.torvonix.activity;

final class ResetViewTask implements Runnable {
    private final MainActivity mainAct;

    ResetViewTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    @Override
    public void run() {
        this.mainAct.shownTitle = "  ";
        // Each cache is written before the dialog is set from it, keeping UpdateDialogTask's
        // change checks in step with the display.
        this.mainAct.progressDialog.setTitle(this.mainAct.shownTitle);
        this.mainAct.shownMessage = " ";
        this.mainAct.progressDialog.setMessage(this.mainAct.shownMessage);
        MainActivity.resetProgress(this.mainAct, 0);
        this.mainAct.progressDialog.setProgress(this.mainAct.lastProgress);
        // With lastMax at 0, a later UpdateDialogTask with a nonzero max will set the maximum
        // again.
        this.mainAct.lastMax = 0;
        this.mainAct.progressDialog.setMax(this.mainAct.lastMax);
        this.mainAct.progressDialog.dismiss();
        System.gc();
    }
}
