/*
 * Background daemon thread that, while not paused, posts an AdRefreshTask to the activity's UI
 * thread every 30 seconds, and otherwise blocks on a private monitor. pause() and resumeAds() flip
 * the volatile paused flag. resumeAds() starts the thread on first use and later only notifies the
 * monitor. shutdown() sets exitRequested and notifies; it also starts a never-started thread, so
 * run() sees the flag before its loop and returns at once. createAdView() replaces any banner this
 * class created in the container with a new one.
 */
package com.torvonix;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class AdThread extends Thread {
	
	private final Object mutex = new Object();
	private Activity activity;
	private LinearLayout container; 
	private int refreshDelayMs;
	
	AdView adView;	
	volatile boolean paused = false;
	/**
	 * Filled only by the constructor; addTestDevices copies every entry onto a request in list
	 * order.
	 */
	ArrayList<String> testDevices = new ArrayList<String>();
	volatile boolean exitRequested = false;
	
	static void addTestDevices(AdThread adThread, AdRequest request) {
		for (int i=0; i<adThread.testDevices.size(); i++) {
			request.addTestDevice(adThread.testDevices.get(i));
		}
	}
	
	public AdThread(Activity activity,LinearLayout container) {
		this.activity = activity;
		this.container = container;
		setDaemon(true);
		setName("my-ad-thread");
		
		// Splits the list on commas and trims each token; blank tokens are skipped, and the token
		// "emulator" becomes AdRequest.TEST_EMULATOR.
		final StringTokenizer tokenizer = new StringTokenizer("",",");
		while (tokenizer.hasMoreTokens()) {
			final String testDeviceId = tokenizer.nextToken().trim();
			if (testDeviceId.length()==0) continue;
			if (testDeviceId.equals("emulator")) {
				testDevices.add(AdRequest.TEST_EMULATOR);
			} else {
				testDevices.add(testDeviceId);
			}
		}
		
	}
			
	public void createAdView() {
		// Removing the previous view first keeps repeated calls from stacking banners in the
		// container.
		destroyAdView();
		MmsUtils.logInfo("creating new adView..");
		adView = new AdView(activity,AdSize.BANNER, "a14fdcd37bf3182");
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		adView.setLayoutParams(viewParams);
		container.addView(adView);
	}

	private void destroyAdView() {
		if (adView!=null) {
			try {
				MmsUtils.logInfo("destroying extant adView..");
				container.removeView(adView);
				adView.destroy();
			} catch (Exception e) {
				MmsUtils.logError(e.getMessage());
			}
			// Cleared even when removal or destroy throws, so a later call does not try the same
			// view again.
			adView = null;	
		}
	}
	
	public void pause() {
		paused = true;
		destroyAdView();
    }
    
	/**
	 * A Thread can be started only once, so start() is called only in the NEW state; otherwise the
	 * waiting run loop is woken. Not named resume(): Thread.resume() is final.
	 */
	public void resumeAds() {
		paused = false;  
		if (getState()==State.NEW) {
			MmsUtils.logInfo("starting new AdThread..");
			start();
		} else {
			synchronized (mutex) {
				MmsUtils.logInfo("sending mutex notify()..");
				mutex.notify();
			}
		}
	}
		
	public final void run() {
		refreshDelayMs = 30000;
		while (!(exitRequested)) {
			if (!paused) {
				activity.runOnUiThread(new AdRefreshTask(this));
				try {
					// A pause during this sleep takes effect only when the sleep ends and the loop
					// sees the flag; an interrupt ends the sleep early and is only printed.
					Thread.sleep(refreshDelayMs);
				} catch (InterruptedException e) {
		    		e.printStackTrace();
				}
			} else {
				synchronized (mutex) {
					try {
						// Checked again under the lock, so a notify sent since the check above is not lost.
						if (paused && !exitRequested) {
							MmsUtils.logInfo("waiting for mutex..");
							mutex.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    }
			}
		}
	}
	
	public void shutdown(boolean quickly) {
		exitRequested = true;
		synchronized (mutex) {
			MmsUtils.logInfo("sending mutex notify()..");
			mutex.notify();
		}
		if (getState()==State.NEW) {
			MmsUtils.logInfo("starting new AdThread (for quick exit)..");
			start();
		}
	}
	
}
