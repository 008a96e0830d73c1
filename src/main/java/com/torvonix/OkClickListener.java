/*
 * Dismisses the text dialog on an OK click, then calls its OK listener, if set, with button 0.
 */
package com.torvonix;

import android.view.View;

final class OkClickListener implements View.OnClickListener {
   OkClickListener(TextDialog dialog) {
    this.dialog =dialog;
  }
  
  final TextDialog dialog;

  @Override
  public final void onClick(View v) {
    dialog.dialog.dismiss();
    if (dialog.okListener != null) {
      dialog.okListener.onClick(dialog.dialog, 0);
    }
  }
}
