/*
 * Captures microphone audio with AudioRecord and turns it into 16-bit mono samples at
 * WavUtils.sampleRate(), which go to a WAV file or to a ByteQueue. In file mode, run() first
 * writes a header with placeholder sizes. It then opens the first config that works, trying
 * preferredConfig and then the static list that findViableConfigs() fills; if that method was
 * never called, only preferredConfig is tried. Only while the writing flag is set does each pass
 * average channels and whole-ratio decimation, resample any remaining ratio, boost quiet samples
 * and emit them. The loop ends when the inherited stopped flag is set, and the finally block
 * releases the recorder and patches the real sizes into the header.
 */
package com.torvonix;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Records microphone audio as 16-bit mono PCM at 11025 Hz and writes it either to a WAV file with
 * a 44-byte header or, when a sink is given, to that ByteQueue. The loop in run() continues until
 * it is stopped.
 */
public final class WavRecorder extends StoppableThread {

    /**
     * Set to true only when no config yields an initialized AudioRecord.
     */
    private boolean failed = false;
    private boolean dataWritten = false;
    /**
     * Staging array filled by WavUtils.writeIntsLE and then written by writeIntBytes for every
     * header field. It is static, so all instances share it, and the widest field uses four slots.
     */
    private static int[] scratch = new int[4];
    String outputName;
    protected ProgressListener progressListener;
    /**
     * Monitor for the writing flag; setWriting notifies on it when writing turns on.
     */
    private final Object lock = new Object();
    /**
     * Output byte rate, one 2-byte mono sample per output frame. It is used both for the header's
     * byte rate and for progress.
     */
    int bytesPerSecond;
    private File outputFile;
    /**
     * Starts at -1, so the first computed progress value, even 0, is always reported.
     */
    private int lastProgress = -1;
    /**
     * Volatile because the run loop reads it without taking the lock.
     */
    private volatile boolean writing;
    /**
     * Exclusive bounds outside which samples are left unchanged; they are derived in
     * setVolumeDivisor.
     */
    private short minSample, maxSample;
    /**
     * Used as a multiplier for quiet samples, not as a divisor.
     */
    private int volumeDivisor;
    public final float volume = 1f;

    public final boolean getFailed() {
        return failed;
    }

    public final boolean isWriting() {
        synchronized (lock) {
            return writing;
        }
    }

    /**
     * Each entry is "rate, channels", parsed by parseSampleRate and probed in this order.
     */
    private final static String[] sampleRateConfigs = new String[]{"44100, mono", "44100, stereo", "22050, stereo", "11025, stereo", "22050, mono", "11025, mono", "48000, stereo", "48000, mono", "8000, mono"};
    /**
     * Shared by all instances: findViableConfigs refills it, and run uses it as the fallback list
     * after the preferred config.
     */
    private static ArrayList<String> viableConfigs = new ArrayList<String>();
    /**
     * Same format as sampleRateConfigs; null or "auto" means only the viable list is tried.
     */
    private String preferredConfig;

    /**
     * Keeps each config whose minimum buffer size is positive, since negative results are
     * AudioRecord error codes. It returns the shared list itself, so a later call changes what
     * earlier callers hold.
     */
    public static synchronized ArrayList<String> findViableConfigs() {
        viableConfigs.clear();
        for (String s : sampleRateConfigs) {
            int[] config;
            try {
                config = parseSampleRate(s);
            } catch (NumberFormatException ex) {
                MmsUtils.logError("parse error for sample rate config = %s ", s);
                continue;  //invalid config string ..
            }
            int hardwareFrequency = config[0];
            int numChannels = config[1];
            int bufferSize = AudioRecord.getMinBufferSize(hardwareFrequency, WavUtils.channelConfig(numChannels), AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                MmsUtils.logInfo("viable: hardwareRecordingFrequency = %s, numChannels = %s", hardwareFrequency, numChannels);
                viableConfigs.add(s);
            }
        }
        return viableConfigs;
    }

    /**
     * Returns {rate, channels}. For example, "22050, stereo" gives {22050, 2}, any other word
     * after the comma gives 1, and no comma means mono. A non-numeric rate throws
     * NumberFormatException, which both callers catch and skip.
     */
    private static int[] parseSampleRate(String config) {
        int[] res = new int[2];
        final int commaIdx = config.indexOf(",");
        if (commaIdx >= 0) {
            res[0] = Integer.parseInt(config.substring(0, commaIdx).trim());
            final String channels = config.substring(commaIdx + 1).trim();
            if (channels.equalsIgnoreCase("stereo")) {
                res[1] = 2;
            } else {
                res[1] = 1;
            }
        } else {
            res[0] = Integer.parseInt(config.trim());
            res[1] = 1;
        }
        return res;
    }

