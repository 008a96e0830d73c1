/*
 * Ends an ActionHelper job: onDone stops and then releases the helper, and then posts one of two
 * optional runnables to the UI thread, chosen by the activity's succeeded flag at that moment.
 */
package com.torvonix.activity;

import com.torvonix.ActionHelper;
import com.torvonix.ResultCallback;

final class ActionCompletionCallback implements ResultCallback {
    final MainActivity activity;
    final ActionHelper helper;
    final Runnable onSuccess;
    final Runnable onFailure;

    ActionCompletionCallback(MainActivity activity, ActionHelper helper, Runnable onSuccess, Runnable onFailure) {
        this.activity = activity;
        this.helper = helper;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    public void onDone() {
        this.helper.stop();
        this.helper.release();
        // succeeded is read only when onDone fires, so it must already be set; if the runnable for
        // the chosen branch is null, nothing is posted.
        if (this.activity.succeeded) {
            if (this.onSuccess != null) {
                this.activity.runOnUiThread(this.onSuccess);
            }
        } else if (this.onFailure != null) {
            this.activity.runOnUiThread(this.onFailure);
        }
    }
}
