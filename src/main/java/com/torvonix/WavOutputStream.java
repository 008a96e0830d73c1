package com.torvonix;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;

/**
 * Wraps a DataOutputStream as an AudioSink that always reports open.
 */
public final class WavOutputStream extends DataOutputStream implements AudioSink {

	   public WavOutputStream(BufferedOutputStream bos) {
		   super(bos);
	   }

	public final boolean isClosed() {
		return false;
	}

	public final boolean isOpen() {
		return true;
	}

	public final void onSample(int value) {
	}
	   
}
