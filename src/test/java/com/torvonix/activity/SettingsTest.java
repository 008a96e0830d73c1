/*
 * Tests the preferences screen. The first test reaches it through the main screen's menu, checks
 * the hardware_frequency choices, picks one and checks that the microphone is then opened with
 * that rate and channel count. The second follows the ad refresh thread named "my-ad-thread"
 * through resume, pause and destroy; adThread finds it by name among live threads so the test can
 * interrupt its sleep.
 */
package com.torvonix.activity;

import static com.torvonix.activity.Harness.launch;
import static com.torvonix.activity.Harness.tap;
import static com.torvonix.activity.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvonix.ultra_voice_changer_text.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        Harness.endJobs();
    }

    private static Thread adThread() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("my-ad-thread")).findFirst().orElse(null);
    }

    @Test
    public void theChosenConfigOpensTheMicrophoneAndOkClosesTheScreen() {
        MainActivity act = launch(folder.getRoot());
        // Menu item 1 starts the settings activity, which is then built from that intent.
        shadowOf(act).clickMenuItem(1);
        Intent intent = shadowOf(act).getNextStartedActivity();
        MyPreferencesActivity settings = Robolectric.buildActivity(MyPreferencesActivity.class, intent).setup().get();
        ListPreference config = (ListPreference) settings.findPreference("hardware_frequency");
        assertEquals("auto", config.getValue());
        assertArrayEquals(new CharSequence[] {"auto", "44100, mono", "44100, stereo", "22050, stereo", "11025, stereo",
                "22050, mono", "11025, mono", "48000, stereo", "48000, mono", "8000, mono"}, config.getEntryValues());
        // Index 5 is "22050, mono", matching the rate and channel count checked below.
        config.setValueIndex(5);
        tap(settings, R.id.ok);
        assertTrue(settings.isFinishing());

        Harness.Microphone mic = new Harness.Microphone(new short[0]);
        tap(act, R.id.record);
        // sampleRate stays 0 until the recorder opens the microphone.
        waitFor(() -> mic.sampleRate != 0);
        assertEquals(22050, mic.sampleRate);
        assertEquals(1, mic.channels);
    }

    @Test
    public void theAdRefreshesWhileResumedAndStopsOnPauseAndDestroy() {
        launch(folder.getRoot());
        ActivityController<MyPreferencesActivity> controller = Robolectric.buildActivity(MyPreferencesActivity.class).setup();
        LinearLayout ad = (LinearLayout) controller.get().findViewById(R.id.ad);
        waitFor(() -> ad.getChildCount() == 1);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
        controller.pause();
        // Pausing removes the ad view at once.
        assertEquals(0, ad.getChildCount());
        // Interrupting ends the 30 s sleep early, as if that time had passed.
        Thread thread = adThread();
        thread.interrupt();
        // After the interrupt the thread waits instead of loading a new ad, so the view stays
        // empty.
        waitFor(() -> thread.getState() == Thread.State.WAITING);
        assertEquals(0, ad.getChildCount());
        controller.resume();
        waitFor(() -> ad.getChildCount() == 1);
        controller.pause().stop().destroy();
        thread.interrupt();
        // After destroy, an interrupt must let the thread end.
        waitFor(() -> !thread.isAlive());
    }
}
