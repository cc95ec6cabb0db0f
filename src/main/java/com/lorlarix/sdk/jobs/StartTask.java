/*
 * Shows and removes the quick-bar notification and keeps its on/off choice in the SDK settings.
 * initialize saves the default links on first use and cancels a bar that was switched off.
 * setNotibarOn saves the choice, then either cancels the bar or creates the channel and posts it.
 * Every tappable part goes through action, which starts IntentActivity with a type extra, so
 * adding a part means adding a type and a request code.
 */
package com.lorlarix.sdk.jobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.lorlarix.sdk.R;
import com.lorlarix.sdk.activity.IntentActivity;
import com.lorlarix.sdk.config.AppConfig;
import com.lorlarix.sdk.config.NotiIntentKeys;
import com.lorlarix.sdk.utils.Utils;

/**
 * The quick bar: an ongoing notification whose parts start IntentActivity with a NotiIntentKeys
 * type. "CONSTANT_NOTIBAR_OFF" is 1 while the bar is off.
 */
public class StartTask {
    /**
     * A fixed id, so each post replaces the previous bar and cancel removes it.
     */
    static final int NOTI_ID = 8230;
    static final String CHANNEL_ID = "notibar";

    /** Stores the default URLs once, and removes the bar when it was switched off. */
    public static void initialize(Context context) {
        // The defaults are saved as a JSON array only when nothing is stored yet, so a saved list
        // is never overwritten.
        if (Utils.getConfigString(context, "CONSTANT_NOTI_URLS").equals("")) {
            Utils.setConfigString(context, "CONSTANT_NOTI_URLS", new Gson().toJson(AppConfig.notiUrls));
        }
        // Cancels a leftover bar when the saved choice is off.
        if (Utils.getConfigInt(context, "CONSTANT_NOTIBAR_OFF") == 1) {
            NotificationManagerCompat.from(context).cancel(NOTI_ID);
        }
    }

    public static void setNotibarOn(Context context, boolean on) {
        // Saved first, as 1 for off and 0 for on, before the bar is posted or cancelled.
        Utils.setConfigInt(context, "CONSTANT_NOTIBAR_OFF", on ? 0 : 1);
        if (!on) {
            NotificationManagerCompat.from(context).cancel(NOTI_ID);
            return;
        }
        // Channels exist from Android 8.0 (API 26). Creating an existing channel again does no
        // harm, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Quick bar", NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sdk_notibar);
        views.setTextViewText(R.id.title, context.getApplicationInfo().loadLabel(context.getPackageManager()));
        // Request codes 0 to 5 keep the PendingIntents apart. They all target the same activity
        // and differ only in extras, and extras do not tell PendingIntents apart.
        views.setOnClickPendingIntent(R.id.icon, action(context, NotiIntentKeys.TYPE_URL_0, 0));
        views.setOnClickPendingIntent(R.id.title, action(context, NotiIntentKeys.TYPE_URL_1, 1));
        views.setOnClickPendingIntent(R.id.noti_off, action(context, NotiIntentKeys.TYPE_NOTIBAR_OFF, 5));
        // Ongoing and low priority, so the bar makes no sound and stays until code cancels it. The
        // body tap reuses request code 0 and opens the same target as the icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setCustomContentView(views)
                .setContentIntent(action(context, NotiIntentKeys.TYPE_URL_0, 0))
                .addAction(0, AppConfig.notiLabels[0], action(context, NotiIntentKeys.TYPE_URL_2, 2))
                .addAction(0, AppConfig.notiLabels[1], action(context, NotiIntentKeys.TYPE_URL_3, 3))
                .addAction(0, AppConfig.notiLabels[2], action(context, NotiIntentKeys.TYPE_URL_4, 4))
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        NotificationManagerCompat.from(context).notify(NOTI_ID, builder.build());
    }

    private static PendingIntent action(Context context, String type, int requestCode) {
        Intent intent = new Intent(context, IntentActivity.class);
        intent.putExtra(NotiIntentKeys.EXTRA_TYPE, type);
        // NEW_TASK lets the activity start from a notification, outside any task of the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same request
        // code. FLAG_IMMUTABLE is required when targeting Android 12 and stops other apps from
        // changing the intent.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
