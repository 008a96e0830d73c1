/*
 * Waits five seconds off the UI thread, then posts a ShowAdRunnable, which decides at that point
 * whether to load an ad.
 */
package com.torvonix.activity;

final class DelayedAdThread extends Thread {
    final MainActivity mainAct;

    DelayedAdThread(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public final void run() {
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mainAct.runOnUiThread(new ShowAdRunnable(this));
    }
}
