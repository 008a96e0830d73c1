/*
 * Robolectric tests that drive MainActivity's play path end to end: each test writes a synthetic
 * tone as the recording, picks an effect in the spinner, taps play and checks the samples the
 * Harness speaker captured. setUp launches the activity on a fresh temporary folder and opens a
 * new Speaker, and tearDown closes it and ends background jobs so no playback thread outlives its
 * test. Pitch is judged by counting zero crossings and length by dividing the sample count by
 * 11025. Later tests drive the play dialog's stop and pause buttons and the clean-noise switch,
 * and call TimeScaler and two WavUtils helpers directly.
 */
package com.torvonix.activity;

import static com.torvonix.activity.Harness.launch;
import static com.torvonix.activity.Harness.tap;
import static com.torvonix.activity.Harness.waitFor;
import static com.torvonix.activity.Harness.zeroCrossings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvonix.TimeScaler;
import com.torvonix.WavUtils;
import com.torvonix.ultra_voice_changer_text.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity act;
    private Harness.Speaker speaker;

    @Before
    public void setUp() {
        act = launch(folder.getRoot());
        speaker = new Harness.Speaker();
    }

    @After
    public void tearDown() {
        speaker.close();
        Harness.endJobs();
    }

    /**
     * Selects the effect at the given spinner index, taps play and waits for playback to finish.
     * The speaker keeps what it captured across calls, so a second play in one test resets
     * speaker.played first, as the clean-noise test does.
     */
    private short[] play(int effect) {
        ((Spinner) act.findViewById(R.id.effects)).setSelection(effect);
        tap(act, R.id.play);
        // The tap starts the playback's thread: all is played once that thread has ended.
        waitFor(() -> !Harness.jobsRunning() && act.playDialog != null && !act.playDialog.isShowing());
        return speaker.samples();
    }

    /**
     * Reads the message text of whichever dialog is on top, as shown by the last tap.
     */
    private String message() {
        return ((TextView) Harness.topDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void chipmunkDoublesThePitchAndKeepsTheLength() throws Exception {
        // A 200 Hz tone of 11025 * 2 samples, which is 2 s at 11025 samples a second.
        Harness.writeRecording(act, Harness.tone(200, 11025 * 2, 8000));
        short[] out = play(1);
        // 22050 samples / 11025 = 2.0, so any output from about 20948 to 23152 samples passes.
        assertEquals(2.0, out.length / 11025.0, 0.1);
        // 200 Hz has 400 zero crossings a second; twice the pitch has 800.
        assertEquals(800, zeroCrossings(out, 0, 11025), 40);
    }

    @Test
    public void fastHalvesTheLengthAndKeepsThePitch() throws Exception {
        Harness.writeRecording(act, Harness.tone(200, 11025 * 2, 8000));
        short[] out = play(3);
        assertEquals(1.0, out.length / 11025.0, 0.1);
        // Only the first 5512 samples are counted, so the window stays inside an output the length
        // check lets be as short as 0.9 s (about 9922 samples); doubling turns that half second
        // into crossings per second.
        assertEquals(400, zeroCrossings(out, 0, 11025 / 2) * 2, 30);
    }

    @Test
    public void warnsWithoutARecordingOrAnEffect() throws Exception {
        // With no recording written yet, play must warn and stop; button1 dismisses the warning.
        tap(act, R.id.play);
        assertEquals(act.getString(R.string.recording_required), message());
        tap(act, android.R.id.button1);

        Harness.writeRecording(act, Harness.tone(200, 11025, 8000));
        tap(act, R.id.play);
        // The spinner is still at its first entry here, which counts as no effect chosen.
        assertEquals("Please pick an effect first (Select an effect).", message());
        // No write at all reached the speaker in either case.
        assertEquals(0, speaker.writes);
    }

    @Test
    public void stopEndsPlaybackAndClosesTheDialog() throws Exception {
        Harness.writeRecording(act, Harness.tone(200, 11025 * 5, 8000));
        ((Spinner) act.findViewById(R.id.effects)).setSelection(4);
        // The gate is counted down only after stop is tapped, so the first write is still in the
        // speaker when stop arrives.
        speaker.gate = new CountDownLatch(1);
        tap(act, R.id.play);
        waitFor(() -> act.playDialog != null && act.playDialog.isShowing() && speaker.writes == 1);
        tap(act, R.id.stop_button);
        speaker.gate.countDown();
        waitFor(() -> !act.playDialog.isShowing() && !Harness.jobsRunning());
        // Allows the write that was held plus at most one more after stop.
        assertTrue(speaker.writes <= 2);
    }

    @Test
    public void stopBeforeTheDialogFirstShowsEndsThePlaybackQuietly() throws Exception {
        Harness.writeRecording(act, Harness.tone(200, 11025 * 2, 8000));
        ((Spinner) act.findViewById(R.id.effects)).setSelection(1);
        // No looper idle between the two clicks: the play dialog is not made yet when stop runs.
        act.findViewById(R.id.play).performClick();
        // This is the main screen's stop, not the dialog's stop_button.
        act.findViewById(R.id.stop).performClick();
        // Both the job and the main looper must be idle, or a dialog posted late could still
        // appear after the check.
        waitFor(() -> !Harness.jobsRunning() && shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(null, act.playDialog);
    }

    @Test
    public void pauseHoldsPlaybackUntilResumed() throws Exception {
        Harness.writeRecording(act, Harness.tone(200, 11025, 8000));
        ((Spinner) act.findViewById(R.id.effects)).setSelection(3);
        speaker.gate = new CountDownLatch(1);
        tap(act, R.id.play);
        waitFor(() -> act.playDialog != null && act.playDialog.isShowing() && speaker.writes == 1);
        tap(act, R.id.pause_button);
        speaker.gate.countDown();
        // Gives the released thread time to write more if pause did not hold it.
        Thread.sleep(200);
        assertEquals(1, speaker.writes);
        assertTrue(act.playDialog.isShowing());
        tap(act, R.id.pause_button);
        waitFor(() -> !act.playDialog.isShowing());
        // The fast effect halves the 1 s tone, so the full 0.5 s arrives after resuming and none
        // is lost to the pause.
        assertEquals(0.5, speaker.samples().length / 11025.0, 0.1);
    }

    @Test
    public void cleanNoiseSilencesQuietBlocks() throws Exception {
        // Amplitude 600 makes every block quiet enough for clean noise to silence.
        short[] quiet = Harness.tone(200, 11025, 600);
        Harness.writeRecording(act, quiet);
        short[] out = play(3);
        // Without clean noise the quiet tone still comes through as a tone.
        assertTrue(zeroCrossings(out, 0, out.length) > 100);

        act.onCheckedChanged(true);
        speaker.played.reset();
        out = play(3);
        // With clean noise on, every sample is zero, yet the next check shows the output was not
        // dropped.
        for (short s : out) {
            assertEquals(0, s);
        }
        assertFalse(out.length == 0);
    }

    @Test
    public void aRateOfOneCopiesTheVoiceFromTheOffsetGiven() throws Exception {
        short[] voice = Harness.tone(200, 11025 * 3, 8000);
        Harness.writeRecording(act, voice);
        // Bytes 0 to 43 are the WAV header; the scaler reads raw PCM from byte 44.
        try (RandomAccessFile raf = new RandomAccessFile(act.recordingPath(), "r")) {
            raf.seek(44);
            TimeScaler scaler = new TimeScaler(raf, 1f);
            // Equal source and target rates, so samples pass through without resampling.
            scaler.setInterpolation(11025, 11025);
            float[] out = new float[600];
            // The value 7 marks slots that no read touched.
            Arrays.fill(out, 7f);
            // Reads fill out from offset 100 for 500 values, so out[99] must stay 7 and voice[10]
            // lands at out[110], scaled by 1/32768.
            int total = scaler.readInterpolated(out, 100, 500);
            assertEquals(7f, out[99], 0f);
            assertEquals(voice[10] / 32768f, out[110], 0f);
            for (int count; (count = scaler.readInterpolated(out, 100, 500)) > 0; ) {
                total += count;
            }
            // The first pitch period (at most 183 samples) is played twice; the rest is copied.
            assertEquals(voice.length + 90, total, 93);
            assertEquals(7f, out[0], 0f);
            assertEquals(0f, out[599], 0f);
        }
    }

    @Test
    public void theLevelLooksAcrossTheBlockAndAlignUpUsesItsAlignment() {
        // Samples 4 to 7 get high byte 0x40, which little-endian reads as 16384, half of 32768;
        // the zero samples first mean the peak is found only by scanning the whole block.
        byte[] pcm = new byte[16];
        for (int i = 8; i < 16; i += 2) {
            pcm[i + 1] = 0x40;
        }
        assertEquals(0.5f, WavUtils.peakLevel(pcm, 0, pcm.length, 2), 0f);
        // 5 rounded up to a multiple of 16 is 16.
        assertEquals(16, WavUtils.alignUp(5, 16));
    }
}
