/*
 * Loads an ad when the delay thread's timer ends, but only if it still makes sense at that moment.
 */
package com.torvonix.activity;

import com.google.ads.AdRequest;

final class ShowAdRunnable implements Runnable {

    private final DelayedAdThread parentThread;

    ShowAdRunnable(DelayedAdThread parentThread) {
        this.parentThread = parentThread;
    }

    public void run() {
        // Both checks happen at run time, so a pause or a missing adView during the delay skips
        // the request.
        if (!this.parentThread.mainAct.paused && this.parentThread.mainAct.adView != null) {
            this.parentThread.mainAct.adView.loadAd(new AdRequest());
        }
    }
}
