/*
 * Stand-in for the market licensing library's callback: the three answers a check can give.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

  void allow();

  void dontAllow();

  void applicationError(m errorCode);
}
