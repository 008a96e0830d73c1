/*
 * Dialog button handler with the same behaviour as CancelDialogListener: a click cancels the
 * dialog and does nothing else.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class CancelDialogListenerAlt implements DialogInterface.OnClickListener {
    private final MainActivity mainAct;

    CancelDialogListenerAlt(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
