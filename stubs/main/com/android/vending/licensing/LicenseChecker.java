/*
 * Stand-in for the market licensing library's checker. There is no licence server here, so every
 * check is refused; no key, setting or start passes it.
 */
package com.android.vending.licensing;

import android.content.Context;

public final class LicenseChecker {

  public LicenseChecker(Context context) {
  }

  public void checkAccess(LicenseCheckerCallback callback) {
    callback.dontAllow();
  }
}
