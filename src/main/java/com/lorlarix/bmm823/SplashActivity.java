/*
 * Runs the launch screen: it checks connectivity, fetches the app's settings from a config server
 * on a background thread, applies them to App on the main thread, then forwards to either a
 * permission screen or the main screen. onCreate fills the static packageName and versionName that
 * the request needs, and stores this activity in the static activity field that navigation later
 * uses. getAppConfig only writes the response text into the static appConfig string, and
 * applyAppConfig reads it afterwards, falling back to saved settings when the server gave nothing.
 * Any failure to parse the settings ends on networkerrorActivity, the same screen shown without a
 * network.
 */
package com.lorlarix.bmm823;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SplashActivity extends AppCompatActivity {
    public String apiKey = "YOUR_SECRET_KEY";
    /**
     * Shared across instances so a new load can dispose an earlier pipeline that is still running;
     * applyAppConfig disposes and nulls it once a config has been applied.
     */
    public static Disposable subscription;
    public static String packageName = "";
    public static String versionName = "";
    /**
     * Raw response text written by getAppConfig on the io thread and parsed by applyAppConfig on
     * the main thread; "[]" marks a failed fetch.
     */
    public static String appConfig = "";
    public static List<String> missingPermissions;
    /**
     * Set in onCreate and used by checkPermissionsThenNavigate to start the next screen.
     */
    public static Context activity;
    public static JSONObject configObject = new JSONObject();
    public static String cachedData = "";

    private void checkPermissionsThenNavigate() {
        // A fresh list on every call, so nothing from an earlier check is carried over.
        missingPermissions = new ArrayList<>();
        // From API 33 (TIRAMISU) the media and notification permissions are checked; earlier
        // releases check the broad storage permissions instead, and READ_PHONE_STATE is checked on
        // both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.READ_PHONE_STATE");}
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.READ_MEDIA_AUDIO");}
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VIDEO") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.READ_MEDIA_VIDEO");}
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.READ_MEDIA_IMAGES");}
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.POST_NOTIFICATIONS");}
        }else{
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.READ_PHONE_STATE");}
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");}
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.READ_EXTERNAL_STORAGE");}
        }

        try {
            Intent intent;
            // One missing permission is enough to route to permissionActivity; for example on API
            // 33 with only POST_NOTIFICATIONS denied, the list has one entry and MainActivity is
            // not started.
            if (!missingPermissions.isEmpty()) {
                intent = new Intent(activity, permissionActivity.class);
            } else {
                intent = new Intent(activity, MainActivity.class);
            }
            // Started through the static activity reference set in onCreate; any exception here is
            // swallowed.
            activity.startActivity(intent);
        } catch (Exception e) {
        }
        // Runs whether or not the new screen was started, so the splash never stays on the back
        // stack.
        finish();
    }

    /**
     * The Boolean handed to applyAppConfig is only getAppConfig's return value; the fetched text
     * travels through the static appConfig field, written on the io thread before the main-thread
     * callback reads it.
     */
    private void loadAppConfig() {
        // Disposing a still-running earlier pipeline means only the newest fetch reaches
        // applyAppConfig.
        if (subscription != null) {
            subscription.dispose();
        }

        // Fetch the config on a background scheduler, handle the result on the main thread
        subscription = Observable.fromCallable(() -> getAppConfig())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result -> onNext(result))
                .doOnComplete(() -> onComplete())
                .doOnError(error -> onError(error))
                .subscribe(success -> applyAppConfig(success));
    }

    /**
     * Always returns false whether or not the request works; its real output is appConfig. Jsoup
     * throws on timeouts, connection failures and, by default, HTTP error statuses, and every such
     * case stores "[]" so applyAppConfig takes the saved-settings branch.
     */
    private static Boolean getAppConfig() {
        // versionName is empty if onCreate could not read the package info, and the query then
        // carries an empty version.
        String urlforappinfo = App.configServer() + "/admin/api/getAppSet.php?packagename="+packageName + "&version=" + versionName;
        try{
            // ignoreContentType lets Jsoup return a JSON body instead of rejecting a non-HTML
            // response; the timeout is 10000 ms, ten seconds.
            Connection.Response response = Jsoup.connect(urlforappinfo)
                    .userAgent("Mozilla")
                    .timeout(10000)
                    .ignoreContentType(true)
                    .execute();
            appConfig = response.body();
        }catch(Exception e){
            appConfig = "[]";
            e.printStackTrace();
        }
        return false;
    }

    /**
     * These three callbacks only log; they change no state and do not affect navigation.
     */
    private static void onNext(Boolean result) {
        Log.d("onNext() ","onNext");
    }

    private static void onComplete() {
        Log.d("onComplete()","onComplete");
    }

    private static void onError(Throwable e) {
        Log.e("abc","에러 getappconfig =>" + e.getMessage() );
    }

    /**
     * Parses the fetched settings into App, refreshes the bar flags and the two popup configs,
     * then clears the pipeline and navigates; every failure inside lands in the outer catch.
     */
    private void applyAppConfig(Boolean success) {
        try {
            // The server answers with a JSON array; an empty one, including the "[]" written on
            // fetch failure, means no new settings arrived.
            JSONArray configArray = new JSONArray(appConfig);
            if(configArray.length()==0){
                // Falls back to the copy kept under key "appconfig" in the "setdata" preferences.
                appConfig = App.instance.getSharedPreferences("setdata", Context.MODE_PRIVATE).getString("appconfig", null);
                App.appConfig = new JSONObject(appConfig);
            }
            else{
                // The first element's "setjson" field holds the settings as a JSON string, so it
                // is parsed a second time into an object; any further elements are ignored.
                App.appConfig = new JSONObject(configArray.getJSONObject(0).getString("setjson"));
            }
            App.setAppConfig(App.appConfig);

            // appMoabarSetValue is seeded from the server only while it is still null, so an
            // existing value is kept, whereas appMoabarSetFlag below always follows the server's
            // "appmoaBar" value.
            if (App.appMoabarSetValue == null) {
                if (App.appConfig.getString("appmoaBar").equals("Y")) {
                    App.setAppMoabarSet(true);
                } else {
                    App.setAppMoabarSet(false);
                }
            }

            if (App.appConfig.getString("appmoaBar").equals("Y")) {
                App.appMoabarSetFlag = true;
            } else {
                App.appMoabarSetFlag = false;
            }
            // appmoaBar_reboot arrives as a string; a non-numeric value throws
            // NumberFormatException, which the outer catch turns into the offline screen.
            App.appMoabarRebootDays = Integer.parseInt(App.appConfig.getString("appmoaBar_reboot"));
            // Counts are reset only when the popup is new or changed: the stored popup has no id,
            // a different id, or a different openCount or closeCount. For example, stored id "7"
            // with openCount "3" and incoming id "7" with openCount "5" resets the counts to 5 and
            // the incoming closeCount, while identical values only refresh the stored JSON.
            JSONObject popupConfig = App.appConfig.getJSONObject("popup");
            try {
                if (App.popupConfig.isNull("id")) {
                    App.setPopupConfig(popupConfig.toString());
                    App.setOpenCloseCounts(Integer.parseInt(popupConfig.getString("openCount")), Integer.parseInt(popupConfig.getString("closeCount")));
                } else if (!App.popupConfig.getString("id").equals(popupConfig.getString("id"))) {
                    App.setPopupConfig(popupConfig.toString());
                    App.setOpenCloseCounts(Integer.parseInt(popupConfig.getString("openCount")), Integer.parseInt(popupConfig.getString("closeCount")));
                } else if (!App.popupConfig.getString("openCount").equals(popupConfig.getString("openCount"))) {
                    App.setPopupConfig(popupConfig.toString());
                    App.setOpenCloseCounts(Integer.parseInt(popupConfig.getString("openCount")), Integer.parseInt(popupConfig.getString("closeCount")));
                } else if (!App.popupConfig.getString("closeCount").equals(popupConfig.getString("closeCount"))) {
                    App.setPopupConfig(popupConfig.toString());
                    App.setOpenCloseCounts(Integer.parseInt(popupConfig.getString("openCount")), Integer.parseInt(popupConfig.getString("closeCount")));
                } else {
                    App.setPopupConfig(popupConfig.toString());
                }
            } catch (Exception e) {
                // If reading the stored popup throws, for instance because it lacks a key, the
                // incoming popup is stored first and the same comparison chain runs again; an
                // exception here escapes to the outer catch.
                App.setPopupConfig(popupConfig.toString());
                if (App.popupConfig.isNull("id")) {
                    App.setPopupConfig(popupConfig.toString());
                    App.setOpenCloseCounts(Integer.parseInt(popupConfig.getString("openCount")), Integer.parseInt(popupConfig.getString("closeCount")));
                } else if (!App.popupConfig.getString("id").equals(popupConfig.getString("id"))) {
                    App.setPopupConfig(popupConfig.toString());
                    App.setOpenCloseCounts(Integer.parseInt(popupConfig.getString("openCount")), Integer.parseInt(popupConfig.getString("closeCount")));
                } else if (!App.popupConfig.getString("openCount").equals(popupConfig.getString("openCount"))) {
                    App.setPopupConfig(popupConfig.toString());
                    App.setOpenCloseCounts(Integer.parseInt(popupConfig.getString("openCount")), Integer.parseInt(popupConfig.getString("closeCount")));
                } else if (!App.popupConfig.getString("closeCount").equals(popupConfig.getString("closeCount"))) {
                    App.setPopupConfig(popupConfig.toString());
                    App.setOpenCloseCounts(Integer.parseInt(popupConfig.getString("openCount")), Integer.parseInt(popupConfig.getString("closeCount")));
                } else {
                    App.setPopupConfig(popupConfig.toString());
                }
            }
            // Same reset rules as the popup, but this object's count keys are lower-case
            // "opencount" and "closecount".
            JSONObject downloadPopConfig = App.appConfig.getJSONObject("downloadPop");
            try {
                if (App.downloadPopConfig.isNull("id")) {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                    App.setDownloadPopCounts(Integer.parseInt(downloadPopConfig.getString("opencount")), Integer.parseInt(downloadPopConfig.getString("closecount")));
                } else if (!App.downloadPopConfig.getString("id").equals(downloadPopConfig.getString("id"))) {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                    App.setDownloadPopCounts(Integer.parseInt(downloadPopConfig.getString("opencount")), Integer.parseInt(downloadPopConfig.getString("closecount")));
                } else if (!App.downloadPopConfig.getString("opencount").equals(downloadPopConfig.getString("opencount"))) {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                    App.setDownloadPopCounts(Integer.parseInt(downloadPopConfig.getString("opencount")), Integer.parseInt(downloadPopConfig.getString("closecount")));
                } else if (!App.downloadPopConfig.getString("closecount").equals(downloadPopConfig.getString("closecount"))) {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                    App.setDownloadPopCounts(Integer.parseInt(downloadPopConfig.getString("opencount")), Integer.parseInt(downloadPopConfig.getString("closecount")));
                } else {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                }
            } catch (Exception e) {
                // Mirrors the popup fallback: store the incoming config first, then compare again.
                App.setDownloadPopConfig(downloadPopConfig.toString());
                if (App.downloadPopConfig.isNull("id")) {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                    App.setDownloadPopCounts(Integer.parseInt(downloadPopConfig.getString("opencount")), Integer.parseInt(downloadPopConfig.getString("closecount")));
                } else if (!App.downloadPopConfig.getString("id").equals(downloadPopConfig.getString("id"))) {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                    App.setDownloadPopCounts(Integer.parseInt(downloadPopConfig.getString("opencount")), Integer.parseInt(downloadPopConfig.getString("closecount")));
                } else if (!App.downloadPopConfig.getString("opencount").equals(downloadPopConfig.getString("opencount"))) {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                    App.setDownloadPopCounts(Integer.parseInt(downloadPopConfig.getString("opencount")), Integer.parseInt(downloadPopConfig.getString("closecount")));
                } else if (!App.downloadPopConfig.getString("closecount").equals(downloadPopConfig.getString("closecount"))) {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                    App.setDownloadPopCounts(Integer.parseInt(downloadPopConfig.getString("opencount")), Integer.parseInt(downloadPopConfig.getString("closecount")));
                } else {
                    App.setDownloadPopConfig(downloadPopConfig.toString());
                }
            }
            // The pipeline is cleared only after everything above was applied; on failure the
            // catch leaves it set, and the next loadAppConfig disposes it.
            subscription.dispose();
            subscription = null;

            // Navigation comes last, so App already holds the new settings when the next screen is
            // started.
            checkPermissionsThenNavigate();
        } catch (Exception e) {
            e.printStackTrace();
            // No usable config (none fetched and none saved, or a value that does not parse): the
            // offline screen opens, as it does without a network.
            startActivity(new Intent(this, networkerrorActivity.class));
            finish();
        }
    }

    /**
     * Reports true if any of mobile, Wi-Fi or WiMAX is connected; a type the device lacks yields
     * null and counts as not connected. For example, a device without mobile data but with Wi-Fi
     * up takes the else branch and returns true.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wimax = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        boolean availableWimax = false;

        if (wimax != null) {
            availableWimax = wimax.isConnected();
        }

        if (mobile != null) {
            return mobile.isConnected() || (wifi != null && wifi.isConnected()) || availableWimax;
        } else {
            return (wifi != null && wifi.isConnected()) || availableWimax;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before loadAppConfig, because navigation starts the next screen through this
        // static reference.
        activity = this;
        packageName = getApplicationContext().getPackageName();
        try {
            // A lookup failure is only logged and versionName keeps its previous value, empty on
            // first launch.
            versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Without a connection no fetch is attempted, even when saved settings exist.
        if (!isNetworkAvailable(this)) {
            Intent intent = new Intent(this, networkerrorActivity.class);
            startActivity(intent);
            finish();
        } else {
            loadAppConfig();
        }
    }

}
