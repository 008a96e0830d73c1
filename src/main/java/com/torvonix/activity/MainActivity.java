/*
 * Drives the main screen. Its buttons start a recording with WavRecorder, a playback through an
 * effect with ActionHelper, or an Ogg encode whose result is sent as an MMS or a file. doRecord
 * and doPlay call stopAll first, so only one job runs at a time, and the live job is kept in
 * recorder or helper for the pause and stop buttons. Jobs report from their own threads through
 * onProgress and onLevel, which store values and post tasks to the UI thread. onPause stops any
 * job; onCreate also sets up the effect list, the storage directory, the license check and a
 * banner ad.
 */
package com.torvonix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.licensing.LicenseChecker;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.torvonix.ActionHelper;
import com.torvonix.CheckListener;
import com.torvonix.LevelListener;
import com.torvonix.MmsUtils;
import com.torvonix.OggFileWriter;
import com.torvonix.ProgressAlertDialog;
import com.torvonix.ProgressListener;
import com.torvonix.WavRecorder;
import com.torvonix.WavUtils;
import com.torvonix.ultra_voice_changer_text.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The main screen: record a voice, play it back through an effect, send it as an MMS or a file.
 */
public class MainActivity extends Activity implements ProgressListener, LevelListener, CheckListener {

    /** Effects after the prompt of R.array.effects: TimeScaler rate and interpolation rates. */
    private static final float[] EFFECT_RATES = {2f, 0.5f, 0.5f, 2f};
    /**
     * These tables are indexed by spinner position minus one. Effect 1 runs rate 0.5 with
     * interpolation from 11025 to 22050, so the expected output length is input * 0.5 * 22050 /
     * 11025, the same as the input.
     */
    private static final int[] EFFECT_SAMPLE_RATES = {22050, 11025, 11025, 11025};
    private static final int[] EFFECT_TARGET_RATES = {11025, 22050, 11025, 11025};
    /**
     * Five level images, handed to ProgressAlertDialog in onCreate.
     */
    private static final int[] VOLUME_IMAGES = {R.drawable.volume_0, R.drawable.volume_1, R.drawable.volume_2,
            R.drawable.volume_3, R.drawable.volume_4};
    /**
     * Base name of the single recording; every new recording reuses the same path.
     */
    private static final String RECORDING_NAME = "recording";
    /**
     * Menu item id checked in onOptionsItemSelected.
     */
    private static final int SETTINGS_ITEM = 1;

    /**
     * Holds the first entry of R.array.effects, the prompt row at spinner position 0; it is set
     * again in every onCreate.
     */
    static String selectEffectPrompt;

    String externalDir;
    /**
     * Milliseconds of output, set as tenths * 100 in onProgress.
     */
    long currentDuration;
    String shownTitle;
    String shownMessage;
    /**
     * resetDialogState sets lastMax to -1 and clears shownTitle and shownMessage.
     */
    int lastProgress;
    int lastMax;
    /**
     * Set by doRecord and doPlay to the screen change for the new job; stopAll clears it.
     */
    Runnable pendingRunnable;
    ProgressAlertDialog progressDialog;
    ProgressAlertDialog simpleDialog;
    ProgressAlertDialog recordDialog;
    ProgressAlertDialog playDialog;
    TextView recordedDurationView;
    TextView volumeValueView;
    /**
     * Passed to WavRecorder.setVolumeDivisor when the next recording starts.
     */
    int recordVolume = 5;
    boolean cleanNoise;
    /**
     * doPlay sets it and stopPlayback clears it.
     */
    boolean succeeded;
    /**
     * True between onPause and onResume.
     */
    boolean paused;
    AdView adView;

