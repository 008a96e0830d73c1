/*
 * Shows a modal dialog in one of three modes: a spinner that can show a volume image, a progress
 * bar with a numeric readout, or a recording view with a countdown and a noise-cleaning check box.
 * Setters called before onCreate keep their values in pending fields. onCreate then inflates the
 * layout for the mode, finds the views and replays those values. In progress and record modes each
 * change posts a message to a ProgressUpdateHandler, which redraws the number text on the thread
 * that ran onCreate. The back key is consumed and the dialog is not cancelable, so callers must
 * dismiss it themselves.
 */
package com.torvonix;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvonix.ultra_voice_changer_text.R;

import java.text.NumberFormat;

/**
 * <p>A progress dialog that can show a pause button, a stop button and an info text.</p>
 */

public final class ProgressAlertDialog extends AlertDialog {
  
  /**
   * These pending fields hold values set before onCreate has created progressBar; onCreate applies
   * each one that is positive or non-null.
   */
  private Drawable pendingIndeterminateDrawable;
  private Drawable pendingProgressDrawable;
  private boolean pendingIndeterminate;
  private int pendingMax;
  private CharSequence pendingMessage;
  /**
   * Unlike the other pending fields, every setProgress call updates it, and in record mode the
   * update handler reads it as the current progress.
   */
  int pendingProgress;
  private int pendingSecondaryProgress;
  private int pendingIncrement;
  private int pendingSecondaryIncrement;
  /**
   * Chooses the seek-bar layout in progress mode and has no effect in the other modes.
   */
  private boolean seekBarMode;
  ProgressBar progressBar;
  /**
   * True between onStart and onStop; setProgress touches progressBar only while it is set.
   */
  private boolean shown;
  private TextView progressPercentText;
  private NumberFormat percentFormat;
    
  /**
   * One of the three mode constants below, fixed at construction; it decides the layout and
   * whether updates are posted.
   */
  int dialogMode;
    
  static final int SPINNER_DIALOG_MODE = 0;
  static final int PROGRESS_DIALOG_MODE = 1;
  static final int RECORD_DIALOG_MODE = 2;
  
  /**
   * Appends a value in tenths as a decimal with one fractional digit, using cached strings for
   * parts below 100. Negative values print as 0.0. E.g. 1234 splits into 123 and 4 and is appended
   * as 123.4.
   */
  protected static void appendScaled(StringBuilder s, int value) {
    if (value < 0)
      value = 0;
    int x = value / 10;
    int y = value%10;
    // to avoid using String.format
    if (x < digitStrings.length) {
      s.append(digitStrings[x]);
    } else {
      s.append(x);
    }
    s.append(".");
    if (y < digitStrings.length) {
      s.append(digitStrings[y]);
    } else  {
      s.append(y);
    }
  } 
  
  /**
   * Static, so every construction refills the same strings "0" to "99".
   */
  private static String[] digitStrings = new String[100];
  
  private Handler updateHandler;
  
  TextView progressNumberText;
  /**
   * Shared by all instances; it must be set through setVolumeImages before updateVolume runs on a
   * dialog that has a volume view.
   */
  static Drawable[] volumeImages;
  private String progressFormat;
  private TextView infoText;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private ImageView volumeDisplay;
  CheckBox cleanNoiseCheckBox;
  
  static int sharedCounter = 0;
  
  public static void setVolumeImages( Drawable[] volumeImages) {
    ProgressAlertDialog.volumeImages = volumeImages;
  }
  
  /**
   * Construct a ProgressAlertDialog
   * 
   * @param context the parent context to this dialog
   */
  private ProgressAlertDialog(Context context, int themeResId) {
    super(context, themeResId);
    for (int i=0; i < digitStrings.length; i++) {
      digitStrings[i] = String.valueOf(i);
    }
  }
  
  /**
   * Uses the panel theme. Spinner and record modes start indeterminate and progress mode starts
   * determinate; onCreate applies the flag.
   */
  public ProgressAlertDialog(Context context, boolean seekBarMode, int dialogMode) {
    this(context, android.R.style.Theme_Panel);
    this.seekBarMode = seekBarMode;
    this.dialogMode = dialogMode;
    if (dialogMode == SPINNER_DIALOG_MODE || dialogMode == RECORD_DIALOG_MODE) {
      pendingIndeterminate = true;
    } else {
      pendingIndeterminate = false;
    }
  }