    /**
     * With a listener and a message, it notifies the listener and pauses writing. It throws
     * IllegalStateException when the error is fatal or there is no listener. Inside run's try
     * block, that exception ends recording, but the finally block still runs.
     */
    private void reportError(String errmsg, boolean fatal) {
        if (errorListener != null && errmsg != null) {
            errorListener.onError(errmsg);
            setWriting(false);
        }
        // With a null message, nothing is notified even when a listener exists, but a fatal call
        // still throws.
        if (errorListener == null || fatal) {
            throw new IllegalStateException(errmsg);
        }
    }

    /**
     * True when output goes to the ByteQueue instead of a file.
     */
    private boolean useSink = false;
    private ByteQueue sink;

    /**
     * With a sink, outputFile stays null and outputName stays unset. The default volume divisor of
     * 5 boosts samples between -6400 and 6400 exclusive fivefold.
     */
    public WavRecorder(String outputPath, String name,
                       ByteQueue sink, String preferredConfig) {
        useSink = sink != null;
        this.sink = sink;
        if (!useSink) {
            outputFile = WavUtils.toFile(outputPath);
            this.outputName = name;
        }
        this.preferredConfig = preferredConfig;
        writing = false;
        bytesPerSecond = WavUtils.sampleRate() * 2; //bytes/sec
        MmsUtils.logInfo("bytesWrittenInOneSecond = " + bytesPerSecond);
        setVolumeDivisor(5); //default volume
    }

    /**
     * Zero or negative values are ignored and the previous setting is kept. Dividing 32000 keeps
     * boosted samples inside the short range: with 5, the bounds are -6400 and 6400, and 6399 * 5
     * = 31995 is below 32767.
     */
    public final void setVolumeDivisor(int volumeDivisor) {
        if (volumeDivisor > 0) {
            this.volumeDivisor = volumeDivisor;
            //samples in the range (minSample, maxSample) exclusive get amplified by volumeDivisor
            minSample = (short) (-32000 / volumeDivisor);
            maxSample = (short) (32000 / volumeDivisor);
        }
    }

    /**
     * Rate of the config that was actually opened; it is set inside the config loop in run.
     */
    private int hardwareFrequency;

    @Override
    public final void run() {
        DataOutputStream dataOutputStreamInstance = null;
        BufferedOutputStream outStream;
        if (!useSink) {
            //first initialise the file ..
            if (null == outputFile) {
                // This call sits before the try block below, so its IllegalStateException leaves
                // run without reaching the finally cleanup.
                reportError("fileName is null", true);
            }
            // Any existing file at the path is replaced.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            try {
                outputFile.createNewFile();
            } catch (IOException ioe) {
                reportError("Cannot create file: " + outputFile.toString(), true);
            }
            try {
                // A 32 KiB buffer batches the two single-byte writes made for each sample.
                outStream = new BufferedOutputStream(
                        new FileOutputStream(outputFile), 1024 * 32);
            } catch (FileNotFoundException e) {
                reportError("Cannot Open File", true);
                outStream = null;
            }
            dataOutputStreamInstance = new DataOutputStream(outStream);
        } else {
            dataOutputStreamInstance = null;
        }

