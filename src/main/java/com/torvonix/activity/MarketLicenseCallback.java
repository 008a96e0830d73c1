/*
 * Receives license check results. allow logs and sets the activity's AbFlag to true;
 * applicationError and dontAllow log, set it to false and post a dialog task to the UI thread, and
 * that dialog finishes the activity when dismissed.
 */
package com.torvonix.activity;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.m;
import com.torvonix.MmsUtils;

final class MarketLicenseCallback implements LicenseCheckerCallback {

    /**
     * Used as the UI thread runner and as the context for the license dialogs.
     */
    final MainActivity activity2;

    /**
     * Gets the AbFlag and is the activity finished when a license dialog is dismissed.
     */
    MainActivity activity;

    /**
     * The first argument is stored as activity2 and the second, parent, as activity.
     */
    public MarketLicenseCallback(MainActivity activity, MainActivity parent) {
        this.activity2 = activity;
        this.activity = parent;
    }

    @Override
    public void allow() {
        MmsUtils.logInfo("Android Market License is VALID.");
        this.activity.setAbFlag(true);
    }

    @Override
    public void applicationError(m error) {
        MmsUtils.logError("Android MARKET License error: " + error.toString(), new Object[0]);
        this.activity.setAbFlag(false);

        final String errMsg = error.toString();
        this.activity2.runOnUiThread(new LicenseErrorTask(this, errMsg));
    }

    @Override
    public void dontAllow() {
        MmsUtils.logInfo("Android Market License is INVALID.");
        this.activity.setAbFlag(false);
        this.activity2.runOnUiThread(new LicenseInvalidTask(this));
    }
}