  public final CheckBox getCleanNoiseCheckBox() {
    return cleanNoiseCheckBox;
  }
  
  public final TextView getInfoText() {
    return infoText;
  }
  
  public final ImageButton getPauseButton() {
    return pauseButton;
  }
  
  public final ImageButton getStopButton() {
    return stopButton;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View layout;
    // Only progress and record modes create the handler, and postUpdate checks the same modes, so
    // spinner mode never uses it.
    if (dialogMode == PROGRESS_DIALOG_MODE || dialogMode == RECORD_DIALOG_MODE) {
      updateHandler = new ProgressUpdateHandler(this); 
      if (dialogMode ==  RECORD_DIALOG_MODE) {
        layout = inflater.inflate(R.layout.alert_record_dialog_progress, null);
        // The check box exists only in record mode; in the other modes cleanNoiseCheckBox stays
        // null.
        cleanNoiseCheckBox = layout.findViewById(R.id.cleanNoise);
        cleanNoiseCheckBox.setOnClickListener (
            new CleanNoiseClickListener(this)
        );
      } else if (seekBarMode) {
        layout = inflater.inflate(R.layout.alert_dialog_seekbar, null);
      } else {
        layout = inflater.inflate(R.layout.alert_dialog_progress, null);
      }
      progressBar = layout.findViewById(R.id.progress);
      progressNumberText = layout.findViewById(R.id.progress_number);
      progressFormat = "%d/%d";
      progressPercentText = layout.findViewById(R.id.progress_percent);
      percentFormat = NumberFormat.getPercentInstance();
      percentFormat.setMaximumFractionDigits(0);
      infoText = layout.findViewById(R.id.infotext);
      pauseButton = layout.findViewById(R.id.pause_button);
      stopButton = layout.findViewById(R.id.stop_button);
      this.setView(layout);
    } else {
    	// Spinner mode hides both number texts and is the only mode that finds the volume view, so
    	// updateVolume does nothing in the other modes.
    	layout = inflater.inflate(R.layout.spinner_dialog_progress, null);
        progressBar = layout.findViewById(R.id.progress);

      infoText = layout.findViewById(R.id.infotext);
      pauseButton = layout.findViewById(R.id.pause_button);
      stopButton = layout.findViewById(R.id.stop_button);
      progressNumberText = layout.findViewById(R.id.progress_number);
      progressPercentText = layout.findViewById(R.id.progress_percent);
      volumeDisplay = layout.findViewById(R.id.volumeDisplay);
      
      progressNumberText.setVisibility(View.GONE);
      progressPercentText.setVisibility(View.GONE);
      this.setView(layout);
    }

    // Dims the content behind the dialog by half.
    Window w = getWindow();
    WindowManager.LayoutParams lp = w.getAttributes();
    lp.dimAmount = 0.5F;
    w.setAttributes(lp);
    w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    
    
    /* Apply the values that were set before the views existed */
    if (pendingMax > 0) {
      this.setMax(pendingMax);
    }
    if (pendingProgress > 0) {
      this.setProgress(pendingProgress);
    }
    if (pendingSecondaryProgress > 0) {
      int secondaryProgress = pendingSecondaryProgress;
      if (progressBar != null) {
        progressBar.setSecondaryProgress(secondaryProgress);
        postUpdate();
      } else {
        pendingSecondaryProgress = secondaryProgress;
      }
    }
    if (pendingIncrement > 0) {
      int increment = pendingIncrement;
      if (progressBar != null) {
        progressBar.incrementProgressBy(increment);
        postUpdate();
      } else {
        pendingIncrement += increment;
      }
    }
    if (pendingSecondaryIncrement > 0) {
      int secondaryIncrement = pendingSecondaryIncrement;
      if (progressBar != null) {
        progressBar.incrementSecondaryProgressBy(secondaryIncrement);
        postUpdate();
      } else {
        pendingSecondaryIncrement += secondaryIncrement;
      }
    }
    if (pendingProgressDrawable != null) {
      Drawable progressDrawable = pendingProgressDrawable;
      if (progressBar != null) {
        progressBar.setProgressDrawable(progressDrawable);
      } else {
        pendingProgressDrawable = progressDrawable;
      }
    }
    if (pendingIndeterminateDrawable != null) {
      this.setIndeterminateDrawable(pendingIndeterminateDrawable);
    }

    if (pendingMessage != null) {
      this.setMessage(pendingMessage);
    }
    // Applied unconditionally, so a false initial flag also takes effect.
    this.setIndeterminate(pendingIndeterminate);
    postUpdate();
    // Together with onKeyDown, this keeps the user from closing the dialog.
    setCancelable(false);
    // Called last so that AlertDialog installs the layout passed to setView above.
    super.onCreate(savedInstanceState);
  }
  @Override
  public final boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    // Consumes the back key; other keys get the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  /**
   * Queues a redraw of the number text; spinner mode has no handler, so nothing happens there.
   */
  private void postUpdate() {
    if (dialogMode == PROGRESS_DIALOG_MODE || dialogMode == RECORD_DIALOG_MODE) {
      updateHandler.sendEmptyMessage(0);
    }
  }
  
