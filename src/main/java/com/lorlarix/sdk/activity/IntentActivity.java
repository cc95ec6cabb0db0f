package com.lorlarix.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import com.lorlarix.sdk.config.AppConfig;
import com.lorlarix.sdk.config.NotiIntentKeys;
import com.lorlarix.sdk.jobs.StartTask;
import com.lorlarix.sdk.utils.Utils;
import com.google.gson.Gson;

/**
 * Activity that handles one notification action chosen by EXTRA_TYPE and then closes. Every close
 * skips the transition animation.
 */
public class IntentActivity extends Activity {
    String notiUrls[];

    /**
     * Any touch closes the activity before the event is dispatched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        finish();
        overridePendingTransition(0, 0);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In intro mode only the notiIntro URI is started. No type is handled and finish is not
        // called here.
        if (AppConfig.notiIntroMode) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("notiIntro://hello")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            // The config must hold a JSON array of exactly five strings, one for each of
            // TYPE_URL_0 to 4. Any other count closes at once.
            String storedUrls = Utils.getConfigString(this, "CONSTANT_NOTI_URLS");
            notiUrls = new Gson().fromJson(storedUrls, String[].class);

            if (notiUrls == null || notiUrls.length != 5) {
                finish();
                overridePendingTransition(0, 0);
                return;
            }
        } catch (Exception e1) {
            // If parsing throws, notiUrls stays null, so any URL type fails below and the activity
            // just closes.
            e1.printStackTrace();
        }
        try {
            // A missing type extra makes type null. The equalsIgnoreCase call then throws, and the
            // activity only closes.
            String type = getIntent().getStringExtra(NotiIntentKeys.EXTRA_TYPE);
            if (type.equalsIgnoreCase(NotiIntentKeys.TYPE_URL_0)) {
                String url = notiUrls[0];
                handleNotiUrl(url);
            } else if (type.equalsIgnoreCase(NotiIntentKeys.TYPE_URL_1)) {
                String url = notiUrls[1];
                handleNotiUrl(url);
            } else if (type.equalsIgnoreCase(NotiIntentKeys.TYPE_URL_2)) {
                String url = notiUrls[2];
                handleNotiUrl(url);
            } else if (type.equalsIgnoreCase(NotiIntentKeys.TYPE_URL_3)) {
                String url = notiUrls[3];
                handleNotiUrl(url);
            } else if (type.equalsIgnoreCase(NotiIntentKeys.TYPE_URL_4)) {
                String url = notiUrls[4];
                handleNotiUrl(url);
            } else if (type.equalsIgnoreCase(NotiIntentKeys.TYPE_NOTIBAR_OFF)) {
                Utils.setConfigInt(IntentActivity.this, "CONSTANT_NOTIBAR_OFF", 1);
                Utils.sendBroadcast(IntentActivity.this, "CONSTANT_NOTIBAR_OFF");
            }
        } catch (Exception e) {
            finish();
            overridePendingTransition(0, 0);
        }
        finish();
        overridePendingTransition(0, 0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs on every destroy, including the quick closes above.
        StartTask.initialize(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        overridePendingTransition(0, 0);
        return super.onTouchEvent(event);
    }

    // "{home}" opens this app, "{pkg}=<package>" opens that package, anything else goes to openResult
    private void handleNotiUrl(String url) {
        try {
            if (url != null && url.equalsIgnoreCase("{home}")) {
                url = getPackageName();
                Utils.openWithPkg(this, url);
            } else if (url != null && url.startsWith("{pkg}=")) {
                // Example: "{pkg}=a.b" becomes "a.b". Every occurrence of the marker is removed,
                // not just the prefix.
                url = url.replace("{pkg}=", "");
                Utils.openWithPkg(this, url);
            } else {
                Utils.openResult(this, url);
            }
        } catch (Exception e) {
        }
    }
}
