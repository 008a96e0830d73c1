/*
 * Queues raw audio bytes, hands them in frame-sized chunks to the static OggWrapper encoder, and
 * writes each block of encoded output to a file. The constructor creates missing parent
 * directories, opens the file, resets and initializes the encoder, and writes its first output.
 * After that, write queues input and encodes every complete frame. flush drains the rest and sends
 * an empty terminating packet, and close flushes once and releases the stream and the encoder.
 */
package com.torvonix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class OggFileWriter implements AudioSink {
  
  /**
   * Receives encoder output; its length is passed as the output capacity on every initialize and
   * encode call.
   */
  private byte[] oggOutBuffer = new byte[8192];
  boolean flushed = false;
  int maxBytes = Integer.MAX_VALUE;
  int bytesWritten = 0;
  boolean limitReached = false;
  int sampleRate = 11025;
  int channels = 1;
  
  /**
   * Input bytes handed to the encoder per call: 4096 per channel, so 4096 for the mono default.
   */
  int frameSize = channels * 4096;

  private byte[] inputBuffer = new byte[frameSize];
  /**
   * Holds queued input until a full frame is ready; sized at two frames.
   */
  private ByteQueue inputQueue = new ByteQueue(inputBuffer.length * 2, false);
  
  FileOutputStream outputStream;
  
  int numBytesWritten;
  
  @Override
  public final boolean isLimitReached() {
    return limitReached;
  }
  
  /**
   * Sets a fixed limit on how much audio to record (in bytes); the argument is ignored.
   */
  @Override
  public final void setMaxBytes(int maxBytes) {
    this.maxBytes = 3969000;
  }
  
  @Override
  public final void close() throws IOException {
    // Flushes only once. The stream and the encoder are closed even when the flush fails, and an
    // error while closing the stream is ignored.
    try {
      if (! flushed) {
        this.flush();
      }
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          // ignored
        }
      }
      OggWrapper.close();
    }
  }
  
  /**
   * A positive count is written from the start of oggOutBuffer and a negative one is only logged;
   * both then reset to 0, and zero writes nothing.
   */
  private void writeEncodedOutput() throws IOException {
    if (numBytesWritten != 0) {
      if (numBytesWritten >= 0) {
        MmsUtils.logInfo("copyOggOutput() - writing %s bytes ", numBytesWritten);
        outputStream.write(oggOutBuffer, 0, numBytesWritten);
      } else {
        MmsUtils.logInfo("copyOggOutput() - warning numBytesWritten = %s", numBytesWritten);
      }
      numBytesWritten = 0;
    }
  }
  
  @Override
  public final void flush() throws IOException {
    // write leaves less than one frame queued, so the first call encodes all of it; the second
    // then finds the queue empty and sends the zero-byte terminating packet.
    encodeBuffered(false);
    encodeBuffered(true);
    outputStream.flush();
    flushed = true;
  }
  
  /**
   * Takes up to one frame from the queue, encodes it and writes the result. Without end, an empty
   * queue does nothing; with end, even zero bytes are encoded. E.g. 5000 queued bytes give a
   * 4096-byte frame and leave 904.
   */
  private void encodeBuffered(boolean end) throws IOException {
    if (end || inputQueue.available != 0) {
      int bytesToRead = Math.min(inputQueue.available, frameSize);
      inputQueue.read(inputBuffer, 0, bytesToRead);
      if (bytesToRead == 0) {
        MmsUtils.logInfo(" sending terminating %s byte data packet to encoder ", bytesToRead);
      }
      numBytesWritten = OggWrapper.encode(inputBuffer,  bytesToRead,  oggOutBuffer, oggOutBuffer.length);
      writeEncodedOutput();
    }
  }
  
  private byte[] resampleBuffer;
  
  @Override
  public final boolean isSeekable() {
    return false;
  }
  
  @Override
  public final void write(byte[] b, int offset, int length) throws IOException {
    
    // At 22050 the input is converted by WavUtils.monoToStereo into resampleBuffer, sized for
    // twice the input, and the returned length is what gets queued.
    if (sampleRate == 22050) {
      resampleBuffer = WavUtils.ensureCapacity(resampleBuffer, length * 2);
      length = WavUtils.monoToStereo(b, offset, length, resampleBuffer);
      b = resampleBuffer;
      offset = 0;
      inputQueue.write(b, offset, length);
    } else {
      inputQueue.write(b, offset, length);
      bytesWritten += length;
    }
    
    // Leaves less than one frame queued; e.g. 9000 queued bytes give two frames and leave 808.
    while (inputQueue.available >= frameSize) {
      encodeBuffered(false);
    }
    
    // Once set, limitReached is never cleared; callers poll it through isLimitReached.
    if  (bytesWritten >= maxBytes) {
      limitReached = true;
    }
  }
  
  public OggFileWriter(String fileName) throws IOException {
    
    File file = new File(fileName);
    File dirFile = file.getParentFile();
    // fileName must include a parent directory, since dirFile is dereferenced here.
    if (! dirFile.exists()) {
      boolean mkdirs = dirFile.mkdirs();
      if (! mkdirs)
        throw new IOException("Path to file could not be created.");
    }
    
    outputStream = new FileOutputStream(fileName);
    // Clears any earlier encoder state before initialize, whose returned byte count is written
    // straight away.
    OggWrapper.close();
    numBytesWritten = OggWrapper.initialize(sampleRate, channels, oggOutBuffer , oggOutBuffer.length);
    
    MmsUtils.logInfo(" OggWrapper.initialize(%s, %s..) numBytesWritten = %s", sampleRate,  channels, numBytesWritten);
    writeEncodedOutput();
  }
}
