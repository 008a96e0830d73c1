/*
 * Button handler for the invalid-license dialog; a click finishes the activity that the owning
 * MarketLicenseCallback holds as activity.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class LicenseInvalidDismissListener implements DialogInterface.OnClickListener {

    private final LicenseInvalidTask licenseInvalidTask;

    LicenseInvalidDismissListener(LicenseInvalidTask licenseInvalidTask) {
        this.licenseInvalidTask = licenseInvalidTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.licenseInvalidTask.owner.activity.finish();
    }
}
