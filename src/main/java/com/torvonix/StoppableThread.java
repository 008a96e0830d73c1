package com.torvonix;

/**
 * running starts false. Subclasses read it through isRunning, and setRunning changes it.
 */
public abstract class StoppableThread extends Thread {
  protected volatile boolean running = false;
  
  protected final boolean isRunning() {
    return running;
  }
  
  public void setRunning(boolean running) {
    this.running = running;
  }
}
