/*
 * Redraws the dialog's number text when a message arrives, but only if progress or max changed
 * since the last redraw. In record mode the progress comes from pendingProgress and the text is a
 * countdown. In other modes it is progress and max in tenths, joined by a slash. The drawn values
 * are stored back on the dialog for the next comparison.
 */
package com.torvonix;

import android.os.Handler;
import android.os.Message;

final class ProgressUpdateHandler extends Handler {
  ProgressUpdateHandler(ProgressAlertDialog dialog) {
    super();
    this.dialog = dialog;
  }
  private final ProgressAlertDialog dialog;
  
  @Override
  public final void handleMessage(Message msg) {
    super.handleMessage(msg);
    
    int progress = dialog.progressBar.getProgress();
    int max = dialog.progressBar.getMax();
    
    if (dialog.dialogMode == ProgressAlertDialog.RECORD_DIALOG_MODE) {
      progress = dialog.pendingProgress;
    }
    
    if (progress != dialog.lastProgress || dialog.lastMax != max) {
      
      if (dialog.dialogMode == ProgressAlertDialog.RECORD_DIALOG_MODE) {
        // Shown only when at most 10 and otherwise blanked. E.g. max 600 and progress 520 give 8;
        // progress 400 gives 20, so the text is empty.
        int secondsRemaining = Math.max((max-progress)/10, 0);
        if (secondsRemaining <= 10) {
          dialog.progressNumberText.setText(String.valueOf(secondsRemaining));
        } else {
          dialog.progressNumberText.setText("");
        }
      } else {
        dialog.progressBuilder.setLength(0);
        ProgressAlertDialog.appendScaled(dialog.progressBuilder, progress);
        dialog.progressBuilder.append("/");
        ProgressAlertDialog.appendScaled(dialog.progressBuilder, max);
        dialog.progressNumberText.setText(dialog.progressBuilder.toString());
      }
      dialog.lastProgress = progress;
      dialog .lastMax = max;
    }
  }
}
