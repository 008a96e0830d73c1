/*
 * Declares a callback that receives one float level per call.
 */
package com.torvonix;

public interface LevelListener {
  public void onLevel(float level);
}
