/*
 * Declares one method, onComplete, taking no arguments and returning nothing.
 */
package com.torvonix;

public interface Callback {

  void onComplete();
  
}
