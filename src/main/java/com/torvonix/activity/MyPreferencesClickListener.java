/*
 * Click handler that passes any click to MyPreferencesActivity.handleButtonClick; the view clicked
 * is not examined.
 */
package com.torvonix.activity;

import android.view.View;

final class MyPreferencesClickListener implements View.OnClickListener {

    private final MyPreferencesActivity myPreferencesActivity;

    MyPreferencesClickListener(MyPreferencesActivity myPreferencesActivity) {
        this.myPreferencesActivity = myPreferencesActivity;
    }

    public void onClick(View v) {
        this.myPreferencesActivity.handleButtonClick();
    }
}
