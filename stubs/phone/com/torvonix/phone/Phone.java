/*
 * Stand-in for the phone that runs the app: Robolectric is the host, PhoneDevice and MmsProvider
 * play the device's parts, and typed commands on standard input stand for the user's fingers.
 * Settings (environment): PHONE_MIC (a WAV the microphone hears), PHONE_SPEAKER (a WAV where the
 * speaker's output is kept), PHONE_STORAGE (the SD card's folder), PHONE_MMS (the parts' folder).
 */
package com.torvonix.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvonix.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<ActivityController<? extends Activity>>();
    private final List<Intent> started = new ArrayList<Intent>();
    private int toastsSeen = 0;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static String setting(String name, String otherwise) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? otherwise : value;
    }

    @Test
    public void run() throws Exception {
        PhoneDevice.mountStorage(new File(setting("PHONE_STORAGE", "target/phone/sdcard")).getAbsoluteFile());
        PhoneDevice.useMicrophone(setting("PHONE_MIC", null));
        PhoneDevice.useSpeaker(setting("PHONE_SPEAKER", null));
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line.split("\\s+", 2));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle();
            if (activities.isEmpty()) {
                System.out.println("(the app has finished)");
                break;
            }
        }
        System.out.flush();
    }

    private void command(String[] words) throws Exception {
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                // A tap is only performClick: no touch events are sent, so touch listeners and
                // pressed states that a finger on a device would trigger are not exercised.
                find(arg).performClick();
                break;
            case "select":
                String[] parts = arg.split("\\s+");
                select(parts[0], Integer.parseInt(parts[1]));
                break;
            case "menu":
                menu(arg);
                break;
            case "back":
                back();
                break;
            case "wait":
                waitFor(Long.parseLong(arg));
                break;
            case "screen":
                screen();
                break;
            case "shot":
                shot(new File(arg));
                break;
            default:
                System.out.println("commands: tap ID, select ID N, menu TITLE, back, wait MS, screen, shot FILE.png");
        }
    }

    private Activity top() {
        return activities.peek().get();
    }

    /** The last shown dialog that still shows and belongs to the top activity. */
    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Runs what is posted to the main thread, then follows activities that start or finish. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(top()).getNextStartedActivity()) != null; ) {
            started.add(intent);
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top().getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    activities.peek().pause();
                    activities.push(Robolectric.buildActivity(cls, intent).setup());
                } catch (ClassNotFoundException e) {
                    System.out.println("error: " + e);
                }
            }
        }
        while (!activities.isEmpty() && top().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String name) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(name, "id", "android");
        }
        Dialog dialog = topDialog();
        View view = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        if (view == null || !view.isShown()) {
            view = activity.getWindow().getDecorView().findViewById(id);
        }
        if (view == null || !view.isShown()) {
            throw new IllegalArgumentException("no view with id " + name);
        }
        return view;
    }

    /**
     * Setting a ListPreference this way skips the preference's change listener, which a choice in
     * the device's list dialog goes through, and ProgressBar.setProgress reports the change as not
     * coming from the user, unlike dragging a bar by hand.
     */
    private void select(String name, int position) {
        if (top() instanceof PreferenceActivity) {
            Preference preference = ((PreferenceActivity) top()).findPreference(name);
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValueIndex(position);
                return;
            }
        }
        View view = find(name);
        if (view instanceof Spinner) {
            ((Spinner) view).setSelection(position);
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setProgress(position);
        } else {
            throw new IllegalArgumentException(name + " is neither a spinner nor a bar");
        }
    }

    /**
     * Unlike a device, which also calls onPrepareOptionsMenu before showing the menu, the menu
     * here is rebuilt from onCreateOptionsMenu alone on every call. The item is then handed
     * straight to onOptionsItemSelected, so items that onPrepareOptionsMenu would hide or change
     * are still found by their title, matched ignoring case.
     */
    private void menu(String title) {
        RoboMenu menu = new RoboMenu(top());
        top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase(title)) {
                top().onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /**
     * With no dialog showing, onBackPressed is called directly instead of the key being sent
     * through the activity, so an activity's onKeyDown or onKeyUp for the back key is not reached
     * as it would be on a device.
     */
    private void back() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else {
            top().onBackPressed();
        }
    }

    /**
     * Time passes on the main looper in steps of at most 20 ms, each after a real sleep. Posted
     * work can therefore run up to about one step later than on a device's continuous clock.
     */
    private void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
            long step = Math.min(20, end - now);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
            if (activities.isEmpty()) {
                return;
            }
        }
    }

    private void screen() {
        Activity activity = top();
        System.out.println("activity: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        if (activity instanceof PreferenceActivity) {
            PreferenceScreen preferences = ((PreferenceActivity) activity).getPreferenceScreen();
            for (int i = 0; i < preferences.getPreferenceCount(); i++) {
                Preference preference = preferences.getPreference(i);
                String value = preference instanceof ListPreference ? ((ListPreference) preference).getValue() : "";
                System.out.println("  preference " + preference.getKey() + ": " + preference.getTitle() + " = " + value
                        + (preference instanceof ListPreference ? " of " + String.join(" | ", ((ListPreference) preference).getEntryValues()) : ""));
            }
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            System.out.println("dialog: " + dialog.getClass().getSimpleName());
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent intent : started) {
            System.out.println("intent: " + describe(intent));
        }
        started.clear();
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder("action=" + intent.getAction() + " type=" + intent.getType() + " data=" + intent.getData());
        if (intent.getComponent() != null) {
            s.append(" component=").append(intent.getComponent().getShortClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append("\n    extra ").append(key).append(" = ").append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return s.toString();
    }

    /** Prints the shown views that have an id: texts, check boxes, bars, spinners, image buttons. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            String name;
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                name = String.valueOf(view.getId());
            }
            String text = null;
            if (view instanceof CheckBox) {
                text = "[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText();
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                text = "\"" + ((TextView) view).getText() + "\"";
            } else if (view instanceof Spinner) {
                text = "spinner, selected " + ((Spinner) view).getSelectedItemPosition() + ": " + ((Spinner) view).getSelectedItem();
            } else if (view instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) view;
                text = bar.isIndeterminate() ? "busy" : "bar " + bar.getProgress() + "/" + bar.getMax();
            } else if (view instanceof ImageButton) {
                text = "button " + view.getContentDescription();
            }
            if (text != null) {
                System.out.println(indent + name + ": " + text);
            }
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * The dialog is painted centred over the activity's picture, without the dim behind it and not
     * at its real window position, so a shot can differ from a device's screen while a dialog
     * shows.
     */
    private void shot(File file) throws Exception {
        View root = top().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
