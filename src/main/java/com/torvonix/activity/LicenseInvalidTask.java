/*
 * Shows the alert for a license the server has refused, with a fixed message; dismissing it
 * finishes the activity.
 */
package com.torvonix.activity;

import android.app.AlertDialog;

import com.torvonix.ultra_voice_changer_text.R;

final class LicenseInvalidTask implements Runnable {
    final MarketLicenseCallback owner;

    LicenseInvalidTask(MarketLicenseCallback owner) {
        this.owner = owner;
    }

    public void run() {
        String msg = "The Android Marketplace License Server has indicated that you do not have a valid license.\nIf you have a valid license for this application, contact the author for assistance.";
        // The dialog is built on activity2 and then given the alert icon, because the icon
        // argument passed here is 0.
        AlertDialog alertDialog = MainActivity.createMessageDialog(this.owner.activity2, msg, new LicenseInvalidDismissListener(this),
                "LICENSE ERROR", 0);
        alertDialog.setIcon(R.drawable.ic_dialog_alert);
        alertDialog.show();
    }
}
