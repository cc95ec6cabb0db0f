/*
 * Shows an exit screen with a native ad and share, exit and rate buttons. onCreate locks the
 * screen to portrait and sets up the ad through setupAds. It then reads the "share" and "star"
 * entries of App.appConfig into string fields, which the click listeners pass to shareApp,
 * openPlayStore or openUrl. The exit button ends the process only when no downloads or transcodes
 * are active; otherwise it closes just this task's activities.
 */
package com.lorlarix.bmm823;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.paranlive.sdk.ads.CustomAds;
import com.paranlive.sdk.callback.NativeAdListener;

import org.json.JSONException;
import org.json.JSONObject;

public class exitActivity extends Activity {

    private CustomAds adView;
    private LinearLayout adContainer;
    private String LOG_TAG = "PARAN";
    ImageButton shareButton;
    ImageButton exitButton;
    ImageButton starButton;

    /**
     * The empty-string defaults keep the listeners usable when reading the config fails: share
     * then sends an empty text, and star opens this app's own store page.
     */
    private JSONObject share = new JSONObject();
    private JSONObject star = new JSONObject();
    private String shareType = "", shareUrl = "";
    private String starType = "", starUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch(IllegalStateException ex)
        {
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_exit);
        // Repeats the portrait request after the layout is set, ignoring failure the same way.
        try
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch(IllegalStateException ex)
        {
        }

        setupAds();

        shareButton=findViewById(R.id.share);
        exitButton=findViewById(R.id.exit);
        starButton=findViewById(R.id.star);

        // The first missing key throws and skips every read after it. For example, if share has no
        // "url", shareUrl stays "" and the star values are never read.
        try {
            share = App.appConfig.getJSONObject("share");
            shareType = share.getString("gubun");
            shareUrl = share.getString("url");
            star = App.appConfig.getJSONObject("star");
            starType = star.getString("gubun");
            starUrl = star.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp(shareType, shareUrl);
            }
        });

        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only when both active collections are empty is the task removed and the process
                // killed; otherwise finishAffinity closes this task's activities and leaves the
                // process running.
                if (App.activeDownloads.length() == 0 && App.activeTranscodes.length() == 0)
                {
                    moveTaskToBack(true);
                    finishAndRemoveTask();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                else
                {
                    finishAffinity();
                }
            }
        });

        findViewById(R.id.star).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "store" means starUrl holds a Play package id. Any other value is opened as a
                // web address; without one, this app's store page opens.
                if (starType.equals("store") || starUrl.equals("")) {
                    openPlayStore(starUrl);
                } else {
                    openUrl(starUrl);
                }
            }
        });
    }

    private void setupAds() {
        adContainer = findViewById(R.id.rl_custom_container);
        adView = new CustomAds(this);
        adView.setLayout(adContainer);
        adView.setSize(240, 0);
        adView.setListener(new NativeAdListener() {
            @Override
            public void onReceivedAd() {
                // 광고 수신 성공
                Log.i(LOG_TAG, "Custom 광고 수신 성공");

            }
            @Override
            public void onFailedToReceiveAd(int errorCode) {
                // 광고 수신 실패
                Log.i(LOG_TAG, "Custom 광고 수신 실패");
            }
        });

        // isLoaded is read before this screen's preLoad call below, so showNativeAd runs only for
        // an ad loaded earlier, and only when the config key "appmoaCustomPop" is exactly "Y". If
        // that key is missing, the JSONException is caught and no ad is shown.
        boolean is_loaded = adView.isLoaded();

        try {
            if (App.appConfig.getString("appmoaCustomPop").equals("Y")) {
                Log.i("abc", "종료팝업열기");
                if (is_loaded) {
                    adView.showNativeAd();
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs whether or not an ad was shown or the config read failed.
        adView.preLoad();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override

    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }



    public void openPlayStore(String play_id){
        if(play_id.equals("")){ //play id 가 없으면 현재 패키지명을 보내줌 (저장소 URL)
            play_id = this.getApplicationContext().getPackageName();
        }

        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + play_id));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + play_id)));
        }
    }


    public void openUrl(String url) {
        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); //intent 를 만들어 안드로이드 컴포넌트 간 통신에 사용할 수 있도록 함
        // When this package is installed the intent is pinned to it; otherwise the system picks
        // the handler for the URL.
        if (MainActivity.isPackageInstalled("com.android.chrome")) //크롬 있는지 없는지 확인
        {
            openUrl.setPackage("com.android.chrome");
        }
        startActivity(openUrl);
    }


    /**
     * When gb is "store", field becomes a store link followed by two line breaks, e.g.
     * "com.example.app" gives the details URL ending in "id=com.example.app"; any other gb sends
     * field unchanged. Every exception is swallowed, so a failed share does nothing visible.
     */
    public void shareApp(String gb, String field) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            String shareMessage ="";
            if (gb.equals("store")) {
                shareMessage = "https://play.google.com/store/apps/details?id=" + field + "\n\n";
            } else {
                shareMessage = field;
            }
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(intent, "choose one"));
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike the exit button, back only closes this screen and never ends the process.
        finish();
    }


}
