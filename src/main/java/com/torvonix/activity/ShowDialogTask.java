/*
 * Runnable whose run calls the activity's updateDurationLabel and nothing else.
 */
package com.torvonix.activity;

final class ShowDialogTask implements Runnable {

    private final MainActivity mainAct;

    ShowDialogTask(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void run() {
        this.mainAct.updateDurationLabel();
    }
}
