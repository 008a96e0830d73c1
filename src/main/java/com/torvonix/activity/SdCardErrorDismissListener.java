/*
 * Button handler for the SD card error dialog; a click finishes the activity held by the task.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class SdCardErrorDismissListener implements DialogInterface.OnClickListener {

    private final SdCardErrorTask sdCardErrorTask;

    SdCardErrorDismissListener(SdCardErrorTask sdCardErrorTask) {
        this.sdCardErrorTask = sdCardErrorTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.sdCardErrorTask.mainAct.finish();
    }
}
