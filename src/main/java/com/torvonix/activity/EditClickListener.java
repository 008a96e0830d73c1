package com.torvonix.activity;

import android.view.View;

final class EditClickListener implements View.OnClickListener {

    private final MainActivity mainAct;

    EditClickListener(MainActivity mainAct) {
        this.mainAct = mainAct;
    }

    /**
     * Any click calls doRecord on the activity; the view is ignored.
     */
    public void onClick(View v) {
        this.mainAct.doRecord();
    }
}
