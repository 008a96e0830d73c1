package com.torvonix;

import android.os.SystemClock;

/**
 * <p>
 * Basic code profiler class that maintains min, max and average execution time
 * for small sections of code.
 * </p>
 * <p>
 * Define sections to measure using constants of integer type.
 * </p>
 * <p>
 * This class maintains the minimum and maximum time values for each measured
 * code section, these values are set to zero when reset() is called.
 * </p>
 * <p>
 * There is a limit of 100 measured code sections.
 * </p>
 */
public final class Profiler {

  /**
   * A shared instance. Separate profilers can still be constructed.
   */
  public static Profiler instance = new Profiler();

  private ProfileSample[] timers;
  private int frameCount;

  /**
   * One slot per section id, from 0 to 99.
   */
  public Profiler() {
    timers = new ProfileSample[100];
    for (int i = 0; i < 100; i++) {
      timers[i] = new ProfileSample(this);
    }
  }

  /**
   * Totals are divided by frameCount to get the per-frame averages.
   */
  public final void nextFrame() {
    frameCount++;
  }

  public final void reset() {
    for (int i = 0; i < 100; i++) {
      ProfileSample timer = timers[i];
      timer.totalTime = 0;
      timer.startTime = 0;
      timer.minTime = 0;
      timer.maxTime = 0;
    }
    frameCount = 0;
  }

  /**
   * Only sections with a nonzero max are logged. The average is integer milliseconds, or 0 before
   * any frame.
   */
  public final void logProfile() {
    MmsUtils.logInfo("*******************************************");
    for (int i = 0; i < 100; i++) {
      long avg = 0;
      ProfileSample timer = timers[i];
      if (frameCount > 0)
        avg = timer.totalTime / frameCount;
      if (timers[i].maxTime != 0)
        MmsUtils.logInfo("prof: " + i + " avg/frame = " + avg + ", min="
            + timers[i].minTime + ", max=" + timers[i].maxTime);
    }
  }

  /**
   * Ids of 100 or above are ignored. Times are uptime milliseconds.
   */
  public final void start(int id) {
    if (id < 100) {
      timers[id].startTime = SystemClock.uptimeMillis();
    }
  }

  public final void stop(int id) {
    if (id < 100) {
      ProfileSample timer = timers[id];
      long stopTime = SystemClock.uptimeMillis();
      long duration = stopTime - timer.startTime;
      timer.totalTime += duration;
      // 0 means unset. After a 0 ms run, min stays 0 and the next run replaces it.
      if (timer.minTime == 0 || duration < timer.minTime) {
        timer.minTime = duration;
      }
      if (timer.maxTime == 0 || duration > timer.maxTime) {
        timer.maxTime = duration;
      }
    }
  }
}
