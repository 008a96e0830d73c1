package com.torvonix;

/**
 * WavRecorder calls onError only with a non-null message.
 */
public abstract interface ErrorListener {
    public abstract void onError(String errmsg);
}
