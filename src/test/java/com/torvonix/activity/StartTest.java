/*
 * Tests MainActivity's start-up and main-screen controls: the licence dialog shown on top of the
 * screen, the storage checks, the delayed banner, help, the exit question, stopping a recording
 * from the main screen and a recorder read error. Tests that build the activity without launch get
 * no mounted storage and so see the storage dialog; text reads a TextView's content from a given
 * dialog.
 */
package com.torvonix.activity;

import static com.torvonix.activity.Harness.launch;
import static com.torvonix.activity.Harness.tap;
import static com.torvonix.activity.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.licensing.m;
import com.torvonix.TextDialog;
import com.torvonix.phone.PhoneDevice;
import com.torvonix.ultra_voice_changer_text.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        Harness.endJobs();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theMainScreenOpensBehindTheRefusedLicence() {
        MainActivity act = launch(folder.getRoot());
        for (int id : new int[] {R.id.record, R.id.play, R.id.send_mms, R.id.send_file, R.id.stop, R.id.help,
                R.id.effects, R.id.record_volume, R.id.recorded_duration}) {
            assertNotNull(act.findViewById(id));
        }
        // The effects spinner holds five entries.
        assertEquals(5, ((Spinner) act.findViewById(R.id.effects)).getCount());
        Dialog licence = Harness.topDialog();
        assertEquals("LICENSE ERROR", shadowOf((AlertDialog) licence).getTitle().toString());
        assertTrue(text(licence, android.R.id.message).contains("do not have a valid license"));
        // Accepting the licence refusal finishes the activity.
        tap(act, android.R.id.button1);
        assertTrue(act.isFinishing());
    }

    @Test
    public void aLicenceErrorIsShownAndClosesTheApp() {
        MainActivity act = launch(folder.getRoot());
        tap(act, android.R.id.button1);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dismissing the second activity's own licence dialog lets the callback's dialog become
        // the top one.
        Harness.topDialog().dismiss();
        new MarketLicenseCallback(second, second).applicationError(m.NOT_MARKET_MANAGED);
        waitFor(() -> Harness.topDialog() != null);
        // The error code's name appears in the message.
        assertTrue(text(Harness.topDialog(), android.R.id.message).contains("License Error: NOT_MARKET_MANAGED"));
        tap(second, android.R.id.button1);
        assertTrue(second.isFinishing());
    }

    /** The storage dialog shows under the licence dialog. */
    private static AlertDialog storageDialog() {
        // The licence dialog is on top, so this searches every dialog shown since the last reset
        // by its "SD CARD" title; get() throws if none matches.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> "SD CARD".equals(shadowOf((AlertDialog) d).getTitle().toString())).findFirst().get();
    }

    @Test
    public void aMissingOrReadOnlyCardIsReportedAndClosesTheApp() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(act.getString(R.string.sdcard_needs_to_be_mounted), text(storageDialog(), android.R.id.message));
        storageDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(act::isFinishing);

        // Reset clears the shown dialogs, so the next search finds only the new activity's dialog.
        ShadowDialog.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(act.getString(R.string.sdcard_needs_to_be_writable), text(storageDialog(), android.R.id.message));
    }

    @Test
    public void theBannerLoadsAfterFiveSecondsUnlessPaused() {
        PhoneDevice.mountStorage(folder.getRoot());
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> paused = Robolectric.buildActivity(MainActivity.class).setup().pause();
        waitFor(() -> "Ad".contentEquals(shown.get().adView.getText()));
        // The paused activity never shows the banner.
        assertEquals("", paused.get().adView.getText().toString());
    }

    @Test
    public void helpShowsTheHelpTextUntilOk() {
        MainActivity act = launch(folder.getRoot());
        tap(act, R.id.help);
        Dialog help = Harness.topDialog();
        assertTrue(help instanceof TextDialog);
        assertEquals(act.getString(R.string.help_text), text(help, R.id.textMessage));
        // The help dialog's own okButton closes it.
        tap(act, R.id.okButton);
        assertFalse(help.isShowing());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity act = launch(folder.getRoot());
        act.onBackPressed();
        // button2 declines, so the activity stays open.
        tap(act, android.R.id.button2);
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertEquals("Exit", shadowOf((AlertDialog) Harness.topDialog()).getTitle().toString());
        tap(act, android.R.id.button1);
        assertTrue(act.isFinishing());
    }

    @Test
    public void stopEndsARecordingWithoutPlayingItBack() {
        MainActivity act = launch(folder.getRoot());
        ((Spinner) act.findViewById(R.id.effects)).setSelection(1);
        Harness.Speaker speaker = new Harness.Speaker();
        Harness.Microphone mic = new Harness.Microphone(new short[44100 * 10]);
        tap(act, R.id.record);
        mic.allow(44100);
        waitFor(() -> act.lastProgress == 10 && ShadowPowerManager.getLatestWakeLock() != null);
        // A wake lock is held while recording.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        tap(act, R.id.stop);
        File wav = new File(act.recordingPath());
        waitFor(() -> !act.recordDialog.isShowing() && !Harness.jobsRunning());
        // Idling runs anything the job posted to the main thread before the wake lock is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, speaker.writes);
        assertNull(act.playDialog);
        // Stopping from the main screen keeps the recording, with data past the header, and plays
        // nothing.
        assertTrue(wav.length() > 44);
        speaker.close();
    }

    @Test
    public void aRecorderErrorIsToastedAndStopsAll() {
        MainActivity act = launch(folder.getRoot());
        Harness.Microphone mic = new Harness.Microphone(new short[0]);
        // Once its zero samples are used up, reads return this error code.
        mic.emptyResult = AudioRecord.ERROR_INVALID_OPERATION;
        tap(act, R.id.record);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ERROR:read() returned AudioRecord.ERROR_INVALID_OPERATION", ShadowToast.getTextOfLatestToast());
        // After the error no recording is kept and the file holds only its 44-byte header.
        waitFor(() -> act.recordDialog != null && !act.recordDialog.isShowing() && !act.hasRecording()
                && new File(act.recordingPath()).length() == 44);
    }
}
