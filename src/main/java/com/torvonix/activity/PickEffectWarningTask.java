/*
 * Shows an alert telling the user to pick an effect first, naming the effect-selection prompt in
 * the text.
 */
package com.torvonix.activity;

import android.app.AlertDialog;

import com.torvonix.ultra_voice_changer_text.R;

final class PickEffectWarningTask implements Runnable {
    private final MainActivity parentActivity;

    PickEffectWarningTask(MainActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    @Override
    public void run() {
        // The warning resource is a format string that takes MainActivity.selectEffectPrompt. The
        // icon argument is 0, so the alert icon is set afterwards.
        AlertDialog alertDialog = MainActivity.createMessageDialog(this.parentActivity, String.format(
                MainActivity.getResString(this.parentActivity, R.string.pick_effect_warning),
                MainActivity.selectEffectPrompt), new PickEffectWarningDismissListener(this), "Alert", 0);
        alertDialog.setIcon(R.drawable.ic_dialog_alert);
        alertDialog.show();
    }
}
