/*
 * Shows a title-less dialog from the text_dialog layout with a title, a message and an OK button.
 * The constructor finds the views and installs the OK click handler, so the setters work right
 * away. setOkListener replaces the listener that runs after OK dismisses the dialog. The back key
 * is consumed, so OK is the only way for the user to close it.
 */
package com.torvonix;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torvonix.ultra_voice_changer_text.R;

public final class TextDialog extends Dialog {
  TextView titleText;
  TextView messageText;
  
  TextDialog dialog;
  
  Button okButton;
  DialogInterface.OnClickListener okListener;
  public TextDialog(Context context) {
    super(context);
    // Android requires window features to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.text_dialog);
    okButton = findViewById(R.id.okButton);
    titleText = findViewById(R.id.titleText);
    messageText = findViewById(R.id.textMessage);
    // Lets OkClickListener reach this dialog through the dialog field, both for dismiss and as the
    // interface passed to okListener.
    dialog = this;
    setOkListener(null);
  }
  
  
  @Override
  public final boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }
  
  public final void setMessage(CharSequence message) {
    messageText.setText(message);
  }
  
  public final void setOkListener(DialogInterface.OnClickListener listener) {
    okListener = listener;
    okButton.setOnClickListener(new OkClickListener(this));
  }
  
  @Override
public final void setTitle(CharSequence title) {
    titleText.setText(title);
  }
}
