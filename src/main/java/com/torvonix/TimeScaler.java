package com.torvonix;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Changes the duration of 16-bit PCM read from inputFile by finding a pitch period in each hop and
 * cross-fading over it.
 */
public final class TimeScaler {

  float compressionRate;
  float compressionRatio;
  RandomAccessFile inputFile;
  int minPeriod;
  int maxPeriod;
  int hopSize;
  int halfWindow;

  static final int windowSize = WavUtils.sampleRate();

  short[] buffer;
  float[] outputBuffer = new float[16384];
  int outputCount = 0;
  int samplesOutput = 0;
  int sampleCount;
  int samplesNotRead;
  int samplesRead;
  int copiedSamples;
  int period = 0;
  float scaledPeriod;
  float samplesError;
  int periodStart;
  int samplesToShift;
  int toOutput;
  byte[] byteBuffer;
  boolean finished = false;
  boolean sourceStarted = false;

  int interpU = 1;
  int interpD = 1;
  float[] interpBuffer = null;

  public TimeScaler(RandomAccessFile inputFile,
      float compressionRate) {
    this.inputFile = inputFile;
    this.compressionRate = compressionRate;
    // A rate above 1 gives 1/(rate-1), so 1.5 gives 2. A rate between 0 and 1 gives rate/(1-rate),
    // so 0.5 gives 1. A rate of 1 gives an infinite ratio: no period is dropped or repeated after
    // the first, so the input is copied on. A rate of 0 or below is only logged, and the ratio
    // stays 0.
    if (compressionRate > 1)
      compressionRatio = 1 / (compressionRate - 1);
    else if (compressionRate > 0)
      compressionRatio = compressionRate / (1 - compressionRate);
    else
      MmsUtils.logError("Illegal compansion rate: " + compressionRate);


    // Periods between 60 and 250 Hz are searched. At 11025 this gives minPeriod 44, maxPeriod 183
    // and hopSize 366. Since halfWindow equals maxPeriod, the search indices stay below hopSize.
    minPeriod = windowSize / 250;
    maxPeriod = windowSize / 60;
    halfWindow = maxPeriod;
    hopSize = 2 * maxPeriod;
    buffer = new short[hopSize];
    // Two bytes per 16-bit sample.
    byteBuffer = new byte[hopSize * 2];
  }

  public final void finish() {
    finished = true;
  }

  // linear cross-fade of 'smaller' samples from position fadeOut into position fadeIn
  private void crossfade(int smaller, int fadeOut, int fadeIn) {
    float deltaGain = 1f / smaller;
    for (int j = 0; j < smaller; j ++) {
      float gain = j * deltaGain;
      float sample = (1-gain) * buffer[fadeOut + j] + gain * buffer[fadeIn + j];
      buffer[fadeIn + j] = (short)sample;
    }
  }

  /**
   * Produces output until numSamples are buffered or the input stops. Returns the number copied,
   * at most numSamples. Once finished, it only drains what is left.
   */
  public final int readSamples(float[] output, int writeOffset, int numSamples) throws java.io.IOException {

    if (! finished) {

      boolean ok = true;

      while (outputCount < numSamples) {
        if (! sourceStarted) {
          // The first call fills the whole hop. samplesNotRead is 0 when the read is full and
          // negative by the shortfall when it is not.
          sampleCount = readInput(0, hopSize);
          samplesNotRead = sampleCount - hopSize;
          sourceStarted = true;
        }

        process: {
          // process only once the buffer is completely filled
          if (samplesNotRead == 0) {

            // find period with min error
            int bestPeriod = minPeriod;
            int b = halfWindow;
            int minErr = 0;
            // Absolute difference between the buffer and itself shifted by the lag, checked every
            // 10th sample. Lags also step by 10.
            for (int a = 0; a < b; a += 10) {
              int c = buffer[a + bestPeriod] - buffer[a];
              if (c > 0)
                minErr += c;
              else
                minErr -= c;
            }

            for (int j = minPeriod + 1; j <= maxPeriod; j += 10) {
              int err = 0;
              for (int a = 0; a < b; a += 10) {
                int c = buffer[j + a] - buffer[a];
                if (c > 0)
                  err += c;
                else
                  err -= c;
              }
              if (err < minErr) {
                minErr = err;
                bestPeriod = j;
              }
            }
            period = bestPeriod;

            // Capped so that the period error below stays finite and periodStart can't overflow.
            scaledPeriod = Math.min(period * compressionRatio, Integer.MAX_VALUE / 2);
            periodStart = (int)Math.floor(scaledPeriod);

            // we need to keep track of period error
            samplesError += periodStart - scaledPeriod;
            if (samplesError >= 0.5f) {
              periodStart --;
              samplesError -= 1.0f;
            } else if (samplesError <= -0.5f) {
              periodStart ++;
              samplesError += 1.0f;
            }

            // Below 1, the first period is faded into the second and shifted out. Otherwise the
            // first period is emitted as is and then overwritten by a fade from the second.
            if (compressionRate < 1) {
              crossfade(period, 0, period);
              samplesToShift = hopSize - period;
              for (int q = 0; q < samplesToShift; q ++) {
                buffer[q] = buffer[period + q];
              }
              if (finished) {
                ok = false;
                break process;
              }
              if (period != (sampleCount = readInput(samplesToShift, period))) {
                samplesNotRead = sampleCount - period;
                ok = false;
                break process;
              }
            } else { // increase speed
              if (finished) {
                ok = false;
                break process;
              }
              appendOutput(period);
              samplesOutput += period;
              crossfade(period, period, 0);
            }

            samplesRead = 0;
            copiedSamples = 0;
            samplesNotRead = 0;
            // periodStart samples are copied unchanged. Whole hops are copied first, each followed
            // by a refill of the buffer, then the remainder. The buffer is then shifted and
            // refilled so it stays full.
            toOutput = periodStart;

            while (toOutput >= hopSize) {
              // a request may be made to exit now
              if (finished) {
                ok = false;
                break process;
              }
              appendOutput(hopSize);
              samplesOutput += hopSize;
              sampleCount = readInput(0, hopSize);
              copiedSamples += hopSize;
              samplesRead += sampleCount;
              if (sampleCount != hopSize) {
                samplesNotRead = sampleCount - hopSize;
                ok = false;
                break process;
              }
              toOutput -= hopSize;
            }

            if (finished) {
              ok = false;
              break process;
            }
            appendOutput(toOutput);
            samplesOutput += toOutput;
            copiedSamples += toOutput;

            // shift any remaining samples to the beginning
            samplesToShift = hopSize - toOutput;
            for (int q = 0; q < samplesToShift; q ++) {
              buffer[q] = buffer[toOutput + q];
            }

            if (finished) {
              ok = false;
              break process;
            }
            sampleCount = readInput(samplesToShift, toOutput);
            samplesRead += sampleCount;
            if (sampleCount != toOutput) {
              samplesNotRead = sampleCount - toOutput;
              ok = false;
            }
          } else {
            ok = false;
          }
        }

        if (! ok) {
          break;
        }
      }

      if (! ok) {
        // Adding hopSize turns the negative shortfall into the count of valid samples left.
        // Example: 100 of 366 read gives -266 + 366 = 100 samples, emitted once before finishing.
        samplesNotRead += hopSize;
        if (samplesNotRead > 0) {
          if (! finished) {
            appendOutput(samplesNotRead);
            samplesOutput += samplesNotRead;
            finished = true;
          }
        } else {
          finished = true;
        }
      }
    }


    // The rest is moved to the front of outputBuffer for the next call.
    int numFloats = Math.min(outputCount, numSamples);
    WavUtils.copyFloats(outputBuffer, 0, output, writeOffset, numFloats);
    int remainingFloats = outputCount - numFloats;
    WavUtils.copyFloats(outputBuffer, numFloats, outputBuffer, 0, remainingFloats);
    outputCount = remainingFloats;
    return numFloats;
  }

