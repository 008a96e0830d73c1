/*
 * Builds and shows the license error alert on the UI thread, placing the error text inside a fixed
 * explanatory message.
 */
package com.torvonix.activity;

import android.app.AlertDialog;

import com.torvonix.ultra_voice_changer_text.R;

final class LicenseErrorTask implements Runnable {
    final MarketLicenseCallback owner;

    private final String error;

    LicenseErrorTask(MarketLicenseCallback owner, String error) {
        this.owner = owner;
        this.error = error;
    }

    public void run() {
        String msg = "Android Marketplace License Error: " + this.error
                + "\n If you have a valid license for this application, contact the author for assistance.";
        // The dialog is built on activity2, but its listener finishes activity; both come from the
        // same MarketLicenseCallback. The icon argument is 0, and the alert icon is set on the
        // next line.
        AlertDialog alertDialog = MainActivity.createMessageDialog(this.owner.activity2, msg, new LicenseErrorDismissListener(this),
                "LICENSE ERROR", 0);
        alertDialog.setIcon(R.drawable.ic_dialog_alert);
        alertDialog.show();
    }
}
