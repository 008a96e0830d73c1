/*
 * Dialog button handler whose click only dismisses the dialog.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class PreviewDismissListener implements DialogInterface.OnClickListener {

    private final MainActivity mainAct;

    PreviewDismissListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