        // The 44-byte header always declares mono, 16-bit, WavUtils.sampleRate(), whatever the
        // hardware config is, because the loop converts every input to that format.
        if (!useSink) {
            try { //try/catch block for writing wave file header
                dataOutputStreamInstance.writeBytes("RIFF"); //0 riff, the total filesize at 4 is filled in later
                WavUtils.writeIntsLE(0, 4, scratch);
                WavUtils.writeIntBytes(dataOutputStreamInstance, 4, scratch);
                dataOutputStreamInstance.writeBytes("WAVE"); //8 WAVE marker
                dataOutputStreamInstance.writeBytes("fmt "); //12 fmt marker field. ends in a space ...
                WavUtils.writeIntsLE(16, 4, scratch); //16. chunckSize = 16
                WavUtils.writeIntBytes(dataOutputStreamInstance, 4, scratch);
                WavUtils.writeIntsLE(1, 2, scratch); //20 WAVE_FORMAT_PCM = 1
                WavUtils.writeIntBytes(dataOutputStreamInstance, 2, scratch);
                WavUtils.writeIntsLE(1, 2, scratch);//22 numChannels
                WavUtils.writeIntBytes(dataOutputStreamInstance, 2, scratch);
                WavUtils.writeIntsLE(WavUtils.sampleRate(), 4, scratch); //24 sampleRate
                WavUtils.writeIntBytes(dataOutputStreamInstance, 4, scratch);
                WavUtils.writeIntsLE(bytesPerSecond, 4, scratch);//28 byterate = sampleRate*channels*16/8
                WavUtils.writeIntBytes(dataOutputStreamInstance, 4, scratch);
                WavUtils.writeIntsLE(2, 2, scratch);//32 blockAlign = channels*16/8
                WavUtils.writeIntBytes(dataOutputStreamInstance, 2, scratch);
                WavUtils.writeIntsLE(16, 2, scratch);//34 bits per sample
                WavUtils.writeIntBytes(dataOutputStreamInstance, 2, scratch);
                dataOutputStreamInstance.writeBytes("data"); //36 start of data chunk
                WavUtils.writeIntsLE(0, 4, scratch);//40 subChunckSize, filled in later
                WavUtils.writeIntBytes(dataOutputStreamInstance, 4, scratch);
                MmsUtils.logInfo("wrote wave header..");
            } catch (IOException ioe) {
                reportError(ioe.getMessage(), true);
            }
        }
        //end try/catch block for writing wave file header
        AudioRecord record = null;
        try {
            int bufferSize = 0;
            // The preferred config comes first; if it is also in the viable list and fails, it is
            // simply tried again there.
            final List<String> preferredConfigs = new ArrayList<String>();
            if (preferredConfig != null && !preferredConfig.equalsIgnoreCase("auto")) {
                preferredConfigs.add(preferredConfig); //first the preferred config
            }
            preferredConfigs.addAll(viableConfigs); //then the other viable configs follow
            int numChannels = 1;
            for (String s : preferredConfigs) {
                int[] config;
                try {
                    config = parseSampleRate(s);
                } catch (NumberFormatException ex) {
                    MmsUtils.logError("parse error for sample rate config = %s ", s);
                    continue;  //invalid config string ..
                }
                hardwareFrequency = config[0];
                numChannels = config[1];
                bufferSize = AudioRecord.getMinBufferSize(hardwareFrequency, WavUtils.channelConfig(numChannels), AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize > 0) { //bufferSizeInBytes <= 0 (AudioRecord#ERROR..)
                    MmsUtils.logInfo("using hardwareRecordingFrequency = %s, numChannels = %s", hardwareFrequency, numChannels);
                    float bufferSeconds = 1;
                    // Example for 44100 mono: one second is 88200 bytes. With a minimum buffer of
                    // 3584, bufferCount is 24 + 1 = 25, giving 89600 bytes. The +1 always rounds
                    // past one second, even on an exact multiple.
                    int howMuchBuffering = Math.round(hardwareFrequency * 2 * numChannels * bufferSeconds);
                    int bufferCount = howMuchBuffering / bufferSize + 1;
                    MmsUtils.logInfo("using %s second buffer %s x %s = %s", bufferSeconds, bufferCount, bufferSize, bufferCount * bufferSize);
                    bufferSize *= bufferCount;
                    try {
                        record = new AudioRecord(
                                MediaRecorder.AudioSource.MIC,
                                hardwareFrequency,
                                WavUtils.channelConfig(numChannels),
                                AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize);
                        // Stops at the first constructor that does not throw; whether it
                        // initialized is checked after the loop.
                        break;
                    } catch (IllegalArgumentException ex) {
                        MmsUtils.logError(" audio record error %s ", ex.getMessage());
                    }
                }
            }
            // If every config failed, record is null. The fatal report with a null message skips
            // the listener and throws into the catch below.
            if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
                failed = true;
                reportError(null, true);
            }
            int samplingRateIn = hardwareFrequency;
            byte[] buffer = new byte[bufferSize];
            byte[] sampleBytes = new byte[2];
            int totalCounter = 0;

            short curVal;
            int i = 0;