  @Override
  public final void onStart() {
    super.onStart();
    shown = true;
  }

  @Override
  protected final void onStop() {
    super.onStop();
    shown = false;
  }
  
  
  public final void setCheckListener(CheckListener checkListener) {
    this.checkListener = checkListener;
  }
  /**
   * Called by CleanNoiseClickListener with the box state; it may stay null.
   */
  CheckListener checkListener;
  /**
   * Sets the current primary progress to the value
   * @param value the value to set the primary progress to.
   */
  public final void setProgress(int value) {
    // Stored first so onCreate can replay it and the record-mode handler can read it even while
    // the dialog is hidden.
    pendingProgress = value;
    if (shown) {
      progressBar.setProgress(value);
      postUpdate();
    }
  }
  
  int lastProgress = -1;
  int lastMax = -1;
  StringBuilder progressBuilder = new StringBuilder();
  
  /**
   * Picks an image by the share of power in 13: index = round(|power| / 13 * count), capped at the
   * last image. E.g. with 8 images, power 6.5 gives 4, and power 20 gives 12, which is capped to
   * 7.
   */
  public final void updateVolume(float power, float max) {
    if (volumeDisplay == null)
      return;
    power = Math.abs(power);
    // the given maximum is not used, a fixed scale of 13 applies
    max = Math.abs(13.0F);
    if (max < 0.005)
      return;
    int volumeIndex = Math.round(power / max *  volumeImages.length);
    if (volumeIndex >= volumeImages.length) {
      volumeIndex = volumeImages.length - 1;
    }
    volumeDisplay.setImageDrawable(volumeImages[volumeIndex]);
  }

  /**
   * Set whether this dialog is to be indeterminate
   * @param indeterminate true if the dialog is to be indeterminate
   */
  public final void setIndeterminate(boolean indeterminate) {
    if (progressBar != null) {
      progressBar.setIndeterminate(indeterminate);
    } else {
      pendingIndeterminate = indeterminate;
    }
    
  }

  /**
   * Sets the drawable shown while this progress dialog is indeterminate.
   * @param d the drawable to use as the indeterminate drawable.
   */
  public final void setIndeterminateDrawable(Drawable d) {
    if (progressBar != null) {
      progressBar.setIndeterminateDrawable(d);
    } else {
      pendingIndeterminateDrawable = d;
    }
    
  }

  /**
   * Set the maximum amount of progress for the dialog.
   * 
   * @param max maximum amount of progress
   */
  public final void setMax(int max) {
    // Before onCreate the value waits in pendingMax, and onCreate replays it only if it is
    // positive.
    if (progressBar != null) {
      progressBar.setMax(max);
      postUpdate();
    } else {
      pendingMax = max;
    }
  }
  
  /**
   * Change the message of this progress dialog.
   * 
   * @param message The new message to display.
   */
  @Override
  public final void setMessage(CharSequence message) {
    // A null progressBar means the views do not exist yet. The message goes to infoText, not to
    // AlertDialog's own message area.
    if (progressBar != null) {
      infoText.setText(message);
    } else {
      pendingMessage = message;
    }
  } 
}
