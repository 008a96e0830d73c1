/*
 * Robolectric tests for MainActivity's record path, using a Harness.Microphone loaded with
 * prepared samples that the test hands out with allow, so the test decides when the recording
 * thread gets data. They check the WAV written at recordingPath: header sizes, the 11025 rate, how
 * four 44100 Hz input samples are averaged into one and boosted by the volume setting, the
 * 30-second limit, pause, the free-space checks and the error shown when no microphone
 * configuration can be opened. tearDown closes a speaker only in the test that made one, then ends
 * background jobs.
 */
package com.torvonix.activity;

import static com.torvonix.activity.Harness.launch;
import static com.torvonix.activity.Harness.tap;
import static com.torvonix.activity.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvonix.WavRecorder;
import com.torvonix.ultra_voice_changer_text.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Null unless the test made a speaker, which tearDown checks for.
     */
    private Harness.Speaker speaker;

    @After
    public void tearDown() {
        if (speaker != null) {
            speaker.close();
        }
        Harness.endJobs();
    }

    @Test
    public void recordsTheMicrophoneMixedDownAndBoostedThenPlaysItBack() throws Exception {
        MainActivity act = launch(folder.getRoot());
        speaker = new Harness.Speaker();
        ((Spinner) act.findViewById(R.id.effects)).setSelection(1);
        // Volume 3 is shown as " 3" and triples quiet samples below.
        act.<android.widget.SeekBar>findViewById(R.id.record_volume).setProgress(3);
        assertEquals(" 3", ((TextView) act.findViewById(R.id.volume_value)).getText().toString());
        short[] input = new short[44100 * 2];
        for (int i = 0; i < input.length; i++) {
            // Values stay within about ±1740, so tripled they stay well inside the short range.
            input[i] = (short) (1500 * Math.sin(i / 50.0) + (i % 7) * 40);
        }
        Harness.Microphone mic = new Harness.Microphone(input);
        tap(act, R.id.record);
        // Writing is on once the tap returns, so no sample is read and dropped before it.
        mic.allow(input.length);
        waitFor(() -> act.recordDialog != null && act.recordDialog.isShowing() && mic.drained());
        // Tapping clean noise while recording must set the activity's flag.
        tap(act, R.id.cleanNoise);
        assertTrue(act.cleanNoise);
        // Stopping with an effect chosen plays the recording back, so the wait is for the
        // speaker's first write.
        tap(act, R.id.stop_button);
        waitFor(() -> speaker.writes > 0);

        // With the default config the microphone is opened at 44100 Hz mono.
        assertEquals(44100, mic.sampleRate);
        assertEquals(1, mic.channels);
        assertFalse(act.recordDialog.isShowing());
        byte[] wav = Files.readAllBytes(new File(act.recordingPath()).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 counts all bytes after the first 8; the data size at 40 counts
        // all bytes after the 44-byte header.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(wav.length - 44, header.getInt(40));
        assertEquals(11025, header.getInt(24));
        short[] recorded = Harness.pcm(wav, 44);
        short[] expected = new short[input.length / 4];
        for (int k = 0; k < expected.length; k++) {
            // Integer average of four input samples, truncated toward zero, giving 11025 samples a
            // second from 44100.
            int average = (input[4 * k] + input[4 * k + 1] + input[4 * k + 2] + input[4 * k + 3]) / 4;
            // 32000 / 3 is 10666 in integer maths: an average of 1000 becomes 3000, while 11000 is
            // kept as 11000.
            expected[k] = (short) (average > -32000 / 3 && average < 32000 / 3 ? average * 3 : average);
        }
        assertArrayEquals(expected, recorded);
        // 88200 input samples give 22050 recorded, so the label reads "2.0 s".
        assertEquals(String.format("%.1f s", recorded.length / 11025f),
                ((TextView) act.findViewById(R.id.recorded_duration)).getText().toString());
    }

    @Test
    public void stopsByItselfAt30Seconds() throws Exception {
        MainActivity act = launch(folder.getRoot());
        // 40 s of input is more than the recorder takes before stopping at 30 s.
        Harness.Microphone mic = new Harness.Microphone(new short[44100 * 40]);
        tap(act, R.id.record);
        mic.allow(44100 * 40);
        File wav = new File(act.recordingPath());
        waitFor(() -> act.recordDialog != null && !act.recordDialog.isShowing() && dataSize(wav) > 0);
        // 30 s at 11025 samples of 2 bytes is 661500 bytes, and /2205 gives 300; rounding accepts
        // sizes from about 660398 to 662602.
        assertEquals(300, Math.round(dataSize(wav) / 2205f));
        assertEquals(wav.length() - 44, dataSize(wav));
    }

    /**
     * Reads the data size at offset 40; any failure, such as a missing or too-short file, returns
     * 0 so waitFor keeps polling.
     */
    private static int dataSize(File wav) {
        try {
            return ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(40);
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    public void pauseStopsAndResumesWriting() {
        MainActivity act = launch(folder.getRoot());
        Harness.Microphone mic = new Harness.Microphone(new short[44100 * 10]);
        tap(act, R.id.record);
        mic.allow(44100);
        // One second of input is shown as lastProgress 10.
        waitFor(() -> act.lastProgress == 10 && act.recordDialog != null && act.recordDialog.isShowing());
        tap(act, R.id.pause_button);
        mic.allow(44100);
        waitFor(mic::drained);
        // Idling runs any progress update the thread posted, so an unchanged 10 shows the paused
        // second was not counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(10, act.lastProgress);
        tap(act, R.id.pause_button);
        mic.allow(44100);
        // After resuming, one more second takes progress to 20.
        waitFor(() -> act.lastProgress == 20);
    }

    @Test
    public void lowSpaceWarnsAndTooLittleSpaceRefuses() {
        MainActivity act = launch(folder.getRoot());
        new Harness.Microphone(new short[0]);
        // 0 and 3 match whole megabytes with Robolectric's 4096-byte StatFs blocks: 100 blocks is
        // 409600 bytes, under 1 MB, and 768 blocks is exactly 3 MB.
        ShadowStatFs.registerStats(folder.getRoot(), 1000, 100, 100);
        tap(act, R.id.record);
        // Too little space refuses: a toast, no dialog and no file.
        assertEquals(String.format(act.getString(R.string.sdcard_critical_low_space), 0), ShadowToast.getTextOfLatestToast());
        assertNull(act.recordDialog);
        assertFalse(new File(act.recordingPath()).exists());

        ShadowStatFs.registerStats(folder.getRoot(), 1000, 768, 768);
        tap(act, R.id.record);
        // Low but sufficient space only warns, and recording still starts.
        assertEquals(String.format(act.getString(R.string.sdcard_warning_low_space), 3), ShadowToast.getTextOfLatestToast());
        waitFor(() -> act.recordDialog != null && act.recordDialog.isShowing());
    }

    @Test
    public void aMicrophoneThatCannotOpenShowsTheRecordingError() {
        MainActivity act = launch(folder.getRoot());
        // Clearing the list findViableConfigs returns leaves the recorder no configuration to
        // open.
        WavRecorder.findViableConfigs().clear();
        tap(act, R.id.record);
        waitFor(() -> Harness.topDialog() instanceof AlertDialog
                && Harness.topDialog().findViewById(android.R.id.message) != null
                && act.getString(R.string.recording_instance_error).equals(
                        ((TextView) Harness.topDialog().findViewById(android.R.id.message)).getText().toString()));
        AlertDialog dialog = (AlertDialog) Harness.topDialog();
        tap(act, android.R.id.button1);
        assertFalse(dialog.isShowing());
        // Dismissing this error leaves the app running, unlike the licence error.
        assertFalse(act.isFinishing());
    }
}
