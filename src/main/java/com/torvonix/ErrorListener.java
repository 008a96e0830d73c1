/*
 * Receives a text message from a recorder when an error is reported.
 */
package com.torvonix;

public interface ErrorListener {
    void onError(String errmsg);
}
