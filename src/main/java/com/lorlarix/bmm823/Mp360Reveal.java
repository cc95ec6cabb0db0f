/*
 * Runnable, posted to the main thread, that makes the activity's 360p mp4 row visible and puts the
 * given size text in its label.
 */
package com.lorlarix.bmm823;

import android.view.View;

class Mp360Reveal implements Runnable {
    final tubeViewActivity activity;
    final String text;

    Mp360Reveal(tubeViewActivity tubeViewActivity, String str) {
        activity = tubeViewActivity;
        text = str;
    }


    @Override
    public void run() {
        this.activity.mp360Row.setVisibility(View.VISIBLE);
        this.activity.mp360Size.setText(text);
    }
}
