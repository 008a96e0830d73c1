package com.torvonix.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.torvonix.WavOutputStream;
import com.torvonix.WavRecorder;
import com.torvonix.WavUtils;
import com.torvonix.phone.PhoneDevice;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Shared steps of the activity tests: the phone's storage, microphone and speaker, and waiting. */
final class Harness {

    private Harness() {
    }

    /** The activity that the running test launched, whose jobs endJobs ends. */
    private static MainActivity launched;

    static MainActivity launch(File storage) {
        PhoneDevice.mountStorage(storage);
        launched = Robolectric.buildActivity(MainActivity.class).setup().get();
        return launched;
    }

    /** Whether one of the app's recorder or playback threads is still alive. */
    static boolean jobsRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive()
                && (t instanceof WavRecorder || t instanceof DelayedTaskThread || t.getName().equals("action-helper")));
    }

    /**
     * Ends the launched activity's recording or playback with its own stopAll, as onPause does,
     * and waits until their threads have ended and nothing that they posted is left to run.
     */
    static void endJobs() {
        MainActivity act = launched;
        launched = null;
        if (act == null) {
            return;
        }
        waitFor(() -> {
            act.stopAll();
            boolean ended = !jobsRunning();
            shadowOf(Looper.getMainLooper()).idle();
            return ended && !jobsRunning() && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Idles the main looper until the condition holds; the 5 min limit only ends a stuck run. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Clicks the view with that id in the dialog on top, else in the activity. */
    static void tap(Activity activity, int id) {
        Dialog dialog = topDialog();
        View view = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        if (view == null) {
            view = activity.findViewById(id);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a mono 11025 Hz recording the way the app's own WAV code does. */
    static void writeRecording(MainActivity act, short[] samples) throws IOException {
        File file = new File(act.recordingPath());
        file.getParentFile().mkdirs();
        try (WavOutputStream out = new WavOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            WavUtils.writeWavHeader(out, samples.length, 16, 1);
            for (short s : samples) {
                out.write(s & 0xff);
                out.write((s >> 8) & 0xff);
            }
        }
        WavUtils.fixWavHeader(file);
    }

    static short[] tone(double hz, int count, int amplitude) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            s[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 11025));
        }
        return s;
    }

    static short[] pcm(byte[] bytes, int offset) {
        short[] s = new short[(bytes.length - offset) / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((bytes[offset + 2 * i] & 0xff) | (bytes[offset + 2 * i + 1] << 8));
        }
        return s;
    }

    static int zeroCrossings(short[] s, int from, int to) {
        int count = 0;
        for (int i = from + 1; i < to; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A microphone that hands out a signal only as far as the test allows, in whole groups of 8
     * bytes; the rest of the time it gives nothing, or once the given read result.
     */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final short[] signal;
        int position = 0;
        int allowed = 0;
        int emptyResult = 0;
        volatile int sampleRate;
        volatile int channels;

        Microphone(short[] signal) {
            this.signal = signal;
            ShadowAudioRecord.setSourceProvider(record -> {
                sampleRate = record.getSampleRate();
                channels = record.getChannelCount();
                return this;
            });
        }

        synchronized void allow(int samples) {
            allowed += samples;
        }

        synchronized boolean drained() {
            return allowed == 0 || position >= signal.length;
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
            int count = Math.min(Math.min(length / 2, allowed), signal.length - position) / 4 * 4;
            if (count <= 0) {
                int result = emptyResult;
                emptyResult = 0;
                return result;
            }
            for (int i = 0; i < count; i++) {
                short s = signal[position++];
                data[offset + 2 * i] = (byte) s;
                data[offset + 2 * i + 1] = (byte) (s >> 8);
            }
            allowed -= count;
            return count * 2;
        }
    }

    /** Keeps what the app writes to its AudioTrack; a gate, when set, holds the first write. */
    static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        volatile CountDownLatch gate;
        volatile int writes = 0;

        Speaker() {
            ShadowAudioTrack.addAudioDataListener(this);
        }

        @Override
        public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
            synchronized (this) {
                played.write(data, 0, data.length);
                writes++;
            }
            CountDownLatch g = gate;
            if (g != null) {
                try {
                    g.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        synchronized short[] samples() {
            return pcm(played.toByteArray(), 0);
        }

        void close() {
            ShadowAudioTrack.removeAudioDataListener(this);
            CountDownLatch g = gate;
            if (g != null) {
                g.countDown();
            }
        }
    }
}