  /**
   * Reads interpU*n/interpD source samples and zero-pads short reads. It resamples these and
   * zeroes the unfilled tail. setInterpolation must be called first; otherwise this returns 0.
   */
  public final int readInterpolated(float[] output, int writeOffset, int numInterpolatedFloats) throws IOException {
    int numFloats = 0;
    if (interpBuffer == null) {
      MmsUtils.logError("error: readInterpolatedFloats() -- you need to set the interpolation buffer via : setInterpolation(x,y) !");
    } else {
      int inputSamples = interpU * numInterpolatedFloats / interpD;

      int readSamples = readSamples(interpBuffer, 0, inputSamples);

      for (int i = readSamples; i < inputSamples; i++) {
        interpBuffer[i] = 0;
      }

      numFloats = WavUtils.resampleFloats(interpBuffer , output, readSamples, interpU,interpD, writeOffset);

      for (int i = numFloats ; i < numInterpolatedFloats ; i ++) {
        output[writeOffset + i] = 0.0f;
      }

      if (numInterpolatedFloats - numFloats != 0) {
        MmsUtils.logError(
            "warning: readInterpolatedFloats: numFloats does not match numInterplatedFloats %s <=> %s",
            numInterpolatedFloats,
            numFloats);
      }
    }
    return numFloats;
  }

  private int readInput(int offset, int numSamples) throws IOException {
    int bytesRead = inputFile.read(byteBuffer, 0, 2*numSamples); // note use read() not readFully()
    // Callers treat a result below the requested count as the end of input.
    return WavUtils.pcm16ToShorts(byteBuffer, bytesRead, buffer, offset);
  }

  /**
   * Example: 22050 to 11025 gives a gcd of 11025, so u = 2 and d = 1. The buffer is
   * round(2*1.2*512) = 1229, so a call may ask for at most about 614 floats.
   */
  public final void setInterpolation(int sampleRate, int targetRate) {
    int d = WavUtils.gcd(sampleRate, targetRate);
    int u = sampleRate / d;
    d = targetRate / d;
    int bufferSize = Math.round(1.0f * u / d * 1.2f * 512);
    MmsUtils.logInfo("picola interp buffer size = " + bufferSize);
    interpBuffer = new float[bufferSize];
    interpU = u;
    interpD = d;
  }

  /**
   * Converts the first numSamples of buffer to floats in [-1, 1), appended at outputCount. The
   * output buffer at least doubles when a long period start does not fit, so a copy made hop by
   * hop does not reallocate at every hop.
   */
  private void appendOutput(int numSamples) {
    if (outputCount + numSamples > outputBuffer.length)
      outputBuffer = Arrays.copyOf(outputBuffer, Math.max(outputCount + numSamples, 2 * outputBuffer.length));
    for (int i=0; i < numSamples; i++) {
      outputBuffer[outputCount] = buffer[i] / 32768f;
      outputCount ++;
    }
  }
}
