package com.torvonix;

/**
 * JNI wrapper of libvorbisenc and libogg (src/main/jni/oggwrapper.c). The encoder state is static,
 * so one stream at a time, and the calls are synchronized.
 */
public final class OggWrapper {

  static {
    System.loadLibrary("oggwrapper");
  }

  /**
   * Starts a VBR Vorbis stream and writes its three header packets as Ogg pages into out. Returns
   * the byte count, negative on error.
   */
  public static synchronized native int initialize(int sampleRate, int channels, byte[] out, int outLen);

  /**
   * Encodes 16-bit little-endian PCM, channels interleaved; a length of 0 ends the stream. Returns
   * the bytes of whole Ogg pages written to out, negative when they do not fit or on error.
   */
  public static synchronized native int encode(byte[] pcm, int length, byte[] out, int outLen);

  /**
   * Frees the stream; a second call does nothing.
   */
  public static synchronized native void close();
}
