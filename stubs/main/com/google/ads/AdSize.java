/*
 * Stand-in for the ad network's AdSize (ad services are not rebuilt here): the one banner size
 * that the app asks for.
 */
package com.google.ads;

public final class AdSize {

  /** The 320x50 banner. */
  public static final AdSize BANNER = new AdSize(320, 50);

  final int width;
  final int height;

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
