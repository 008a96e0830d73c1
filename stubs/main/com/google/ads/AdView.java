/*
 * Stand-in for the ad network's banner view (ad services are not rebuilt here): loading an ad
 * logs the request and shows a plain grey placeholder; nothing is fetched.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public final class AdView extends TextView {

  private final String unitId;
  private int loads = 0;

  public AdView(Activity activity, AdSize size, String unitId) {
    super(activity);
    this.unitId = unitId;
    float density = activity.getResources().getDisplayMetrics().density;
    setMinimumWidth(Math.round(size.width * density));
    setMinimumHeight(Math.round(size.height * density));
    setGravity(Gravity.CENTER);
  }

  /** Destroys the view. */
  public void destroy() {
    setText("");
    setBackgroundColor(Color.TRANSPARENT);
  }

  /** Loads an ad for the request. */
  public void loadAd(AdRequest request) {
    loads++;
    Log.i("AdView", "ad request " + loads + " for " + unitId + ", test devices " + request.testDevices);
    setBackgroundColor(Color.LTGRAY);
    setTextColor(Color.BLACK);
    setText("Ad");
  }
}