    private Spinner effectSpinner;
    /**
     * Hold the latest job; each doRecord or doPlay replaces the reference.
     */
    private volatile WavRecorder recorder;
    private volatile ActionHelper helper;
    private String jobTitle;
    private String jobMessage;
    private PowerManager.WakeLock wakeLock;
    private boolean abFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViewById(R.id.record).setOnClickListener(new EditClickListener(this));
        findViewById(R.id.play).setOnClickListener(new PlayButtonClickListener(this));
        findViewById(R.id.send_mms).setOnClickListener(new StartClickListener(this));
        findViewById(R.id.send_file).setOnClickListener(new StopClickListener(this));
        findViewById(R.id.stop).setOnClickListener(new StopAllClickListener(this));
        findViewById(R.id.help).setOnClickListener(new HelpClickListener(this));
        recordedDurationView = findViewById(R.id.recorded_duration);
        volumeValueView = findViewById(R.id.volume_value);
        ((SeekBar) findViewById(R.id.record_volume)).setOnSeekBarChangeListener(new ProgressSeekBarListener(this));

        selectEffectPrompt = getResources().getStringArray(R.array.effects)[0];
        effectSpinner = findViewById(R.id.effects);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.effects,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        effectSpinner.setAdapter(adapter);

        Drawable[] volumeImages = new Drawable[VOLUME_IMAGES.length];
        for (int i = 0; i < VOLUME_IMAGES.length; i++) {
            volumeImages[i] = getResources().getDrawable(VOLUME_IMAGES[i]);
        }
        ProgressAlertDialog.setVolumeImages(volumeImages);

