/*
 * Streams a 16-bit mono WAV from disk through TimeScaler in blocks of 512 samples, turns each
 * block back into PCM, and sends it to the given AudioSink or, when that is null, to an 11025 Hz
 * streaming AudioTrack. start() launches the work on the "action-helper" thread. togglePause, stop
 * and release are called from other threads and meet the worker on pauseLock and the volatile
 * flags. The worker reads the progress, level and result listeners, so they are set before
 * start().
 */
package com.torvonix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Renders a recorded WAV through an effect: TimeScaler changes the duration by rate, and the
 * interpolation from sampleRate to targetRate changes the pitch. The result goes to the sink, or
 * to the speaker when there is none. Progress is in tenths of a second of output.
 */
public final class ActionHelper implements Runnable {

  /**
   * Samples per read from the scaler; the PCM buffer is twice this because each 16-bit sample
   * takes two bytes.
   */
  private static final int BLOCK_SAMPLES = 512;
  /**
   * When cleanNoise is on, a block whose peak level is under this is zeroed.
   */
  private static final float NOISE_LEVEL = 0.03f;

  private final String wavPath;
  private final float rate;
  private final int sampleRate;
  private final int targetRate;
  private final AudioSink sink;
  private final boolean cleanNoise;
  private ProgressListener progressListener;
  private LevelListener levelListener;
  private ResultCallback resultCallback;
  private final Object pauseLock = new Object();
  /**
   * Written by the caller's thread and read by the worker on every block, hence volatile.
   */
  private volatile boolean stopped = false;
  private volatile boolean paused = false;
  /**
   * Stays null when a sink is given, which is why togglePause, stop and release check for null.
   */
  private volatile AudioTrack track;

  public ActionHelper(String wavPath, float rate, int sampleRate, int targetRate, AudioSink sink, boolean cleanNoise) {
    this.wavPath = wavPath;
    this.rate = rate;
    this.sampleRate = sampleRate;
    this.targetRate = targetRate;
    this.sink = sink;
    this.cleanNoise = cleanNoise;
  }

  public final void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  public final void setLevelListener(LevelListener levelListener) {
    this.levelListener = levelListener;
  }

  public final void setResultCallback(ResultCallback resultCallback) {
    this.resultCallback = resultCallback;
  }

  public final void start() {
    new Thread(this, "action-helper").start();
  }

