package com.torvonix.activity;

import static com.torvonix.activity.Harness.launch;
import static com.torvonix.activity.Harness.tap;
import static com.torvonix.activity.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import com.torvonix.ActionHelper;
import com.torvonix.AudioSink;
import com.torvonix.OggWrapper;
import com.torvonix.phone.MmsProvider;
import com.torvonix.ultra_voice_changer_text.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity act;
    private MmsProvider provider;
    private Intent started;

    @Before
    public void setUp() throws Exception {
        MmsProvider.folder = folder.newFolder("mms");
        provider = Robolectric.setupContentProvider(MmsProvider.class, "mms");
        act = launch(folder.newFolder("sdcard"));
        Harness.writeRecording(act, Harness.tone(300, 11025 * 2, 8000));
        ((Spinner) act.findViewById(R.id.effects)).setSelection(1);
    }

    @After
    public void tearDown() {
        Harness.endJobs();
    }

    private Intent awaitStartedActivity() {
        waitFor(() -> (started = shadowOf(act).getNextStartedActivity()) != null);
        return started;
    }

    /** Samples that the Chipmunk effect renders from the recording. */
    private long renderedSamples() {
        long[] bytes = {0};
        AudioSink counter = new AudioSink() {
            public void write(byte[] b, int offset, int length) { bytes[0] += length; }
            public void flush() { }
            public void close() { }
            public boolean isLimitReached() { return false; }
            public void setMaxBytes(int maxBytes) { }
            public boolean isSeekable() { return false; }
        };
        new ActionHelper(act.recordingPath(), 2f, 22050, 11025, counter, false).run();
        return bytes[0] / 2;
    }

    @Test
    public void sendsTheChangedVoiceAsAnMmsDraft() throws Exception {
        tap(act, R.id.send_mms);
        Intent intent = awaitStartedActivity();

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        ContentValues message = provider.messages.values().iterator().next();
        assertEquals(3, (int) message.getAsInteger("msg_box"));
        assertEquals(act.getString(R.string.message_subject), message.getAsString("sub"));
        long messageId = provider.messages.keySet().iterator().next();
        assertEquals(Uri.parse("content://mms/drafts/" + messageId), intent.getParcelableExtra("msg_uri"));

        Iterator<Long> partIds = provider.parts.keySet().iterator();
        ContentValues smil = provider.parts.get(partIds.next());
        assertTrue(smil.getAsString("text").contains("<audio src=\"voice.ogg\" dur=\"" + act.currentDuration + "ms\"/>"));
        long audioId = partIds.next();
        assertEquals("application/ogg", provider.parts.get(audioId).getAsString("ct"));
        byte[] ogg = Files.readAllBytes(new File(act.externalDir + "/voice.ogg").toPath());
        assertArrayEquals(ogg, Files.readAllBytes(provider.partFile(audioId).toPath()));

        assertEquals("OggS", new String(ogg, 0, 4, StandardCharsets.US_ASCII));
        int id = new String(ogg, StandardCharsets.ISO_8859_1).indexOf("\u0001vorbis");
        ByteBuffer b = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, ogg[id + 11]);
        assertEquals(11025, b.getInt(id + 12));
        int lastPage = new String(ogg, StandardCharsets.ISO_8859_1).lastIndexOf("OggS");
        assertEquals(renderedSamples(), b.getLong(lastPage + 6));
    }

    @Test
    public void sendsTheChangedVoiceAsAFile() throws Exception {
        File ogg = new File(act.externalDir + "/voice.ogg");
        Files.write(ogg.toPath(), "stale".getBytes(StandardCharsets.US_ASCII));
        tap(act, R.id.send_file);
        Intent chooser = awaitStartedActivity();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/ogg", send.getType());
        assertEquals(Uri.fromFile(ogg), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(act.getString(R.string.message_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        byte[] bytes = Files.readAllBytes(ogg.toPath());
        assertEquals("OggS", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(bytes.length > 1000);
        assertTrue(provider.messages.isEmpty());
    }

    @Test
    public void stopAbortsTheEncodingAndSendsNothing() throws Exception {
        // Holding the encoder's lock keeps the job at its first block until stop is tapped.
        synchronized (OggWrapper.class) {
            tap(act, R.id.send_mms);
            waitFor(() -> act.simpleDialog != null && act.simpleDialog.isShowing());
            tap(act, R.id.stop_button);
        }
        waitFor(() -> "(operation was aborted..)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!act.simpleDialog.isShowing());
        assertTrue(provider.messages.isEmpty());
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void stopBeforeTheDialogFirstShowsAbortsTheEncoding() throws Exception {
        // No looper idle between the two clicks: the encoding dialog is not made yet when stop runs.
        // Holding the encoder's lock keeps the job at its first encoding, after it reported a level.
        synchronized (OggWrapper.class) {
            act.findViewById(R.id.send_mms).performClick();
            long end = System.currentTimeMillis() + 300000;
            while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("action-helper") && t.getState() == Thread.State.BLOCKED)) {
                Thread.sleep(5);
            }
            act.findViewById(R.id.stop).performClick();
        }
        waitFor(() -> !Harness.jobsRunning() && shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals("(operation was aborted..)", ShadowToast.getTextOfLatestToast());
        assertEquals(null, act.progressDialog);
        assertTrue(provider.messages.isEmpty());
    }
}
