/*
 * Stand-in for the ad network's AdRequest (ad services are not rebuilt here): it only keeps the
 * test devices that it is given.
 */
package com.google.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

  public static final String TEST_EMULATOR = "emulator";

  final List<String> testDevices = new ArrayList<String>();

  /** Adds a test device. */
  public AdRequest addTestDevice(String testDevice) {
    testDevices.add(testDevice);
    return this;
  }
}
