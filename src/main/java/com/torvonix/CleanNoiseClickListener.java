/*
 * Forwards each click on the record dialog's noise-cleaning check box to the dialog's check
 * listener, if set, with the box's checked state.
 */
package com.torvonix;

import android.view.View;

final class CleanNoiseClickListener implements View.OnClickListener {
   CleanNoiseClickListener(ProgressAlertDialog dialog) {
    this.dialog =dialog;
  }
  
  final ProgressAlertDialog dialog;
  @Override
  public final void onClick(View v) {
    
    if (dialog.checkListener != null) {
      dialog.checkListener.onCheckedChanged(dialog.cleanNoiseCheckBox.isChecked());
    }
  }}
