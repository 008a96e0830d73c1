/*
 * Button handler for the license error dialog; a click finishes the activity that the owning
 * MarketLicenseCallback holds as activity.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

final class LicenseErrorDismissListener implements DialogInterface.OnClickListener {

    private final LicenseErrorTask licenseErrorTask;

    LicenseErrorDismissListener(LicenseErrorTask licenseErrorTask) {
        this.licenseErrorTask = licenseErrorTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.licenseErrorTask.owner.activity.finish();
    }
}
