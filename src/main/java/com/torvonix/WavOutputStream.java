/*
 * DataOutputStream over a buffered stream that acts as an AudioSink: it reports itself seekable
 * and never at a limit, and ignores setMaxBytes.
 */
package com.torvonix;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;

public final class WavOutputStream extends DataOutputStream implements AudioSink {

	   public WavOutputStream(BufferedOutputStream bos) {
		   super(bos);
	   }

	public final boolean isLimitReached() {
		return false;
	}

	public final boolean isSeekable() {
		return true;
	}

	public final void setMaxBytes(int value) {
	}
	   
}
