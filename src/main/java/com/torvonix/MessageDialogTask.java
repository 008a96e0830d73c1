/*
 * Runnable meant for Activity.runOnUiThread. When run, it builds a TextDialog with a fixed title
 * and the given message and OK listener, then shows it; the fields are set once in the
 * constructor.
 */
package com.torvonix;

import android.app.Activity;
import android.content.DialogInterface;

final class MessageDialogTask implements Runnable {
		
		final Activity activity;
		final CharSequence message;
		final DialogInterface.OnClickListener okListener;

		MessageDialogTask(Activity activity,CharSequence message,DialogInterface.OnClickListener okListener) {
			this.activity = activity;
			this.message = message;
			this.okListener = okListener;
		}

		public final void run() {
			TextDialog dialog = new TextDialog(activity);
			dialog.setTitle("Ultra Voice Changer Text");
			dialog.setMessage(message);
			dialog.setOkListener(okListener);
			dialog.show();
		}
		
}
