/*
 * Runnable, posted to the main thread, that makes the activity's webm row visible and puts the
 * given size text in its label.
 */
package com.lorlarix.bmm823;

import android.view.View;

class WebmReveal implements Runnable {
    final tubeViewActivity activity;
    final String text;

    WebmReveal(tubeViewActivity tubeViewActivity, String str) {
        activity = tubeViewActivity;
        text = str;
    }


    @Override
    public void run() {
        this.activity.webmRow.setVisibility(View.VISIBLE);
        this.activity.webmSize.setText(text);
    }
}
