package com.torvonix;

import java.io.IOException;

/**
 * Where rendered or recorded 16-bit PCM goes: a WAV stream or the Ogg encoder.
 */
public interface AudioSink {

	void write(byte[] b, int offset, int length) throws IOException;

	void flush() throws IOException;

	void close() throws IOException;

	boolean isLimitReached();

	void setMaxBytes(int maxBytes);

	boolean isSeekable();
}
