/*
 * Runnable, posted to the main thread, that only makes the activity's mp3 row visible and carries
 * no size text.
 */
package com.lorlarix.bmm823;

import android.view.View;

class Mp3Reveal implements Runnable {
    final tubeViewActivity activity;

    Mp3Reveal(tubeViewActivity tubeViewActivity) {
        activity = tubeViewActivity;
    }


    @Override
    public void run() {
        this.activity.mp3Row.setVisibility(View.VISIBLE);
    }
}
