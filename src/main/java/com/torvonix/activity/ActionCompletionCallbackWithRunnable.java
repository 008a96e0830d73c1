/*
 * Like ActionCompletionCallback but with no failure branch: onDone stops and releases the helper,
 * then posts onSuccess to the UI thread whatever the outcome.
 */
package com.torvonix.activity;

import com.torvonix.ActionHelper;
import com.torvonix.ResultCallback;

final class ActionCompletionCallbackWithRunnable implements ResultCallback {
    final MainActivity activity;
    final ActionHelper helper;
    final Runnable onSuccess;

    ActionCompletionCallbackWithRunnable(MainActivity activity, ActionHelper helper, Runnable onSuccess) {
        this.activity = activity;
        this.helper = helper;
        this.onSuccess = onSuccess;
    }

    public void onDone() {
        this.helper.stop();
        this.helper.release();
        // A null onSuccess leaves only the helper cleanup.
        if (this.onSuccess != null) {
            this.activity.runOnUiThread(this.onSuccess);
        }
    }
}