        WavRecorder.findViableConfigs();
        externalDir = Environment.getExternalStorageDirectory().getPath() + "/recordings";
        String state = Environment.getExternalStorageState();
        // With no mounted storage, only an error task is posted and the directory is not created.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            runOnUiThread(new SdCardErrorTask(this, state));
        } else {
            new File(externalDir).mkdirs();
        }

        new LicenseChecker(this).checkAccess(new MarketLicenseCallback(this, this));

        // The banner goes into the R.id.ad layout, and DelayedAdThread is started after it.
        adView = new AdView(this, AdSize.BANNER, "a14fdcd37bf3182");
        ((LinearLayout) findViewById(R.id.ad)).addView(adView);
        new DelayedAdThread(this).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Refreshes the label from the recording file on every return to the screen.
        updateDurationLabel();
    }

    @Override
    protected void onPause() {
        paused = true;
        // No recording or playback outlives the visible activity.
        stopAll();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Exit the voice changer?")
                .setPositiveButton("Yes", new ExitDialogListener(this))
                .setNegativeButton("No", new CancelDialogListener(this))
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, SETTINGS_ITEM, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SETTINGS_ITEM) {
            startActivity(new Intent(this, MyPreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Activity caches a dialog per id, so each is built once, while onPrepareDialog runs on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                simpleDialog = new ProgressAlertDialog(this, false, 0);
                return simpleDialog;
            case 5:
                recordDialog = new ProgressAlertDialog(this, false, 2);
                return recordDialog;
            case 6:
                playDialog = new ProgressAlertDialog(this, true, 1);
                return playDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (dialog instanceof ProgressAlertDialog) {
            // The last dialog shown becomes the one that getVisibleDialog returns and stopPlayback
            // resets.
            progressDialog = (ProgressAlertDialog) dialog;
        }
    }

    /**
     * Any exception from showDialog is logged instead of reaching the caller.
     */
    void showDialogSafely(int id) {
        try {
            showDialog(id);
        } catch (Exception e) {
            MmsUtils.logError("showDialog(%s) failed: %s", id, e.getMessage());
        }
    }

    /**
     * Called on the worker threads, with values in tenths of a second. ActionHelper sends
     * numerator equal to denominator only at a natural end, which resets the view; 37 of 100
     * stores 3700 ms and posts a dialog update.
     */
    public void onProgress(int numerator, int denominator) {
        lastProgress = numerator;
        currentDuration = numerator * 100L;
        if (numerator >= denominator) {
            runOnUiThread(new ResetViewTask(this));
        } else {
            runOnUiThread(new UpdateDialogTask(this, denominator, jobTitle, jobMessage));
        }
    }

    public void onLevel(float level) {
        // Text size scales with the peak level: 0.5 gives 6.5.
        runOnUiThread(new SetTextSizeTask(this, level * 13));
    }

    public void onCheckedChanged(boolean checked) {
        cleanNoise = checked;
    }

    String recordingPath() {
        return externalDir + WavUtils.wavPath(RECORDING_NAME);
    }

    void doRecord() {
        // Ends any playback or recording before the recording file is written again.
        stopAll();
        long spaceMb = WavUtils.availableSpaceMb();
        // Under 1 MB the recording is refused; under 5 MB it goes ahead with a warning.
        if (spaceMb < 1) {
            runOnUiThread(new CriticalLowSpaceToastTask(this, spaceMb, this));
            return;
        }
        if (spaceMb < 5) {
            runOnUiThread(new LowSpaceWarningToastTask(this, spaceMb, this));
        }
        // The stored value is the config string picked in MyPreferencesActivity, or "auto" by
        // default.
        String config = PreferenceManager.getDefaultSharedPreferences(this).getString("hardware_frequency", "auto");
        WavRecorder wavRecorder = new WavRecorder(recordingPath(), RECORDING_NAME, null, config);
        wavRecorder.setVolumeDivisor(recordVolume);
        wavRecorder.setErrorListener(new MessageCallbackImpl(this));
        wavRecorder.setProgressListener(this);
        wavRecorder.setCompletionListener(new RecordingCompletionCallback(this, wavRecorder));
        jobTitle = "Recording";
        jobMessage = "Speak now";
        pendingRunnable = new ShowModeTask(this, false, this, 0, true, true);
        // Published before start so the pause and stop buttons find it; writing is switched on
        // only after the thread has started.
        recorder = wavRecorder;
        wavRecorder.start();
        wavRecorder.setWriting(true);
    }

    void doPlay(String oggName, boolean useMms, Activity sendingActivity, String subject) {
        // Position 0 is the prompt and gives -1: only a warning is shown, and a running job is not
        // stopped.
        int effect = effectSpinner.getSelectedItemPosition() - 1;
        if (effect < 0) {
            runOnUiThread(new PickEffectWarningTask(this));
            return;
        }
        stopAll();
        String effectName = getResources().getStringArray(R.array.effects)[effect + 1];
        OggFileWriter writer = null;
        // A null oggName plays to the speaker; otherwise the output is encoded into an Ogg file,
        // and if that file cannot be created an error is shown and nothing starts.
        if (oggName != null) {
            try {
                writer = new OggFileWriter(externalDir + oggName);
            } catch (IOException e) {
                showError(e.getMessage());
                return;
            }
        }
        ActionHelper actionHelper = new ActionHelper(recordingPath(), EFFECT_RATES[effect], EFFECT_SAMPLE_RATES[effect],
                EFFECT_TARGET_RATES[effect], writer, cleanNoise);
        actionHelper.setProgressListener(this);
        actionHelper.setLevelListener(this);
        jobTitle = effectName;
        // Playback resets its view when done; an encode gives the completion callback a send task
        // and an abort toast.
        if (oggName == null) {
            jobMessage = "Playing";
            pendingRunnable = new ShowModeTask(this, true, null, 0, true, true);
            actionHelper.setResultCallback(new ActionCompletionCallbackWithRunnable(this, actionHelper,
                    new ResetQuaternaryViewTask(this)));
        } else {
            jobMessage = "Encoding";
            pendingRunnable = new ShowButtonTask(this, false);
            actionHelper.setResultCallback(new ActionCompletionCallback(this, actionHelper,
                    new MmsSendTask(this, oggName, useMms, sendingActivity, subject), new AbortedToastTask(this, sendingActivity)));
        }
        succeeded = true;
        // Assigned before start so togglePause and stop reach this helper as soon as it runs.
        helper = actionHelper;
        actionHelper.start();
    }

    void sendMessage(boolean useMms) {
        // Sending needs a recording file with more than a bare header.
        if (!hasRecording()) {
            showRecordingRequired();
        } else {
            doPlay(WavUtils.oggPath("voice"), useMms, this, getString(R.string.message_subject));
        }
    }

    void togglePlayPause() {
        WavRecorder wavRecorder = recorder;
        // A live recorder takes priority, and for it pausing toggles whether it writes.
        if (wavRecorder != null && wavRecorder.isAlive()) {
            wavRecorder.setWriting(!wavRecorder.isWriting());
        } else if (helper != null) {
            helper.togglePause();
        }
    }

    void stopPlayback() {
        // Ends whichever job is live: the recorder if its thread is alive, else the last helper.
        succeeded = false;
        WavRecorder wavRecorder = recorder;
        if (wavRecorder != null && wavRecorder.isAlive()) {
            wavRecorder.setStopped(true);
        } else if (helper != null) {
            helper.stop();
        }
        if (progressDialog != null) {
            runOnUiThread(new ResetViewTask(this));
        }
    }

    void stopAll() {
        WavRecorder wavRecorder = recorder;
        // Replaces the listener set in doRecord, so a recording ended this way runs
        // CompletionCallbackResetTask instead of RecordingCompletionCallback.
        if (wavRecorder != null && wavRecorder.isAlive()) {
            wavRecorder.setCompletionListener(new CompletionCallbackResetTask(this));
        }
        pendingRunnable = null;
        stopPlayback();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Created once and reused; SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while
            // held.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "voicechanger:job");
        }
        // Acquired only when not held, so repeated calls add no extra holds.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    ProgressAlertDialog getVisibleDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return progressDialog;
        }
        return null;
    }

    boolean hasRecording() {
        // 44 bytes is the WAV header, so the file counts only when it has at least one data byte.
        return new File(recordingPath()).length() > 44;
    }

    void refreshUi() {
        runOnUiThread(new ShowDialogTask(this));
    }

    void updateDurationLabel() {
        if (hasRecording()) {
            // 16-bit mono at 11025 Hz is 22050 bytes per second, so a 22094-byte file shows "1.0
            // s".
            float seconds = (new File(recordingPath()).length() - 44) / 22050f;
            recordedDurationView.setText(String.format(Locale.US, "%.1f s", seconds));
        } else {
            recordedDurationView.setText("");
        }
    }

    void showError(String msg) {
        runOnUiThread(new ErrorToastTask(this, msg));
    }

    void showHelp() {
        MmsUtils.showMessageDialog(this, getString(R.string.help_text), null);
    }

    void showRecordingRequired() {
        createMessageDialog(this, getString(R.string.recording_required), new ActivityDismissListener(this),
                "Alert", R.drawable.ic_dialog_alert).show();
    }

    void setAbFlag(boolean abFlag) {
        this.abFlag = abFlag;
    }

    static void setStatusText(MainActivity act, String text) {
        act.runOnUiThread(new SetStatusTextTask(act, text));
    }

    static String getResString(MainActivity act, int id) {
        return act.getResources().getString(id);
    }

    static AlertDialog createMessageDialog(Activity act, String msg, DialogInterface.OnClickListener listener,
            String title, int iconId) {
        // Not cancelable, so the OK button and its listener are the way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", listener);
        // An icon id of 0 means no icon.
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        return builder.create();
    }

    static void resetProgress(MainActivity act, int value) {
        act.lastProgress = value;
    }

    static void resetDialogState(MainActivity act) {
        act.lastMax = -1;
        act.shownTitle = null;
        act.shownMessage = null;
    }

    static void clearPendingState(MainActivity act, Runnable r) {
        act.pendingRunnable = r;
    }

    static void startPlayback(MainActivity act) {
        // A null name and a null activity make doPlay play to the speaker.
        act.doPlay(null, false, null, null);
    }

    static void sendFileAsMessage(MainActivity act, String path, String subject) {
        // Shares the Ogg file as a file URI through a chooser, with the subject as EXTRA_SUBJECT.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("audio/ogg");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        act.startActivity(Intent.createChooser(send, "Send the voice message"));
    }
}
