/*
 * Runs the main tabbed screen and applies a server-driven app configuration to the shared App
 * state. In onCreate a Jsoup request may run on an IO thread, storing its raw body in
 * responseBody, and applyAppConfig then parses that body on the main thread. onCreate also builds
 * a ViewPager2 from App.menuArray, and the tab listeners switch the header views and tab styling.
 * Static fields (instance, appContext, tabLayout, interstitialAds) let other classes call the
 * static helpers, so onCreate must run before any of them. onStart starts a 500 ms polling timer
 * that onDestroy disposes, and App.initialized decides whether the next onCreate fetches the
 * configuration again.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.lorlarix.sdk.jobs.StartTask;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.paranlive.sdk.ads.MultiInterstitialAds;
import com.paranlive.sdk.callback.MultiInterstitialAdListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import app.ui.ChartPagerAdapter;

import app.fragment.CacheRefresher;

/**
 * Ties the screen's lifecycle to shared App flags and offers static helpers that depend on fields
 * set in onCreate.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static String packageName;
    public static String versionName;
    public static JSONObject emptyJson = new JSONObject();
    /**
     * Raw body of the last configuration request; fetchAppConfig writes it on an IO thread and
     * applyAppConfig reads it on the main thread. The value "[]" marks a failed request and sends
     * applyAppConfig to the saved copy.
     */
    public static String responseBody = "";
    /**
     * Static so that only one polling subscription exists across activity instances;
     * startDelayedTask replaces it and onDestroy disposes it.
     */
    private static Disposable timerDisposable;
    public static ImageButton gotopButton;
    /**
     * Most recently created activity; exitIfLauncherTop acts on this reference.
     */
    public static MainActivity instance;
    public static Context appContext;
    private static TabLayout tabLayout;
    /**
     * Created in initInterstitialAds during onCreate; showInterstitialAd dereferences it, so
     * calling that method earlier fails.
     */
    private static MultiInterstitialAds interstitialAds;
    private String fontColor = "";
    /**
     * Handle for the one-shot configuration fetch; applyAppConfig disposes it and sets it to null
     * once the result has been applied.
     */
    public Disposable configSubscription;
    public LinearLayout chartTopLayout;
    public static ImageButton searchButton;
    public static RelativeLayout searchIconWrap;
    public static RelativeLayout fileMenuLayout;
    public LinearLayout settingButton;
    HtmlTextView topTitleView;
    public ImageView backgroundImage;
    private ViewPager2 viewPager;
    private  ChartPagerAdapter pagerAdapter;

    private RelativeLayout adLayout;
    ConnectivityManager connectivityManager;
    Handler handler = new Handler();
    private String tag = "PARAN";
    private Handler mainHandler = new Handler(Looper.getMainLooper()); // UI 스레드 핸들러
    /**
     * Hides the ad container; any exception, such as adLayout not yet being bound, is only logged.
     */
    private Runnable hideAdRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                adLayout.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                Log.w("ad show", "에러", e);
            }
        }
    };
    /**
     * Records that the notification bar was switched off and when. onCreate later compares that
     * timestamp with App.appMoabarRebootDays to decide whether to switch the bar back on.
     */
    private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action makes equals throw here; the catch prints the stack trace and
                // nothing is recorded.
                if(intent.getAction().equals("CONSTANT_NOTIBAR_OFF")) {
                    long receivetimestamp = System.currentTimeMillis();
                    Log.i("Abc","noti off");
                    App.setAppMoabarSet(false);
                    App.setRebootDate(receivetimestamp);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registers noticeReceiver for the single custom action; it is called near the end of
     * onCreate, and a registration failure is only printed.
     */
    private void registerNoticeReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("CONSTANT_NOTIBAR_OFF");
            registerReceiver(noticeReceiver,intentFilter);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the preloaded interstitial according to the "appmoaMultiInterstitialAds" block of
     * App.appConfig. If that block is missing, ad stays an empty object, so getString("used")
     * throws and the catch means nothing is shown. Option "N" shows the ad every time it is
     * loaded. Any other option shows it only while App.interstitialShowCount is 0. For example,
     * with option "Y", the first call with a loaded ad shows it and sets the count to 1, and later
     * calls skip it. The count rises only when an ad was actually shown.
     */
    public static void showInterstitialAd() {
        JSONObject ad = new JSONObject();
        String option;
        try
        {
            ad = App.appConfig.getJSONObject("appmoaMultiInterstitialAds");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            if(ad.getString("used").equals("Y"))
            {
                option = ad.getString("option");
                if(option.equals("N"))
                {
                    if (interstitialAds.isLoaded())
                    {
                        interstitialAds.showAds();
                    }
                }
                else
                {
                    if(App.interstitialShowCount == 0)
                    {
                        if (interstitialAds.isLoaded())
                        {
                            interstitialAds.showAds();
                            App.interstitialShowCount++;
                        }
                    }
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

         public void onAvailable (Network network)
         {
             super.onAvailable(network);
             NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
             int flag = 0;
             if(ni != null) {
                 try
                 {
                     if(ni.isAvailable())
                     {
                     }
                     if(ni.isConnected())
                     {
                     }
                     NetworkInfo.DetailedState netInfoDetail = ni.getDetailedState();
                     if(String.valueOf(netInfoDetail).equals("CONNECTED"))
                     {
                         flag = 1;
                     }
                 }
                 catch(Exception e)
                 {
                 }
             }
             else
             {
             }
         }

         public void onLost (Network network)
         {
             super.onLost(network);
             NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
             int flag = 0;
             if(ni != null) {
                 try
                 {
                     if(ni.isAvailable())
                     {
                     }
                     if(ni.isConnected())
                     {
                     }
                     NetworkInfo.DetailedState netInfoDetail = ni.getDetailedState();
                     if(String.valueOf(netInfoDetail).equals("CONNECTED"))
                     {
                         flag = 1;
                     }
                 }
                 catch(Exception e)
                 {
                 }
             }
             else
             {
             }
         }
    };

    /**
     * Disposing first keeps repeated onStart calls from stacking timers. Observable.interval emits
     * on RxJava's computation scheduler, and the first tick comes after 500 ms. observeOn moves
     * each tick to the main thread, so App.checkFileChanges runs on the UI thread twice a second
     * until onDestroy disposes the subscription.
     */
    public static void startDelayedTask() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        timerDisposable = Observable.interval(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> App.checkFileChanges());
    }

    /**
     * Creates the interstitial object bound to this activity and attaches a listener that only
     * logs close, failure and receipt. It then enables the countdown close button and calls
     * preLoad, so isLoaded can become true by the time showInterstitialAd runs.
     */
    private void initInterstitialAds()
    {
        interstitialAds = new MultiInterstitialAds(this);
    	
        interstitialAds.setListener(new MultiInterstitialAdListener() { // 전면광고 관련 이벤트를 처리합니다.
            public void onClose() { // 전면광고를 닫았다.
            	Log.i("P_SDK", "전면광고 Close");
            }

            public void onFailedToReceiveAd(int errorcode) {    // 전면광고를 가져오지 못하였다.
                Log.i("P_SDK", "전면광고 수신 실패:" + errorcode);
            }

            public void onReceivedAd() {  // 전면광고를 가져왔다.
                Log.i("P_SDK", "전면광고 수신 완료");
            }
        });
    	
    	interstitialAds.setShowCloseWithCountDown(true);	
       
        interstitialAds.preLoad();
    }

    /**
     * Ends the whole app when MediaUtils reports "activities.LauncherActivity" as the top
     * activity. It moves the task back, finishes it and removes it from recents, then kills the
     * process, so no code after the call runs. instance must already be set by onCreate.
     */
    public static void exitIfLauncherTop(){
        if(MediaUtils.getTopActivityName().equals("activities.LauncherActivity")) {
            instance.moveTaskToBack(true);
            instance.finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * StartTask is initialized with the application context before the on/off state is applied;
     * appContext comes from onCreate, so calling this earlier passes null.
     */
    public static void applyNotibarSetting(boolean on) {
        StartTask.initialize(appContext);
        StartTask.setNotibarOn(appContext,on);
    }

    /**
     * Walks TabLayout's internal view tree: child 0 is the row of tab views, and each tab view's
     * TextView children get the shared font. The selected tab gets accentColor1 if it is the first
     * tab and accentColor2 otherwise, with its first character bold and recoloured through spans.
     * Unselected tabs get translucent white in ARGB form. Tab texts must be at least one character
     * long, because the spans cover index 0 to 1.
     */
    private static void styleTabTexts()
    {
        ViewGroup vgTabRow = (ViewGroup)tabLayout.getChildAt(0);
        int tabCount = vgTabRow.getChildCount();
        for (int j = 0; j < tabCount; j++)
        {
            ViewGroup vgTab = (ViewGroup)vgTabRow.getChildAt(j);
            int childCount = vgTab.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView)
                {
                    TextView tv = (TextView)tabViewChild;
                    tv.setTypeface(App.fontNexa);
                    if(j == tabLayout.getSelectedTabPosition())
                    {
                        if(j == 0)
                        {
                            tv.setTextColor(Color.parseColor(App.accentColor1));
                            SpannableString ss2=  new SpannableString(tv.getText());
                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);     // set bold
                            ss2.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tv.setText(ss2);
                        }
                        else
                        {
                            tv.setTextColor(Color.parseColor(App.accentColor2));
                            SpannableString ss2=  new SpannableString(tv.getText());
                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);     // set bold
                            ss2.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor2)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tv.setText(ss2);
                        }
                    }
                    else
                    {
                        tv.setTextColor(Color.parseColor("#d9ffffff"));
                    }
                }
            }
        }
    }

    /**
     * Re-applies the tab text styles; the theme argument is not used.
     */
    public static void refreshTabStyles(int theme) {
        styleTabTexts();
    }

    /**
     * Parses an ISO-style UTC timestamp with milliseconds and a literal Z, such as the pattern
     * shown, into epoch milliseconds. An input without the .SSS part throws ParseException. A new
     * SimpleDateFormat is built on every call because that class keeps mutable parse state and is
     * not safe to share across threads.
     */
    public static long parseUtcTimestamp(String stamp) throws java.text.ParseException
    {
        String UTC_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        DateFormat utcFormat = new SimpleDateFormat(UTC_TIME_FORMAT);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = utcFormat.parse(stamp);
        return date.getTime();
    }

    /**
     * Only whether the lookup throws matters: NameNotFoundException means the package is absent,
     * and any successful lookup counts as installed. appContext must be set by onCreate first.
     */
    public static boolean isPackageInstalled(String name)
    {
        PackageManager pm = appContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Runs on an IO thread through Observable.fromCallable in onCreate. The URL carries the
     * package name and versionName set earlier in onCreate. A 10-second timeout applies, and
     * ignoreContentType lets Jsoup accept a JSON body. The data travels through responseBody, not
     * through the return value, which is always false.
     */
    private static Boolean fetchAppConfig() {
        String url = App.configServer() + "/admin/api/getAppSet.php?packagename=" + packageName + "&version=" + versionName;
        try {
            // Any failure, including a timeout, stores "[]" below, which applyAppConfig reads as
            // an empty array and answers with the saved configuration.
            responseBody = Jsoup.connect(url).userAgent("Mozilla").timeout(10000).ignoreContentType(true).execute().body();
        } catch (Exception ex) {
            responseBody = "[]";
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Hooked into doOnNext of the configuration chain; it only logs.
     */
    private static void logNext(Boolean s) {
        Log.d("onNext() ", "onNext");
    }

    private static void logComplete() {
        Log.d("onComplete()", "onComplete");
    }

    /**
     * Hooked into doOnError; it only logs the message.
     */
    private static void logError(Throwable e) {
        Log.e("abc", "에러 getappconfig =>" + e.getMessage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1222, a cancelled result shows a toast asking for the permission;
        // RESULT_OK and all other codes do nothing here.
        if(requestCode == 1222)
        {
            if (resultCode == RESULT_OK) {

            }
            else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "권한을 허용하셔야 이용이가능합니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void noOp() {
        // do nothing
    }

    /**
     * Runs on the main thread with the fetch result; the Boolean argument is ignored and
     * responseBody is parsed instead. An empty array loads the previously saved "appconfig" string
     * from the "setdata" preferences. Otherwise the "setjson" string of the first element is
     * parsed as the new configuration. Both branches then feed App.setAppConfig, the
     * notification-bar flags, the popup and downloadPop counters and finally the promo popup
     * check.
     */
    private void applyAppConfig(Boolean s) {
        try {
            JSONArray result = new JSONArray(responseBody);
            JSONObject menuFiltered;
            if (result.length() == 0) {
                SharedPreferences prefs = App.instance.getSharedPreferences("setdata", Context.MODE_PRIVATE);
                responseBody = prefs.getString("appconfig", null);
                App.appConfig = new JSONObject(responseBody);
            } else {
                menuFiltered = new JSONObject(result.getJSONObject(0).getString("setjson"));
                App.appConfig = menuFiltered;
            }

            App.setAppConfig(App.appConfig);
            // A null appMoabarSetValue means no choice has been stored, so it is seeded from the
            // server's "appmoaBar" value; an existing choice is kept.
            if(App.appMoabarSetValue == null)
            {
                if(App.appConfig.getString("appmoaBar").equals("Y"))
                {
                    App.setAppMoabarSet(true);
                }
                else
                {
                    App.setAppMoabarSet(false);
                }
            }
            // Unlike the user value above, appMoabarSetFlag always mirrors the server on every
            // apply.
            if(App.appConfig.getString("appmoaBar").equals("Y"))
            {
                App.appMoabarSetFlag = true;
            }
            else
            {
                App.appMoabarSetFlag = false;
            }

            // Counters are reset from the new popup only when there is no stored id or when id,
            // openCount or closeCount differs from the stored copy. Otherwise only the config is
            // stored and the running counts are kept. Example: stored and new ids match, openCount
            // is "3" in both, closeCount is "2" stored and "5" new, so the counts are reset to 3
            // and 5. pId receives closeCount, not the id.
            String pId = "";
            String pCnt = "";
            JSONObject popup = App.appConfig.getJSONObject("popup");
            try
            {
                if (App.popupConfig.isNull("id")) {
                    App.setPopupConfig(popup.toString());
                    // Integer.parseInt throws NumberFormatException on a non-numeric count, which
                    // sends control to the catch below.
                    pCnt = popup.getString("openCount");
                    pId = popup.getString("closeCount");
                    App.setOpenCloseCounts(Integer.parseInt(pCnt), Integer.parseInt(pId));
                } else {
                    if (!App.popupConfig.getString("id").equals(popup.getString("id"))) {
                        App.setPopupConfig(popup.toString());
                        pCnt = popup.getString("openCount");
                        pId = popup.getString("closeCount");
                        App.setOpenCloseCounts(Integer.parseInt(pCnt), Integer.parseInt(pId));
                    } else {
                        if (!App.popupConfig.getString("openCount").equals(popup.getString("openCount"))) {
                            App.setPopupConfig(popup.toString());
                            pCnt = popup.getString("openCount");
                            pId = popup.getString("closeCount");
                            App.setOpenCloseCounts(Integer.parseInt(pCnt), Integer.parseInt(pId));
                        } else {
                            if (!App.popupConfig.getString("closeCount").equals(popup.getString("closeCount"))) {
                                App.setPopupConfig(popup.toString());
                                pCnt = popup.getString("openCount");
                                pId = popup.getString("closeCount");
                                App.setOpenCloseCounts(Integer.parseInt(pCnt), Integer.parseInt(pId));
                            } else {
                                App.setPopupConfig(popup.toString());
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Reached when the comparison above throws, for example on a missing key. It
                // stores the new popup first and then reruns the same comparison against
                // App.popupConfig. An exception thrown here goes to the outer catch, which skips
                // the promo check and leaves configSubscription undisposed.
                App.setPopupConfig(popup.toString());
                if (App.popupConfig.isNull("id")) {
                    App.setPopupConfig(popup.toString());
                    pCnt = popup.getString("openCount");
                    pId = popup.getString("closeCount");
                    App.setOpenCloseCounts(Integer.parseInt(pCnt), Integer.parseInt(pId));
                } else {
                    if (!App.popupConfig.getString("id").equals(popup.getString("id"))) {
                        App.setPopupConfig(popup.toString());
                        pCnt = popup.getString("openCount");
                        pId = popup.getString("closeCount");
                        App.setOpenCloseCounts(Integer.parseInt(pCnt), Integer.parseInt(pId));
                    } else {
                        if (!App.popupConfig.getString("openCount").equals(popup.getString("openCount"))) {
                            App.setPopupConfig(popup.toString());
                            pCnt = popup.getString("openCount");
                            pId = popup.getString("closeCount");
                            App.setOpenCloseCounts(Integer.parseInt(pCnt), Integer.parseInt(pId));
                        } else {
                            if (!App.popupConfig.getString("closeCount").equals(popup.getString("closeCount"))) {
                                App.setPopupConfig(popup.toString());
                                pCnt = popup.getString("openCount");
                                pId = popup.getString("closeCount");
                                App.setOpenCloseCounts(Integer.parseInt(pCnt), Integer.parseInt(pId));
                            } else {
                                App.setPopupConfig(popup.toString());
                            }
                        }
                    }
                }
            }

            // downloadPop
            String dopencount = "";
            // downloadPop follows the same reset rule as popup, but its keys are lowercase
            // "opencount" and "closecount", and its counters go to setDownloadPopCounts.
            String dclosecount = "";
            JSONObject downloadPop = App.appConfig.getJSONObject("downloadPop");
            try
            {
                if (App.downloadPopConfig.isNull("id")) {
                    App.setDownloadPopConfig(downloadPop.toString());
                    dopencount = downloadPop.getString("opencount");
                    dclosecount = downloadPop.getString("closecount");
                    App.setDownloadPopCounts(Integer.parseInt(dopencount), Integer.parseInt(dclosecount));
                } else {
                    if (!App.downloadPopConfig.getString("id").equals(downloadPop.getString("id"))) {
                        App.setDownloadPopConfig(downloadPop.toString());
                        dopencount = downloadPop.getString("opencount");
                        dclosecount = downloadPop.getString("closecount");
                        App.setDownloadPopCounts(Integer.parseInt(dopencount), Integer.parseInt(dclosecount));
                    } else {
                        if (!App.downloadPopConfig.getString("opencount").equals(downloadPop.getString("opencount"))) {
                            App.setDownloadPopConfig(downloadPop.toString());
                            dopencount = downloadPop.getString("opencount");
                            dclosecount = downloadPop.getString("closecount");
                            App.setDownloadPopCounts(Integer.parseInt(dopencount), Integer.parseInt(dclosecount));
                        } else {
                            if (!App.downloadPopConfig.getString("closecount").equals(downloadPop.getString("closecount"))) {
                                App.setDownloadPopConfig(downloadPop.toString());
                                dopencount = downloadPop.getString("opencount");
                                dclosecount = downloadPop.getString("closecount");
                                App.setDownloadPopCounts(Integer.parseInt(dopencount), Integer.parseInt(dclosecount));
                            } else {
                                App.setDownloadPopConfig(downloadPop.toString());
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                App.setDownloadPopConfig(downloadPop.toString());
                if (App.downloadPopConfig.isNull("id")) {
                    App.setDownloadPopConfig(downloadPop.toString());
                    dopencount = downloadPop.getString("opencount");
                    dclosecount = downloadPop.getString("closecount");
                    App.setDownloadPopCounts(Integer.parseInt(dopencount), Integer.parseInt(dclosecount));
                } else {
                    if (!App.downloadPopConfig.getString("id").equals(downloadPop.getString("id"))) {
                        App.setDownloadPopConfig(downloadPop.toString());
                        dopencount = downloadPop.getString("opencount");
                        dclosecount = downloadPop.getString("closecount");
                        App.setDownloadPopCounts(Integer.parseInt(dopencount), Integer.parseInt(dclosecount));
                    } else {
                        if (!App.downloadPopConfig.getString("opencount").equals(downloadPop.getString("opencount"))) {
                            App.setDownloadPopConfig(downloadPop.toString());
                            dopencount = downloadPop.getString("opencount");
                            dclosecount = downloadPop.getString("closecount");
                            App.setDownloadPopCounts(Integer.parseInt(dopencount), Integer.parseInt(dclosecount));
                        } else {
                            if (!App.downloadPopConfig.getString("closecount").equals(downloadPop.getString("closecount"))) {
                                App.setDownloadPopConfig(downloadPop.toString());
                                dopencount = downloadPop.getString("opencount");
                                dclosecount = downloadPop.getString("closecount");
                                App.setDownloadPopCounts(Integer.parseInt(dopencount), Integer.parseInt(dclosecount));
                            } else {
                                App.setDownloadPopConfig(downloadPop.toString());
                            }
                        }
                    }
                }
            }

            // Called only after both configs are stored, so the promo check reads the fresh
            // popupConfig and counters.
            showPromoWebview();

            // The single-emission fetch is finished here; nulling the field lets onCreate's null
            // check skip a second dispose.
            configSubscription.dispose();
            configSubscription = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On API 24 and 25 (N and N_MR1) the tab styles and background are reapplied on every resume,
     * without restarting. On other versions this happens only when App.themeChanged or
     * App.styleChanged is set. In that case the flags are cleared, and the activity is finished
     * and restarted with zero-duration transitions.
     */
    public void reloadIfNeeded()
    {
        try {
            int sdkVersion = Build.VERSION.SDK_INT;

            if(sdkVersion == Build.VERSION_CODES.N || sdkVersion == Build.VERSION_CODES.N_MR1) // check for 24 and 25
            {
                refreshTabStyles(App.theme);
                MediaUtils.setBackground(appContext, App.theme, backgroundImage);
            }
            else
            {
                if(App.themeChanged == true || App.styleChanged == true)
                {

                    refreshTabStyles(App.theme);
                    MediaUtils.setBackground(appContext, App.theme, backgroundImage);

                    // Clearing the flags before restarting keeps the new instance's onResume from
                    // restarting again in a loop.
                    App.themeChanged = false;
                    App.styleChanged = false;
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                    // Setting this false makes the recreated activity's onCreate skip the network
                    // fetch and go straight to the promo check.
                    App.initialized = false;
                }
            }
        } catch(Exception ignored) { }
    }

    /**
     * Back opens exitActivity instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, exitActivity.class);
        startActivity(intent);
    }

    /**
     * One listener serves the settings, go-to-top and search views, dispatched by view id;
     * go-to-top delegates the scroll to CacheRefresher.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.button_setting:
                intent = new Intent(v.getContext(), SettingActivity.class);
                v.getContext().startActivity(intent);
                break;
            case R.id.gotop:
                CacheRefresher.scrollToTop();
                break;
            case R.id.searchicon:
                intent = new Intent(v.getContext(), SearchActivity.class);
                v.getContext().startActivity(intent);
                break;
        }
    }


    /**
     * Publishes the static fields first, because every static helper and later step reads them.
     * Then it starts the configuration fetch or the promo check, builds the date header, tabs and
     * pager, and applies the notification-bar state. It also registers the receiver and jumps to
     * any pending page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        instance = this;
        appContext = getApplicationContext();
        packageName = getApplicationContext().getPackageName();

        PackageInfo packageInfo = null;
        try {
            packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = packageInfo.versionName;
        App.launchFlag = false;
        App.callerName = "MainActivity";

        setContentView(R.layout.activity_main);

        // Disposes any earlier fetch before a new subscription can replace it.
        if (configSubscription != null) {
            configSubscription.dispose();
        }

        // The fetch runs only when App.initialized is true, which the shown code sets in
        // onDestroy. When it is false, as after a reloadIfNeeded restart, the popup check runs
        // against the configuration already held in App.
        if(App.initialized == true)
        {
            // The fetch runs on the IO scheduler and applyAppConfig runs on the main thread; the
            // result arrives after onCreate has returned.
            configSubscription = Observable.fromCallable(() -> fetchAppConfig())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(s -> logNext(s))
                    .doOnComplete(() -> logComplete())
                    .doOnError(e -> logError(e))
                    .subscribe(s -> applyAppConfig(s));
        }
        else
        {
            showPromoWebview();
        }

		// Must come before the pager adapter and the tab mediator, which both read App.menuArray.
		App.loadMenuData();

        Date date = Calendar.getInstance().getTime();
        // The weekday is always English while the numeric parts follow the default locale, giving
        // a header shaped like "yyyy. MM. dd. Monday" with the day number bold.
        DateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        DateFormat dateOnly = new SimpleDateFormat("dd", Locale.getDefault());
        DateFormat monthOnly = new SimpleDateFormat("MM", Locale.getDefault());
        DateFormat yearOnly = new SimpleDateFormat("yyyy", Locale.getDefault());

        String day = dayFormat.format(date);
        String yearStr = yearOnly.format(date);
        String monthStr = monthOnly.format(date);
        String dateStr = dateOnly.format(date);

        String title = yearStr + ". " + monthStr + ". " + "<font color='" + fontColor + "'><b>" + dateStr + "</b>. " + day + "</font>";
        HtmlTextView todayView = findViewById(R.id.today);
        todayView.setTypeface(App.fontNexa);
        todayView.setHtml(title, new HtmlResImageGetter(todayView));

        topTitleView = findViewById(R.id.toptitle);
        String htmlstring = "<font color='" + fontColor + "'><b>받은목록</b></font>";
        topTitleView.setHtml(htmlstring, new HtmlResImageGetter(topTitleView));

        chartTopLayout = findViewById(R.id.chartTop);
        searchIconWrap = findViewById(R.id.searchiconWrap);
        searchButton = findViewById(R.id.searchicon);
        searchButton.setOnClickListener(this);
        fileMenuLayout = findViewById(R.id.filemenu);
        gotopButton = findViewById(R.id.gotop);
        gotopButton.setOnClickListener(this);
        settingButton = findViewById(R.id.button_setting);
        settingButton.setOnClickListener(this);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager2);
        // One page per menuArray entry; the same array later supplies each tab's title by
        // position.
        pagerAdapter = new ChartPagerAdapter(this, App.menuArray);
        backgroundImage = findViewById(R.id.bg);

        MediaUtils.setBackground(instance, App.theme, backgroundImage);

        viewPager.setAdapter(pagerAdapter);

        // Unselected tab text is translucent white and selected text is accentColor1.
        tabLayout.setTabTextColors(
                Color.parseColor("#d9ffffff"),
                Color.parseColor(App.accentColor1)
        );

        // Each tab's text is the "name" of its menu entry, with the first character bolded. The
        // first tab also hides the header, file menu and search views. attach() needs the adapter
        // that was set on viewPager above; without it TabLayoutMediator throws.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy()
        {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                try {
                    String name = App.menuArray.getJSONObject(position).getString("name");
                    SpannableString ss2 = new SpannableString(name);

                    if (position == 0) {
                        chartTopLayout.setVisibility(View.GONE);
                        fileMenuLayout.setVisibility(View.GONE);
                        searchIconWrap.setVisibility(View.GONE);
                        ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss2.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        chartTopLayout.setVisibility(View.VISIBLE);
                        ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    tab.setText(ss2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        ).attach();

        // Selection drives which header views show and how the tab looks. The handler assumes
        // child 1 of each internal tab view is its TextView.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                final int position = tab.getPosition();
                ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
                ViewGroup vgTab = (ViewGroup)vg.getChildAt(position);
                View uvView = vgTab.getChildAt(1);
                String filemenuColor = "";
                // Uses accentColor2 only when App.theme is 8 and a tab other than the first is
                // selected; every other case uses accentColor1.
                if(App.theme == 8 && !(position == 0))
                {
                    filemenuColor = App.accentColor2;
                }
                else
                {
                    filemenuColor = App.accentColor1;
                }
                // The header is either collapsed to a zero top margin and zero height, or shown
                // with a 10 dp top margin and 52 dp height, converted to pixels.
                int marginTop1 = MediaUtils.dpToPxRounded(appContext, 10);// dp
                int marginTop2 = MediaUtils.dpToPxRounded(appContext, 52);
                LinearLayout.LayoutParams plainlp = (LinearLayout.LayoutParams) chartTopLayout.getLayoutParams();
                try
                {
                    // With "update" equal to "N": tab 0 collapses the header, tab 1 shows it with
                    // search, tab 2 shows it with the file menu and a different title, and later
                    // tabs collapse it. Otherwise tab 0 collapses it and tab 1 shows it with the
                    // file menu, while later tabs leave the header as it was. A missing "update"
                    // key throws and is swallowed, so the layout stays unchanged.
                    if(App.appConfig.getString("update").equals("N"))
                    {
                        if (position == 0) {
                            chartTopLayout.setVisibility(View.GONE);
                            searchIconWrap.setVisibility(View.GONE);
                            fileMenuLayout.setVisibility(View.GONE);
                            String htmlstring = "<font color='" + filemenuColor + "'><b>받은목록</b></font>";
                            topTitleView.setHtml(htmlstring, new HtmlResImageGetter(topTitleView));
                            plainlp.topMargin = 0;
                            plainlp.height = 0;
                            chartTopLayout.setLayoutParams(plainlp);
                        }
                        else if(position == 1)
                        {
                            chartTopLayout.setVisibility(View.VISIBLE);
                            searchIconWrap.setVisibility(View.VISIBLE);
                            fileMenuLayout.setVisibility(View.GONE);
                            String htmlstring = "<font color='" + filemenuColor + "'><b>받은목록</b></font>";
                            topTitleView.setHtml(htmlstring, new HtmlResImageGetter(topTitleView));
                            plainlp.topMargin = marginTop1;
                            plainlp.height = marginTop2;
                            chartTopLayout.setLayoutParams(plainlp);
                        }
                        else if(position == 2)
                        {
                            chartTopLayout.setVisibility(View.VISIBLE);
                            searchIconWrap.setVisibility(View.GONE);
                            fileMenuLayout.setVisibility(View.VISIBLE);
                            String htmlstring = "<font color='" + filemenuColor + "'><b>받은파일</b></font>";
                            topTitleView.setHtml(htmlstring, new HtmlResImageGetter(topTitleView));
                            plainlp.topMargin = marginTop1;
                            plainlp.height = marginTop2;
                            chartTopLayout.setLayoutParams(plainlp);
                        }
                        else
                        {
                            chartTopLayout.setVisibility(View.GONE);
                            searchIconWrap.setVisibility(View.GONE);
                            fileMenuLayout.setVisibility(View.GONE);
                            String htmlstring = "<font color='" + filemenuColor + "'><b>받은목록</b></font>";
                            topTitleView.setHtml(htmlstring, new HtmlResImageGetter(topTitleView));
                            plainlp.topMargin = 0;
                            plainlp.height = 0;
                            chartTopLayout.setLayoutParams(plainlp);
                        }
                    }
                    else
                    {
                        if(position == 0)
                        {
                            chartTopLayout.setVisibility(View.GONE);
                            searchIconWrap.setVisibility(View.GONE);
                            fileMenuLayout.setVisibility(View.GONE);
                            String htmlstring = "<font color='" + filemenuColor + "'><b>받은목록</b></font>";
                            topTitleView.setHtml(htmlstring, new HtmlResImageGetter(topTitleView));
                            plainlp.topMargin = 0;
                            plainlp.height = 0;
                            chartTopLayout.setLayoutParams(plainlp);
                        }
                        else if(position == 1)
                        {
                            chartTopLayout.setVisibility(View.VISIBLE);
                            searchIconWrap.setVisibility(View.GONE);
                            fileMenuLayout.setVisibility(View.VISIBLE);
                            String htmlstring = "<font color='" + filemenuColor + "'><b>내폰파일</b></font>";
                            topTitleView.setHtml(htmlstring, new HtmlResImageGetter(topTitleView));
                            plainlp.topMargin = marginTop1;
                            plainlp.height = marginTop2;
                            chartTopLayout.setLayoutParams(plainlp);
                        }
                    }
                }
                catch(Exception e)
                {

                }
                try
                {
                    ((TextView) uvView).setTextColor(Color.parseColor(filemenuColor));
                    // Bold covers only the first character, but the colour spans the whole name,
                    // unlike the one-character colour used elsewhere.
                    int nameLen = App.menuArray.getJSONObject(position).getString("name").length();
                    final SpannableString ss2 = new SpannableString(App.menuArray.getJSONObject(position).getString("name"));
                    ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss2.setSpan(new ForegroundColorSpan(Color.parseColor(filemenuColor)), 0, nameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tab.setText(ss2);
                }
                catch(JSONException e){ e.printStackTrace(); }
            }

            // Resets the tab being left to translucent white, with a white bold first character.
            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                final int position = tab.getPosition();
                ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
                ViewGroup vgTab = (ViewGroup)vg.getChildAt(position);
                TextView uvView = (TextView)vgTab.getChildAt(1);
                uvView.setTextColor(Color.parseColor("#d9ffffff"));
                try
                {
                    final SpannableString ss2 = new SpannableString(App.menuArray.getJSONObject(position).getString("name"));
                    ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tab.setText(ss2);
                }
                catch(JSONException e){ e.printStackTrace(); }
            }
        }
        );

        // Records the current page in App.selectedPage so it can be read outside this activity.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                App.selectedPage = position;
            }
        }
        );

        // Passes the launch intent through the same onNewIntent path used for later intents.
        onNewIntent(getIntent());
        initInterstitialAds();
        StartTask.initialize(this);
        try
        {
            // These flags reflect the configuration already held in App, because the fetch started
            // above completes later. If the server allows the bar and the user left it on, it is
            // enabled. If the user turned it off and appMoabarRebootDays is positive, the bar is
            // re-enabled once enough whole days have passed since rebootDate. Example: with 3
            // reboot days and rebootDate 4 days ago, the difference is 345,600,000 ms, toDays
            // gives 4, and 4 ≥ 3 turns it on.
            if(App.appMoabarSetFlag == true)
            {
                if(App.appMoabarSetValue == true)
                {
                    applyNotibarSetting(true);
                }
                else
                {
                    applyNotibarSetting(false);

                    if(App.appMoabarRebootDays > 0)
                    {
                        try {
                            long difference = System.currentTimeMillis() - App.rebootDate;
                            long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);
                            long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
                            long hours = TimeUnit.MILLISECONDS.toHours(difference);
                            long days = TimeUnit.MILLISECONDS.toDays(difference);

                            if(days >= App.appMoabarRebootDays)
                            {
                                App.setAppMoabarSet(true);
                                applyNotibarSetting(true);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                applyNotibarSetting(false);
            }
        }
        catch(Exception e)
        {
            Log.d("Abc",e.getMessage());
        }

        // Registered after the notification-bar state is applied, so a switch-off broadcast is
        // recorded against the state just set.
        registerNoticeReceiver();

        // Starts with the header hidden; tab selection shows it later.
        chartTopLayout.setVisibility(View.GONE);

        // -1 means no pending page; the index is consumed once and then cleared.
        if(App.pendingPageIndex > -1)
        {
            viewPager.setCurrentItem(App.pendingPageIndex);
            App.pendingPageIndex = -1;
        }

        App.initialized = false;
    }


    /**
     * Sets App.initialized so the next onCreate fetches the configuration again. It disposes the
     * shared timer that onStart created.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        App.mainDestroyed = true;
        App.initialized = true;
        timerDisposable.dispose();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Only the first permission and its result are checked; any other first permission shows the
     * toast as if denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request answers with empty arrays.
        if(grantResults.length < 1) return;
        if(permissions[0].equals("android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)	// 1.권한을 부여받았다면..
            {

            }
            else	// [거부] 권한을 부여받지 못했다면..
            {
                Toast.makeText(this, "권한을 허용하셔야 이용이가능합니다.", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(this, "권한을 허용하셔야 이용이가능합니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restores this screen's caller name and lets reloadIfNeeded reapply or restart for theme and
     * style changes.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        App.callerName = "MainActivity";
        try
        {
            reloadIfNeeded();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Restarts the download watcher and the polling timer every time the screen becomes visible;
     * startDelayedTask drops any previous timer.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        App.initialized = false;
        App.downloadObserver.startWatching();
        startDelayedTask();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Decides at most once per process whether to open the promo popup; App.promoChecked is set
     * before any reads, so a failed read is not retried. The popup needs "used" equal to "Y". When
     * "rangeused" is "Y", the current time must also lie strictly between startdate and enddate.
     * Both App.openCount and App.closeCount must be positive. Example: counts of 2 and 1 open the
     * popup and store 1 and 1.
     */
    public void showPromoWebview()
    {
        if(App.promoChecked == true) return;

        App.promoChecked = true;

        JSONObject popupConf = new JSONObject();
        String used = "N";
        String rangeUsed = "N";
        String html = "";
        long startDate = 0;
        long endDate = 0;
        // Converting milliseconds to milliseconds returns the same value, so nDate is the current
        // epoch time.
        long nDate = TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis());
        try {
            final JSONObject obj = App.popupConfig;
            // Reading "id" first means a config without an id throws before "used" is read,
            // leaving used as "N" and suppressing the popup.
            String pkid = obj.getString("id");
            used = obj.getString("used");
            rangeUsed = obj.getString("rangeused");
            startDate = parseUtcTimestamp(obj.getString("startdate"));
            endDate = parseUtcTimestamp(obj.getString("enddate"));
            html = obj.getString("html");
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        // Values read before a failure are still used for the check below
        boolean showPopup = false;
        if(used.equals("Y"))
        {
            if(rangeUsed.equals("Y"))
            {
                if(nDate > startDate && nDate < endDate)
                {
                    if(App.openCount > 0 && App.closeCount > 0)
                    {
                        showPopup = true;
                    }
                }
            }
            else
            {
                if(App.openCount > 0 && App.closeCount > 0)
                {
                    showPopup = true;
                }
            }
        }

        if(showPopup)
        {
            App.popupShown = true;
            // Each showing spends one open while closeCount stays the same; applyAppConfig resets
            // both counts whenever the server's popup changes.
            App.setOpenCloseCounts(App.openCount -1, App.closeCount);
            Intent intent = new Intent(appContext, WebviewAcitivy.class);
            // The popup's HTML is handed to the web view screen as an extra instead of being
            // rendered here.
            intent.putExtra("html",html);
            startActivity(intent);
        }
    }
}