  public final void run() {
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(wavPath, "r");
      // Skips the 44-byte WAV header and counts 2-byte samples: a 22094-byte file gives 11025
      // samples, and a file shorter than the header gives 0.
      long inputSamples = Math.max(raf.length() - 44, 0) / 2;
      // Puts the file at the first sample so TimeScaler reads PCM only.
      raf.seek(44);
      TimeScaler scaler = new TimeScaler(raf, rate);
      scaler.setInterpolation(sampleRate, targetRate);
      // Estimated output length: with rate 2 and interpolation from 22050 to 11025, 11025 input
      // samples give 11025 * 2 * 11025 / 22050 = 11025.
      long expectedSamples = (long) (inputSamples * rate * targetRate / sampleRate);
      // Converts the estimate to tenths of a second, so 11025 samples give 10.
      int total = tenths(expectedSamples);
      if (sink == null) {
        // Uses the platform minimum, but never less than one block of 1024 bytes.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), BLOCK_SAMPLES * 2);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 11025, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
      } else {
        // Tells the sink the expected PCM byte count, clamped because setMaxBytes takes an int.
        sink.setMaxBytes((int) Math.min(expectedSamples * 2, Integer.MAX_VALUE));
      }
      report(0, total);
      float[] floats = new float[BLOCK_SAMPLES];
      byte[] pcm = new byte[BLOCK_SAMPLES * 2];
      long samplesOut = 0;
      // Ends on stop, when a sink reports its limit, or below when the scaler returns no samples.
      while (!stopped && !(sink != null && sink.isLimitReached())) {
        int count = scaler.readInterpolated(floats, 0, BLOCK_SAMPLES);
        if (count == 0) {
          break;
        }
        int bytes = WavUtils.floatToPcm16(floats, count, pcm);
        // The level is reported before the noise gate, so the meter still moves on quiet blocks
        // that are then silenced.
        float level = WavUtils.peakLevel(pcm, 0, bytes, count);
        if (levelListener != null) {
          levelListener.onLevel(level);
        }
        if (cleanNoise && level < NOISE_LEVEL) {
          Arrays.fill(pcm, 0, bytes, (byte) 0);
        }
        // Waiting here holds the block back while paused; stop wakes the wait, so stopped is
        // checked again right after.
        waitWhilePaused();
        if (stopped) {
          break;
        }
        if (sink != null) {
          sink.write(pcm, 0, bytes);
        } else {
          track.write(pcm, 0, bytes);
        }
        samplesOut += count;
        // Clamped to total - 1 so that only the final report can reach total, which
        // MainActivity.onProgress treats as the end; with total 10 and 12 tenths written, it still
        // reports 9.
        report(Math.max(Math.min(tenths(samplesOut), total - 1), 0), total);
      }
      // A stopped run never reports completion through progress.
      if (!stopped) {
        report(total, total);
      }
    } catch (IOException e) {
      MmsUtils.logError("rendering failed: %s", e.getMessage());
    } finally {
      // Nested so the file is still closed when closing the sink throws; a failure in either is
      // logged here.
      try {
        try {
          if (sink != null) {
            sink.close();
          }
        } finally {
          if (raf != null) {
            raf.close();
          }
        }
      } catch (IOException e) {
        MmsUtils.logError("closing failed: %s", e.getMessage());
      }
      // In finally, so the callback also follows a run that failed with an IOException.
      if (resultCallback != null) {
        resultCallback.onDone();
      }
    }
  }

  private static int tenths(long samples) {
    // Truncates: 5512 samples give 55120 / 11025 = 4 tenths.
    return (int) (samples * 10 / 11025);
  }

  private void report(int numerator, int denominator) {
    if (progressListener != null) {
      progressListener.onProgress(numerator, denominator);
    }
  }

  private void waitWhilePaused() {
    synchronized (pauseLock) {
      // Loops because wait can return without a notify; stop also ends the wait, and an interrupt
      // returns at once, after which run checks stopped.
      while (paused && !stopped) {
        try {
          pauseLock.wait();
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  /**
   * Pauses or resumes writing, and the speaker with it. The speaker is only used under pauseLock,
   * so the helper's own thread can't release it between the state check and the call.
   */
  public final void togglePause() {
    synchronized (pauseLock) {
      // The flag change, the track call and notifyAll happen under one lock, so the worker sees
      // the pause state and the track change together.
      paused = !paused;
      AudioTrack t = track;
      // After release, getState no longer returns STATE_INITIALIZED, so a released or failed track
      // is skipped.
      if (t != null && t.getState() == AudioTrack.STATE_INITIALIZED) {
        if (paused) {
          t.pause();
        } else {
          t.play();
        }
      }
      pauseLock.notifyAll();
    }
  }

  /**
   * Ends the loop and the speaker without waiting for the helper's thread.
   */
  public final void stop() {
    synchronized (pauseLock) {
      // Set under the lock and followed by notifyAll, so a worker waiting in waitWhilePaused wakes
      // and leaves.
      stopped = true;
      AudioTrack t = track;
      if (t != null && t.getState() == AudioTrack.STATE_INITIALIZED) {
        t.stop();
      }
      pauseLock.notifyAll();
    }
  }

  public final void release() {
    // The lock keeps release out of the middle of togglePause or stop; the field keeps the
    // reference, and their state checks skip the released track.
    synchronized (pauseLock) {
      AudioTrack t = track;
      if (t != null) {
        t.release();
      }
    }
  }
}
