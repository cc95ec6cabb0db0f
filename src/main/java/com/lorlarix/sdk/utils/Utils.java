/*
 * Wraps one private SharedPreferences file for the SDK's string and int settings. It also offers
 * three ways to start things: a broadcast to this package, another app's launcher screen, and a
 * link.
 */
package com.lorlarix.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The SDK's settings (its own SharedPreferences file) and the starts of the quick-bar actions.
 */
public class Utils {
    private static final String PREFS = "lorlarix_sdk";

    public static String getConfigString(Context context, String key) {
        // A missing key reads as an empty string.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setConfigString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks the calling thread until the value is saved.
        editor.commit();
    }

    public static int getConfigInt(Context context, String key) {
        // A missing key reads as 0.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void setConfigInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /** Sends action to this app's own receivers. */
    public static void sendBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        // Delivery is limited to receivers in this package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Starts the launcher screen of the package, if it is installed. */
    public static void openWithPkg(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) return;
        // NEW_TASK allows the start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the link with the app that handles it. */
    public static void openResult(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
