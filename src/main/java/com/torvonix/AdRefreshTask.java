package com.torvonix;

import com.google.ads.AdRequest;

/**
 * Runs on the UI thread: puts a new ad view in the thread's container and asks it to load.
 */
final class AdRefreshTask implements Runnable {

  final AdThread adThread;

  AdRefreshTask(AdThread adThread) {
    this.adThread = adThread;
  }

  public final void run() {
    adThread.createAdView();
    AdRequest request = new AdRequest();
    AdThread.addTestDevices(adThread, request);
    adThread.adView.loadAd(request);
  }
}
