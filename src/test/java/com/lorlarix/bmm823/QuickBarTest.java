/*
 * Tests the quick bar notification that the main screen posts, and IntentActivity, the SDK
 * activity its taps go through. A tap is replayed the way the system would run it: the
 * PendingIntent is sent, the activity it started on the application is run through IntentActivity
 * by handle, and the intent IntentActivity then starts is checked. The bar's state lives in static
 * App fields and preferences: on or off, the time it was switched off, the number of days before
 * it returns, and a config flag. Tests set these before building a MainActivity, which decides
 * whether the bar is posted.
 */
package com.lorlarix.bmm823;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.lorlarix.sdk.activity.IntentActivity;
import com.lorlarix.sdk.config.AppConfig;
import com.lorlarix.sdk.config.NotiIntentKeys;
import com.lorlarix.sdk.jobs.StartTask;
import com.lorlarix.sdk.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class QuickBarTest {
    /**
     * One day in milliseconds (86,400,000), used to set the stored off time back by whole days.
     */
    static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void setUp() {
        SettingsTest.device();
    }

    static Notification bar() {
        // Looks the bar up by its notification id; null means it is not posted.
        return shadowOf(App.instance.getSystemService(NotificationManager.class)).getNotification(8230);
    }

    /** Runs IntentActivity as the system does for intent (start, then destroy once it finished); returns what it started. */
    static Intent handle(Intent intent) {
        // Checks that the intent really targets IntentActivity before running it.
        assertEquals(IntentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<IntentActivity> c = Robolectric.buildActivity(IntentActivity.class, intent).setup();
        // Read from the activity's own shadow, so only what IntentActivity itself started counts;
        // null when it started nothing.
        Intent out = shadowOf(c.get()).getNextStartedActivity();
        // Destroyed only if it finished itself, as the system would do; an activity that stays
        // open is left alive.
        if (c.get().isFinishing()) c.pause().stop().destroy();
        return out;
    }

    static Intent tap(PendingIntent pi) throws Exception {
        // Sending the PendingIntent queues an IntentActivity start on the application; that queued
        // intent is then given to handle.
        pi.send();
        return handle(shadowOf(App.instance).getNextStartedActivity());
    }

    static Intent type(String type) {
        return new Intent(App.instance, IntentActivity.class).putExtra(NotiIntentKeys.EXTRA_TYPE, type);
    }

    @Test
    public void quickBarActions() throws Exception {
        SettingsTest.launchMain();
        Notification bar = bar();
        assertNotNull(bar);
        // The bar's body opens the splash screen, and actions 0 and 2 open web addresses given as
        // intent data.
        assertEquals(new ComponentName(App.instance, SplashActivity.class), tap(bar.contentIntent).getComponent());
        assertEquals("https://www.google.com/", tap(bar.actions[0].actionIntent).getDataString());
        assertEquals("https://www.youtube.com/", tap(bar.actions[2].actionIntent).getDataString());

        ShadowPackageManager pm = shadowOf(App.instance.getPackageManager());
        // A browser component is registered as a launcher activity so that the title tap has an
        // app to open; the test expects exactly this component.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        pm.addActivityIfNotPresent(chrome);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(chrome, launcher);
        // The RemoteViews are inflated so their click handlers can be driven like a user's taps.
        View views = bar.contentView.apply(App.instance, null);
        views.findViewById(com.lorlarix.sdk.R.id.title).performClick();
        assertEquals(chrome, handle(shadowOf(App.instance).getNextStartedActivity()).getComponent());

        // OFF on the bar: the broadcast reaches the main screen, which stores the off state and time.
        views.findViewById(com.lorlarix.sdk.R.id.noti_off).performClick();
        // IntentActivity starts nothing for OFF; the effect comes later, which is why the test
        // settles before checking.
        assertNull(handle(shadowOf(App.instance).getNextStartedActivity()));
        Start.settle(300);
        assertFalse(App.appMoabarSetValue);
        assertFalse(App.prefs.getBoolean("appmoabarSet", true));
        // The stored off time must be the moment of the tap, within 10 s.
        assertTrue(System.currentTimeMillis() - App.rebootDate < 10000);
        assertNull(bar());
    }

    @Test
    public void barComesBackAfterTheConfiguredDays() throws Exception {
        // Off since one day ago, with the return set at 3 days, so the bar stays away.
        App.setAppMoabarSet(false);
        App.setRebootDate(System.currentTimeMillis() - DAY);
        SettingsTest.launchMain();
        assertEquals(3, App.appMoabarRebootDays);
        assertNull(bar());
        assertFalse(App.appMoabarSetValue);

        // Moving the off time back 3 days reaches the limit, so the next main screen posts the bar
        // again and stores it as on.
        App.setRebootDate(System.currentTimeMillis() - 3 * DAY);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(bar());
        assertTrue(App.prefs.getBoolean("appmoabarSet", false));

        // With no day count, a bar switched off stays off.
        App.appMoabarRebootDays = 0;
        App.setAppMoabarSet(false);
        App.setRebootDate(System.currentTimeMillis() - 30 * DAY);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(bar());

        // The config can forbid the bar whatever the stored setting.
        App.setAppMoabarSet(true);
        App.appMoabarSetFlag = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(bar());
    }

    @Test
    public void intentActivityRules() throws Exception {
        // initialize runs again after the new URL list is stored, so that list is the one used
        // below.
        StartTask.initialize(App.instance);
        Utils.setConfigString(App.instance, "CONSTANT_NOTI_URLS",
                "[\"{home}\",\"{pkg}=com.example.none\",\"https://a.example/\",\"https://b.example/\",\"https://c.example/\"]");
        StartTask.initialize(App.instance);
        // TYPE_URL_3 opens the fourth entry of the list.
        assertEquals("https://b.example/", handle(type(NotiIntentKeys.TYPE_URL_3)).getDataString());
        // TYPE_URL_1 maps to a package entry for a package this test never registers, so nothing
        // starts.
        assertNull(handle(type(NotiIntentKeys.TYPE_URL_1)));
        // Without a type extra nothing starts.
        assertNull(handle(new Intent(App.instance, IntentActivity.class)));

        // For this shorter list, TYPE_URL_0 maps to the home entry, which also starts nothing.
        Utils.setConfigString(App.instance, "CONSTANT_NOTI_URLS", "[\"{home}\",\"a\",\"b\",\"c\"]");
        assertNull(handle(type(NotiIntentKeys.TYPE_URL_0)));

        // In intro mode the URL type gives a fixed intro address instead of the list's entry. The
        // finally block resets the static flag so later tests do not inherit it.
        AppConfig.notiIntroMode = true;
        try {
            assertEquals("notiIntro://hello", handle(type(NotiIntentKeys.TYPE_URL_2)).getDataString());
        } finally {
            AppConfig.notiIntroMode = false;
        }
    }
}
