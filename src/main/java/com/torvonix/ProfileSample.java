/*
 * Holds one profiler timer's start, total, minimum and maximum times.
 */
package com.torvonix;

public final class ProfileSample {
  protected ProfileSample(Profiler profiler) {
    this.profiler = profiler;
  }
  long totalTime;
  long startTime;
  long minTime;
  long maxTime;
  final Profiler profiler;
}
