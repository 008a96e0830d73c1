/*
 * Button handler for the pick-effect warning dialog; a click only dismisses the dialog, and the
 * activity stays open.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class PickEffectWarningDismissListener implements DialogInterface.OnClickListener {

    private final PickEffectWarningTask pickEffectWarningTask;

    PickEffectWarningDismissListener(PickEffectWarningTask pickEffectWarningTask) {
        this.pickEffectWarningTask = pickEffectWarningTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
