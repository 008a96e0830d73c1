/*
 * Stand-in for the phone's hardware under Robolectric: external storage mounted in a folder with
 * StatFs figures from the real disk, a microphone that plays a 16-bit PCM WAV file in real time
 * (silence when none is named), and a speaker that saves what each AudioTrack plays to a WAV file,
 * also in real time.
 */
package com.torvonix.phone;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;

import com.torvonix.WavUtils;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.WeakHashMap;

public final class PhoneDevice {

    private PhoneDevice() {
    }

    /** Mounts storage in the folder, with the free and total space of the disk it is on. */
    public static void mountStorage(File folder) {
        folder.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        long block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(folder, (int) Math.min(folder.getTotalSpace() / block, Integer.MAX_VALUE),
                (int) Math.min(folder.getFreeSpace() / block, Integer.MAX_VALUE),
                (int) Math.min(folder.getUsableSpace() / block, Integer.MAX_VALUE));
    }

    /** Each new AudioRecord hears the WAV file from its start, then silence; null is silence. */
    public static void useMicrophone(final String wavPath) throws IOException {
        final Wav wav = wavPath == null ? null : Wav.read(new File(wavPath));
        final Map<AudioRecord, Microphone> sources = new WeakHashMap<AudioRecord, Microphone>();
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (sources) {
                return sources.computeIfAbsent(record, r -> new Microphone(wav, r.getSampleRate(), r.getChannelCount()));
            }
        });
    }

    /** Each new AudioTrack starts the file anew; null plays in real time and keeps nothing. */
    public static void useSpeaker(final String wavPath) {
        ShadowAudioTrack.addAudioDataListener(new Speaker(wavPath == null ? null : new File(wavPath)));
    }

    /** A mono 16-bit PCM signal mixed down from a WAV file. */
    static final class Wav {
        final short[] samples;
        final int rate;

        Wav(short[] samples, int rate) {
            this.samples = samples;
            this.rate = rate;
        }

        static Wav read(File file) throws IOException {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 1, rate = 0, bits = 0;
            b.position(12);
            while (b.remaining() >= 8) {
                byte[] id = new byte[4];
                b.get(id);
                int size = b.getInt();
                int start = b.position();
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    b.getShort();
                    channels = b.getShort();
                    rate = b.getInt();
                    b.position(start + 14);
                    bits = b.getShort();
                } else if (chunk.equals("data")) {
                    if (bits != 16) {
                        throw new IOException(file + ": only 16-bit PCM is read, not " + bits + " bits");
                    }
                    int frames = Math.min(size, b.remaining()) / (2 * channels);
                    short[] samples = new short[frames];
                    for (int i = 0; i < frames; i++) {
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += b.getShort();
                        }
                        samples[i] = (short) (sum / channels);
                    }
                    return new Wav(samples, rate);
                }
                b.position(start + size + (size & 1));
            }
            throw new IOException(file + " has no data chunk");
        }
    }

    /** Hands out the signal at the record's rate and channel count, no faster than real time. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final Wav wav;
        private final int rate;
        private final int channels;
        private final long startNanos = System.nanoTime();
        private long frame = 0;

        Microphone(Wav wav, int rate, int channels) {
            this.wav = wav;
            this.rate = rate;
            this.channels = channels;
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
            int frames = length / (2 * channels);
            pace(startNanos, frame + frames, rate);
            for (int f = 0; f < frames; f++, frame++) {
                // Resampling picks the earlier source sample with no filtering. For example, a
                // 44100 Hz file read at 8000 Hz gives frame 1 source sample 5 (44100 / 8000
                // rounded down), and every channel gets the same mixed-down value.
                long source = wav == null ? -1 : frame * wav.rate / rate;
                short s = source >= 0 && source < wav.samples.length ? wav.samples[(int) source] : 0;
                for (int c = 0; c < channels; c++) {
                    data[offset++] = (byte) s;
                    data[offset++] = (byte) (s >> 8);
                }
            }
            return frames * 2 * channels;
        }
    }

    /** Sleeps until frames at rate have had their time since startNanos. */
    static void pace(long startNanos, long frames, int rate) {
        long wait = frames * 1000000000L / rate - (System.nanoTime() - startNanos);
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        private final File file;
        private AudioTrack track;
        private long startNanos;
        private long frames;

        Speaker(File file) {
            this.file = file;
        }

        @Override
        public synchronized void onAudioDataWritten(AudioTrack audioTrack, byte[] data, AudioFormat format) {
            // Frames are counted as 16-bit whatever encoding the format names, and the header
            // written for the file also says 16-bit PCM.
            int frameBytes = 2 * format.getChannelCount();
            try {
                if (audioTrack != track) {
                    track = audioTrack;
                    startNanos = System.nanoTime();
                    frames = 0;
                    if (file != null) {
                        writeHeader(format);
                    }
                }
                if (file != null) {
                    Files.write(file.toPath(), data, StandardOpenOption.APPEND);
                    WavUtils.fixWavHeader(file);
                }
            } catch (IOException e) {
                System.out.println("speaker: " + e.getMessage());
            }
            frames += data.length / frameBytes;
            pace(startNanos, frames, format.getSampleRate());
        }

        private void writeHeader(AudioFormat format) throws IOException {
            int channels = format.getChannelCount();
            int rate = format.getSampleRate();
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes("US-ASCII")).putInt(36).put("WAVEfmt ".getBytes("US-ASCII")).putInt(16)
                    .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * 2 * channels)
                    .putShort((short) (2 * channels)).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(0);
            File parent = file.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            Files.write(file.toPath(), h.array());
        }
    }
}
