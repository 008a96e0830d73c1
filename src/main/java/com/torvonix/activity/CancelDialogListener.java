/*
 * Dialog button handler whose click cancels the dialog, so any cancel listener on it runs rather
 * than a plain dismiss.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity mainAct;

    CancelDialogListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