            int playbackRate = WavUtils.sampleRate(); //baseline sample rate
            // Whole-number decimation toward the playback rate, at least 1. 44100 gives 4 with
            // effectiveRate 11025, 48000 gives 4 with 12000, and 8000 gives 0, raised to 1, with
            // 8000.
            int downSampleRate = Math.max(samplingRateIn / playbackRate, 1);
            // Number of interleaved 16-bit values averaged into one output sample; for example,
            // 22050 stereo gives 2 * 2 = 4.
            int effectiveDownsamplingFactor = downSampleRate * numChannels;
            int effectiveRate = samplingRateIn / downSampleRate;

            byte[] interpBuffer = null;
            int bufRead, bufWrite;
            float bufRatio;

            // A 1:1 ratio with a null interpBuffer means no resampling step.
            bufRead = 1;
            bufWrite = 1;
            MmsUtils.logInfo("effectiveDownsamplingFactor = %s", effectiveDownsamplingFactor);
            // Rates that are exact multiples of 11025 need no resampling. For 48000, effectiveRate
            // is 12000 and the gcd is 75, so bufRead is 160 and bufWrite is 147. For 8000, the gcd
            // is 25, giving 320 and 441.
            if (samplingRateIn % playbackRate != 0) {
                // Output bytes per input byte, with 10% headroom. For 8000 it is 11025 / 8000 *
                // 1.1, about 1.52.
                bufRatio = (float) playbackRate / effectiveRate * 1.1f; //take a 10% cushion
                MmsUtils.logInfo("playbackRate = %s, effectiveRate = %s", playbackRate, effectiveRate);
                MmsUtils.logInfo("bufRatio = %s", bufRatio);

                // Sized from the full read buffer, which is never smaller than the downmixed data
                // that is actually resampled.
                int interpSize = Math.round(buffer.length * bufRatio);
                interpSize = WavUtils.alignDown(interpSize, 2); //BYTES_PER_FRAME_16PCM_MONO
                interpBuffer = new byte[interpSize];
                MmsUtils.logInfo("interpBuffer size = %s bytes ", interpBuffer.length);
                // bufRead input samples map to bufWrite output samples. For example, at 48000, 160
                // samples at 12000 Hz become 147 at 11025 Hz.
                int gcd = WavUtils.gcd(playbackRate, effectiveRate);
                bufRead = effectiveRate / gcd;
                bufWrite = playbackRate / gcd;
            }

