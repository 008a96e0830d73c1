/*
 * Dialog button handler whose click only dismisses the dialog; the held activity is not touched.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class ActivityDismissListener implements DialogInterface.OnClickListener {

    private final MainActivity mainAct;

    ActivityDismissListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
