/*
 * Clears recordDialog for its next use and dismisses it: the title and message caches get blank
 * placeholders, progress and maximum are zeroed, and a collection is suggested.
 */
package com.torvonix.activity;

final class ResetTertiaryViewTask implements Runnable {

    private final MainActivity mainAct;

    ResetTertiaryViewTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void run() {
        this.mainAct.shownTitle = "  ";
        // setProgress reads lastProgress only after resetProgress has been called with 0.
        this.mainAct.recordDialog.setTitle(this.mainAct.shownTitle);
        this.mainAct.shownMessage = " ";
        this.mainAct.recordDialog.setMessage(this.mainAct.shownMessage);
        MainActivity.resetProgress(this.mainAct, 0);
        this.mainAct.recordDialog.setProgress(this.mainAct.lastProgress);
        // Zeroing lastMax makes the next UpdateDialogTask with a nonzero max call setMax again.
        this.mainAct.lastMax = 0;
        this.mainAct.recordDialog.setMax(this.mainAct.lastMax);
        this.mainAct.recordDialog.dismiss();
        System.gc();
    }
}
