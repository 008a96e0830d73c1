/*
 * Dialog button handler that finishes the activity on a click, whichever button it is attached to.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {

    private final MainActivity mainAct;

    ExitDialogListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.mainAct.finish();
    }
}
