package com.torvonix;

import java.io.IOException;

/**
 * Ring buffer of bytes. Not blocking: a write that does not fit throws IOException. Blocking: a
 * write waits for room and a read waits for data.
 */
public final class ByteQueue {

  private final byte[] buffer;
  private final boolean blocking;
  private int head = 0;

  /**
   * Bytes queued and not yet read.
   */
  public volatile int available = 0;

  public ByteQueue(int capacity, boolean blocking) {
    this.buffer = new byte[capacity];
    this.blocking = blocking;
  }

  /**
   * Copies up to length bytes into b and returns the count copied.
   */
  public synchronized int read(byte[] b, int offset, int length) {
    while (blocking && length > 0 && available == 0) {
      try {
        wait();
      } catch (InterruptedException e) {
        return 0;
      }
    }
    int count = Math.min(length, available);
    for (int i = 0; i < count; i++) {
      b[offset + i] = buffer[(head + i) % buffer.length];
    }
    head = (head + count) % buffer.length;
    available -= count;
    notifyAll();
    return count;
  }

  public synchronized void write(byte[] b, int offset, int length) throws IOException {
    if (!blocking && length > buffer.length - available) {
      throw new IOException("queue overflow: " + length + " bytes, room for " + (buffer.length - available));
    }
    for (int i = 0; i < length; i++) {
      while (available == buffer.length) {
        try {
          wait();
        } catch (InterruptedException e) {
          throw new IOException("interrupted while waiting for room");
        }
      }
      buffer[(head + available) % buffer.length] = b[offset + i];
      available++;
      notifyAll();
    }
  }
}
