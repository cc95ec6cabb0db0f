/*
 * Runnable, posted to the main thread, that makes the activity's 1080p mp4 row visible and puts
 * the given size text in its label.
 */
package com.lorlarix.bmm823;

import android.view.View;

class Mp1080Reveal implements Runnable {
    final tubeViewActivity activity;
    final String text;

    Mp1080Reveal(tubeViewActivity tubeViewActivity, String str) {
        activity = tubeViewActivity;
        text = str;
    }


    @Override
    public void run() {
        this.activity.mp1080Row.setVisibility(View.VISIBLE);
        this.activity.mp1080Size.setText(text);
    }
}
