package com.lorlarix.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes itself inside onCreate, so starting it never shows anything.
 */
public class TaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
