package com.torvonix;

/**
 * stopped starts false. Subclasses read it through isStopped, and setStopped changes it.
 */
public abstract class StoppableThread extends Thread {
  protected volatile boolean stopped = false;
  
  protected final boolean isStopped() {
    return stopped;
  }
  
  public void setStopped(boolean stopped) {
    this.stopped = stopped;
  }
}
