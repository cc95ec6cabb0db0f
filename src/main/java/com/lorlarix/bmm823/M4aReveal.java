/*
 * Runnable, posted to the main thread, that makes the activity's m4a row visible and puts the
 * given size text in its label.
 */
package com.lorlarix.bmm823;

import android.view.View;

class M4aReveal implements Runnable {
    final tubeViewActivity activity;
    final String text;

    M4aReveal(tubeViewActivity tubeViewActivity, String str) {
        activity = tubeViewActivity;
        text = str;
    }


    @Override
    public void run() {
        this.activity.m4aRow.setVisibility(View.VISIBLE);
        this.activity.m4aSize.setText(text);
    }
}
