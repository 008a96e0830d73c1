/*
 * Clears simpleDialog for its next use and dismisses it: the title and message caches get blank
 * placeholders, progress and maximum go to zero, and a collection is then suggested.
 */
package com.torvonix.activity;

final class ResetSecondaryViewTask implements Runnable {

    private final MainActivity mainAct;

    ResetSecondaryViewTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void run() {
        // The caches are updated together with the dialog, so UpdateDialogTask's comparisons match
        // what is shown, and any real title then differs from the placeholder.
        this.mainAct.shownTitle = "  ";
        this.mainAct.simpleDialog.setTitle(this.mainAct.shownTitle);
        this.mainAct.shownMessage = " ";
        this.mainAct.simpleDialog.setMessage(this.mainAct.shownMessage);
        MainActivity.resetProgress(this.mainAct, 0);
        this.mainAct.simpleDialog.setProgress(this.mainAct.lastProgress);
        // With lastMax at 0, the next UpdateDialogTask with a nonzero max will call setMax again.
        this.mainAct.lastMax = 0;
        this.mainAct.simpleDialog.setMax(this.mainAct.lastMax);
        this.mainAct.simpleDialog.dismiss();
        System.gc();
    }
}
