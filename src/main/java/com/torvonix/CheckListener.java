package com.torvonix;

/**
 * Told the new state of a checkbox.
 */
public interface CheckListener {
  void onCheckedChanged(boolean checked);
}
