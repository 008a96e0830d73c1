/*
 * Builds the settings screen. The "hardware_frequency" list offers "auto" followed by each config
 * that WavRecorder.findViableConfigs returns, and uses the same strings as both labels and stored
 * values. An AdThread serves the banner and follows the lifecycle: it resumes in onResume, pauses
 * in onPause and shuts down in onDestroy. The OK button finishes the activity.
 */
package com.torvonix.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.torvonix.AdThread;
import com.torvonix.WavRecorder;
import com.torvonix.ultra_voice_changer_text.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings: the recording config ("auto" or one the microphone accepts), an OK button and an ad.
 */
public class MyPreferencesActivity extends PreferenceActivity {

    private AdThread adThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        addPreferencesFromResource(R.xml.preferences);
        List<String> configs = new ArrayList<String>();
        configs.add("auto");
        configs.addAll(WavRecorder.findViableConfigs());
        CharSequence[] entries = configs.toArray(new CharSequence[configs.size()]);
        ListPreference configPreference = (ListPreference) findPreference("hardware_frequency");
        configPreference.setEntries(entries);
        // Each value equals its label, so doRecord reads back the config string that was shown.
        configPreference.setEntryValues(entries);
        findViewById(R.id.ok).setOnClickListener(new MyPreferencesClickListener(this));
        adThread = new AdThread(this, findViewById(R.id.ad));
    }

    @Override
    protected void onResume() {
        super.onResume();
        adThread.resumeAds();
    }

    @Override
    protected void onPause() {
        adThread.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adThread.shutdown(true);
        super.onDestroy();
    }

    void handleButtonClick() {
        finish();
    }
}
