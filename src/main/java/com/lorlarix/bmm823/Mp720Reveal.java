/*
 * Runnable, posted to the main thread, that makes the activity's 720p mp4 row visible and puts the
 * given size text in its label.
 */
package com.lorlarix.bmm823;

import android.view.View;

class Mp720Reveal implements Runnable {
    final tubeViewActivity activity;
    final String text;

    Mp720Reveal(tubeViewActivity tubeViewActivity, String str) {
        activity = tubeViewActivity;
        text = str;
    }


    @Override
    public void run() {
        this.activity.mp720Row.setVisibility(View.VISIBLE);
        this.activity.mp720Size.setText(text);
    }
}