            // Progress is reported out of 300 tenths, so the run stops after 30 seconds of written
            // output.
            record.startRecording();
            if (progressListener != null) {
                progressListener.onProgress(0, 300);
            }
            // The stopped flag is inherited and can also be set from inside the loop when progress
            // reaches 300.
            while (!stopped) {

                int bytesRead = 0;

                // While writing is false, the recorder is drained 32 bytes at a time and
                // nothing is written. Only when it is true is the data processed and written.
                if (!writing) {
                    // read only small chunks of 32 bytes while nothing is being written
                    bytesRead = record.read(buffer, 0, Math.min(buffer.length, 32));
                } else {
                    // read the whole buffer while writing
                    bytesRead = record.read(buffer, 0, buffer.length);
                }
                // Errors reported here do not end the loop. With a listener present, they pause
                // writing.
                if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                    reportError("read() returned AudioRecord.ERROR_INVALID_OPERATION", false);
                } else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                    reportError("read() returned AudioRecord.ERROR_BAD_VALUE", false);
                } else if (bytesRead < 0) {
                    reportError("read() returned error " + bytesRead, false);
                }
                // Writing is read again here, so a report above that paused writing skips
                // processing of this read.
                if (writing) {
                    try {
                        if (bytesRead > 0) {
                            //mix down
                            if (effectiveDownsamplingFactor > 0) {
                                // The result replaces the byte count and is used as a byte count
                                // from here on. A partial group of samples at the end is dropped.
                                bytesRead = WavUtils.downmixAverage(buffer, buffer, WavUtils.alignDown(bytesRead, 2 * effectiveDownsamplingFactor), effectiveDownsamplingFactor);
                            }

                            byte[] worker16Buffer;
                            if (interpBuffer != null) {
                                // Takes a sample count (bytes / 2), and its result is used as the
                                // byte count for the loop below.
                                bytesRead = WavUtils.resamplePcm16(buffer, interpBuffer, bytesRead / 2, bufRead, bufWrite);
                                worker16Buffer = interpBuffer;
                            } else {
                                worker16Buffer = buffer;
                            }

                            //write the data to wave file
                            // Steps one 16-bit sample (2 bytes) at a time. Reading i + 1 relies on
                            // the count being even.
                            for (i = 0; i < bytesRead; i += 2) {
                                // Combines two bytes, low byte first, into a signed 16-bit sample.
                                curVal = WavUtils.combineLittleEndian(worker16Buffer[i], worker16Buffer[i + 1]);
                                //amplify the samples in the range (minSample, maxSample) exclusive
                                if (curVal > minSample && curVal < maxSample) {
                                    // The compound assignment narrows the result back to short;
                                    // the bounds from setVolumeDivisor keep it within ±32000.
                                    curVal *= volumeDivisor;
                                }
                                if (!useSink) {
                                    // Writes the low byte first, matching the little-endian PCM
                                    // the header declares.
                                    dataOutputStreamInstance.writeByte((curVal & 0xFF)); //little endian
                                    dataOutputStreamInstance.writeByte(((curVal & 0xFF00) >> 8));
                                } else {
                                    sampleBytes[0] = (byte) (curVal & 0xFF);
                                    sampleBytes[1] = (byte) ((curVal & 0xFF00) >> 8);
                                    // Each sample reaches the sink as its own 2-byte write.
                                    sink.write(sampleBytes, 0, 2);
                                }
                            }
                        }

                        dataWritten = true;
                        // Counts output bytes after downmix and resample, so it matches
                        // bytesPerSecond.
                        totalCounter += bytesRead;
                        if (progressListener != null) {
                            // progress in tenths of a second
                            int totalProgress = Math.round((float) totalCounter / bytesPerSecond * 10.0F);
                            if (lastProgress != totalProgress) {
                                progressListener.onProgress(totalProgress, 300);
                                lastProgress = totalProgress;
                            }
                            // The 30-second cap applies only when a progress listener is set,
                            // since this check sits inside that branch.
                            if (totalProgress >= 300) {
                                setStopped(true);
                            }
                        }
                    } //try
                    catch (IOException ex) {
                        // Not fatal. With a listener, writing pauses; without one, the throw ends
                        // the loop.
                        reportError("dataOutputStreamInstance.writeShort(curVal)", false);
                    }
                }
            }
        }
        catch (IllegalStateException ise) {
            MmsUtils.logInfo("ERROR:" + ise.getMessage());
        } //catch
        finally {
            if (dataOutputStreamInstance != null) {
                try {
                    // The inner finally closes the stream even when flush throws.
                    try {
                        dataOutputStreamInstance.flush();
                    } finally {
                        dataOutputStreamInstance.close();
                    }
                    MmsUtils.logInfo("properly closed data output stream..");
                }
                catch (IOException e) {
                    MmsUtils.logError(e.getMessage());
                }
            }
            if (record != null) {
                // stop() is called only while recording, but release() runs for any recorder that
                // was created.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            }
            // Example: a 22094-byte file has 22050 data bytes, so the RIFF size at offset 4 is
            // 22086 and the data size at offset 40 is 22050.
            if (!useSink) {
                // the data size is only known now, so patch it into the header
                try {
                    RandomAccessFile randomAccess = new RandomAccessFile(outputFile, "rw");
                    // The long length is narrowed to int.
                    int fileSize = (int) randomAccess.length();
                    fileSize -= 44; //minus header
                    randomAccess.seek(4);
                    WavUtils.writeIntsLE(fileSize + 36, 4, scratch);
                    WavUtils.writeIntBytesToFile(randomAccess, 4, scratch);
                    randomAccess.seek(40);
                    WavUtils.writeIntsLE(fileSize, 4, scratch);
                    WavUtils.writeIntBytesToFile(randomAccess, 4, scratch);
                    randomAccess.close();
                    MmsUtils.logInfo("successfully updated wave header with data size information..");
                    // The completion callback fires only in file mode and only after the header
                    // patch succeeds.
                    if (completionListener != null) {
                        completionListener.onComplete();
                    }
                } catch (IOException ex) {
                    MmsUtils.logError(ex.getMessage());
                }
            }
        } //finally
    }

    /**
     * Set this before run(): with a listener, non-fatal errors pause writing; without one, every
     * report ends the recording.
     */
    public final void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    private ErrorListener errorListener;

    public final void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public final void setCompletionListener(Callback completionListener) {
        this.completionListener = completionListener;
    }

    private Callback completionListener;

    /**
     * Turning writing on makes the loop read whole buffers and emit output. The notify wakes any
     * thread waiting on the lock.
     */
    public final void setWriting(boolean writing) {
        synchronized (lock) {
            this.writing = writing;
            if (this.writing) {
                lock.notify();
            }
        }
    }
}
