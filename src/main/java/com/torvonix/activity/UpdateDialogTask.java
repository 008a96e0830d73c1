/*
 * Pushes a progress update to whichever ProgressAlertDialog is visible. It first runs any pending
 * runnable and takes the wake lock, then changes the maximum, title and message only when they
 * differ from the cached lastMax, shownTitle and shownMessage, and always reapplies lastProgress.
 * The Reset*ViewTask classes blank these caches so the next update redraws.
 */
package com.torvonix.activity;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import com.torvonix.ProgressAlertDialog;
import com.torvonix.ultra_voice_changer_text.R;

final class UpdateDialogTask implements Runnable {
    private final MainActivity mainAct;
    private final int max;
    private final String title;
    private final String message;

    UpdateDialogTask(MainActivity mainAct, int max, String title, String message) {
        this.mainAct = mainAct;
        this.max = max;
        this.title = title;
        this.message = message;
    }

    public final void run() {
        // The pending runnable, the wake lock and clearPendingState happen in this order, before
        // any dialog update.
        if (this.mainAct.pendingRunnable != null) {
            this.mainAct.pendingRunnable.run();
            this.mainAct.acquireWakeLock();
            MainActivity.clearPendingState(this.mainAct, null);
        }
        ProgressAlertDialog dlg = this.mainAct.getVisibleDialog();
        // With no visible dialog, only the pending-work step above takes effect.
        if (dlg != null) {
            // setMax is called only when max changes; lastMax caches it.
            if (this.mainAct.lastMax != this.max) {
                dlg.setMax(this.max);
                this.mainAct.lastMax = this.max;
            }
            // The title is compared with the cached shownTitle ignoring case, so a change of case
            // alone is not redrawn.
            if (this.title != null && !this.title.equalsIgnoreCase(this.mainAct.shownTitle)) {
                TextAppearanceSpan span = new TextAppearanceSpan(this.mainAct.getApplicationContext(),
                        R.style.MyDialogTitleStyle);
                SpannableString spanTitle = new SpannableString(this.title);
                spanTitle.setSpan(span, 0, this.title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                dlg.setTitle(spanTitle);

                this.mainAct.shownTitle = this.title;
            }
            // Unlike the title, the message is compared case-sensitively, and a null message
            // leaves the current one in place.
            if (this.message != null && !this.message.equals(this.mainAct.shownMessage)) {
                SpannableString spanMessage = new SpannableString(this.message);
                dlg.setMessage(spanMessage);

                this.mainAct.shownMessage = this.message;
            }
            // lastProgress is not changed here; the task only copies the activity's current value
            // into the dialog.
            dlg.setProgress(this.mainAct.lastProgress);
        }
    }
}
