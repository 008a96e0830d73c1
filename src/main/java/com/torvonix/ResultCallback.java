package com.torvonix;

/**
 * Called once when an ActionHelper has finished, whether it ended or was stopped.
 */
public interface ResultCallback {
  void onDone();
}
