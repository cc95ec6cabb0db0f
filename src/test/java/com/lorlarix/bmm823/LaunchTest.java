/*
 * Runs the app's launch path end to end under Robolectric, against the server and device setup
 * from the standin package. The splash screen fetches the config, saves it, sets App's counters
 * and flags, and starts the main, permission, offline or update screen. prepare resets that setup
 * before each test, launch builds the splash screen and waits for the intent it starts, and open
 * builds the screen named there and lets it settle. Tests change the server config through
 * setConfigOverride or failPath and change permissions through the shadow application, then check
 * counters, tabs, file lists and started intents.
 */
package com.lorlarix.bmm823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fragment.CacheRefresher;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;
import standin.StandIns;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * This is the application from prepare, used for shadow permissions, shared preferences and
     * started intents.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = prepare();
    }

    /** The stand-ins, and the app's once-a-run values as a new run of the app would have them. */
    static Application prepare() throws Exception {
        StandIns.install();
        StandIns.installDevice();
        // App.promoChecked is static and would stay true after an earlier test, so clearing it
        // makes each test start like a new run.
        App.promoChecked = false;
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher screen as the system would and returns the screen it opens. */
    static Intent launch() throws Exception {
        // The 10000 is the wait in milliseconds given to Start.nextStarted for the intent the
        // splash screen starts.
        return Start.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        // This fails at once if the launch went to another screen than the one the caller expects,
        // before anything is built from the intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        // The new screen gets a second for its posted work, such as loading lists, before
        // assertions run.
        Start.settle(1000);
        return a;
    }

    /** Copies a one-second MP3 (made once with ffmpeg) into Downloads under name. */
    static File song(String name) throws Exception {
        File src = new File("target/test-song.mp3");
        // The tone is generated only when the file is missing, so later calls and runs reuse it;
        // ffmpeg must be on the path the first time.
        if (!src.exists()) {
            new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                    "-metadata", "artist=Tester", src.getPath()).inheritIO().start().waitFor();
        }
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        // The Downloads directory is created in the test file system first, because the copy needs
        // it to exist.
        f.getParentFile().mkdirs();
        // REPLACE_EXISTING lets repeated calls with the same name overwrite the earlier copy.
        Files.copy(src.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    static String[] tabs(Activity a) {
        TabLayout t = a.findViewById(R.id.tabLayout);
        String[] names = new String[t.getTabCount()];
        // Tab labels are read in order, so tests can compare the whole tab row as one list.
        for (int i = 0; i < names.length; i++) names[i] = t.getTabAt(i).getText().toString();
        return names;
    }

    static RecyclerView fileList() {
        // The list is reached through CacheRefresher.instance, which must be set and have a view
        // when this is called.
        return CacheRefresher.instance.getView().findViewById(R.id.fragment_recyclerView);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int[] answers(String[] perms, String denied) {
        int[] r = new int[perms.length];
        // Only the permission equal to denied is refused, so a name matching none of them grants
        // every permission.
        for (int i = 0; i < perms.length; i++) r[i] = perms[i].equals(denied) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        return r;
    }

    @Test
    public void launchAppliesConfigThenOpensMainOrPermissions() throws Exception {
        // With every permission granted, the launch goes to the main screen.
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS);
        MainActivity m = open(MainActivity.class, launch());
        // A permission request cut short answers with empty arrays.
        m.onRequestPermissionsResult(1, new String[0], new int[0]);
        // The fetched config is kept in App.appConfig and saved as the same JSON string under the
        // appconfig key in setdata.
        assertEquals("N", App.appConfig.getString("update"));
        assertEquals(App.appConfig.toString(), app.getSharedPreferences("setdata", Context.MODE_PRIVATE).getString("appconfig", ""));
        // With no overrides, each of the four counters comes out as 3.
        assertEquals(Arrays.asList(3, 3, 3, 3), Arrays.asList(App.openCount, App.closeCount, App.downloadPopOpenCount, App.downloadPopCloseCount));
        assertTrue(App.appMoabarSetFlag);
        assertEquals(3, App.appMoabarRebootDays);

        // The overrides turn the quick bar off, set its reboot days to 7, and give both popups new
        // ids. The new popup id lets openCount 5 apply and the new downloadPop id lets closecount
        // 1 apply, while the untouched counts stay 3, giving 5, 3, 3, 1.
        StandInServer.setConfigOverride("appmoaBar", "N");
        StandInServer.setConfigOverride("appmoaBar_reboot", "7");
        StandInServer.setConfigOverride("popup.id", "2");
        StandInServer.setConfigOverride("popup.openCount", "5");
        StandInServer.setConfigOverride("downloadPop.id", "4");
        StandInServer.setConfigOverride("downloadPop.closecount", "1");
        // A single refused permission is enough to send the launch to the permission screen
        // instead of the main screen.
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        Intent next = launch();
        assertEquals(permissionActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(App.appMoabarSetFlag);
        assertEquals(7, App.appMoabarRebootDays);
        assertEquals(Arrays.asList(5, 3, 3, 1), Arrays.asList(App.openCount, App.closeCount, App.downloadPopOpenCount, App.downloadPopCloseCount));
    }

    @Test
    public void offlineLaunchListsDownloadsAndGoesTop() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Mobile and Wi-Fi are both set disconnected, so the launch finds no network and opens the
        // offline screen.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // On a first offline launch with one file, the first hint view shows until it is clicked.
        song("first song.mp3");
        networkerrorActivity a = open(networkerrorActivity.class, launch());
        assertEquals(View.VISIBLE, a.findViewById(R.id.first).getVisibility());
        a.findViewById(R.id.first).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
        Start.settle(1000);
        // Offline, only the File tab is shown.
        assertEquals(Arrays.asList("File"), Arrays.asList(tabs(a)));
        RecyclerView list = fileList();
        assertEquals(1, list.getAdapter().getItemCount());
        // The title drops the .mp3 extension.
        assertEquals("first song", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // These 24 files get modification times from 1000 to 24000 ms, far older than first song,
        // which was copied at the current time, so first song is still expected at position 0.
        for (int i = 1; i < 25; i++) song(String.format("song %02d.mp3", i)).setLastModified(1000L * i);
        a = open(networkerrorActivity.class, launch());
        // On this second launch the hint stays hidden, so its dismissal was kept from the first
        // launch.
        assertEquals(View.GONE, a.findViewById(R.id.first).getVisibility());
        list = fileList();
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals("first song", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The list is scrolled to the last of 25 items so that gotop has a real distance to bring
        // back to position 0.
        list.scrollToPosition(24);
        Start.settle(300);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(24, lm.findLastVisibleItemPosition());
        a.findViewById(R.id.gotop).performClick();
        Start.settle(300);
        assertEquals(0, lm.findFirstVisibleItemPosition());

        // Stopped, the screen ends its file checks; started again, it checks again.
        ActivityController<networkerrorActivity> c = Robolectric.buildActivity(networkerrorActivity.class).setup().pause().stop();
        // timerSubscription is a private static field, read by reflection with get(null). Pause
        // and stop must dispose it, and start must give it a live subscription again.
        Field checks = networkerrorActivity.class.getDeclaredField("timerSubscription");
        checks.setAccessible(true);
        assertTrue(((Disposable) checks.get(null)).isDisposed());
        c.start();
        assertFalse(((Disposable) checks.get(null)).isDisposed());
    }

    @Test
    public void permissionScreenRequestsRoutesAndTogglesQuickBar() throws Exception {
        // The screen is built from whatever intent launch returns, with no permissions granted in
        // this test.
        ActivityController<permissionActivity> c = Robolectric.buildActivity(permissionActivity.class, launch()).setup();
        permissionActivity p = c.get();
        // Each click flips appmoabarSet in setdata, and each getBoolean default is the opposite of
        // the expected value, so a missing key fails.
        p.findViewById(R.id.quickbar).performClick();
        assertFalse(app.getSharedPreferences("setdata", 0).getBoolean("appmoabarSet", true));
        p.findViewById(R.id.quickbar).performClick();
        assertTrue(app.getSharedPreferences("setdata", 0).getBoolean("appmoabarSet", false));

        p.findViewById(R.id.permission_ok).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(p).getLastRequestedPermission();
        assertEquals(Arrays.asList(StandIns.PERMISSIONS), Arrays.asList(req.requestedPermissions));
        // Refusing PERMISSIONS[1] shows the popup with item 1, while item 4 stays hidden.
        p.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, answers(req.requestedPermissions, StandIns.PERMISSIONS[1]));
        assertEquals(View.VISIBLE, p.findViewById(R.id.permission_pop).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.permission_pop_1).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.permission_pop_4).getVisibility());
        // Item 1 opens this app's details page in the system settings.
        p.findViewById(R.id.permission_pop_1).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Back from the settings the screen asks again; this time notifications are refused.
        c.pause().resume();
        req = shadowOf(p).getLastRequestedPermission();
        p.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, answers(req.requestedPermissions, StandIns.PERMISSIONS[4]));
        assertEquals(View.GONE, p.findViewById(R.id.permission_pop_1).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.permission_pop_4).getVisibility());
        // Item 4, shown for refused notifications, opens the notification settings for this
        // package.
        p.findViewById(R.id.permission_pop_4).performClick();
        settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Granting everything finishes the screen and starts the main screen.
        p.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, answers(req.requestedPermissions, ""));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());
    }

    @Test
    public void updateModeShowsReducedTabsAndUpdateScreen() throws Exception {
        // With update set to "Y", the main screen shows only the TAG and FILE tabs.
        StandInServer.setConfigOverride("update", "Y");
        song("kept.mp3");
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS);
        MainActivity m = open(MainActivity.class, launch());
        assertEquals(Arrays.asList("TAG", "FILE"), Arrays.asList(tabs(m)));
        ((TabLayout) m.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        Start.settle(1000);
        assertEquals("내폰파일", text(m, R.id.toptitle));
        assertEquals(View.VISIBLE, m.findViewById(R.id.filemenu).getVisibility());
        assertEquals(1, fileList().getAdapter().getItemCount());

        // Only PERMISSIONS[0] is refused, so the permission screen asks for just that one.
        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE");
        permissionActivity p = open(permissionActivity.class, launch());
        p.findViewById(R.id.permission_ok).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(p).getLastRequestedPermission();
        assertEquals(Arrays.asList(StandIns.PERMISSIONS[0]), Arrays.asList(req.requestedPermissions));
        p.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, answers(req.requestedPermissions, ""));
        // In update mode, granting sends the permission screen to the update screen rather than
        // the main screen.
        updateActivity u = open(updateActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("TAG", "FILE"), Arrays.asList(tabs(u)));
        // The date line must end with today's weekday name in English.
        assertTrue(text(u, R.id.today).endsWith(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date())));
        TabLayout tabs = u.findViewById(R.id.tabLayout);
        // 0xd9ffffff is the expected ARGB text color of the second tab's label, which is child 1
        // of its tab view.
        assertEquals(0xd9ffffff, ((TextView) ((ViewGroup) tabs.getTabAt(1).view).getChildAt(1)).getCurrentTextColor());
        assertEquals(View.VISIBLE, u.findViewById(R.id.first).getVisibility());
        u.findViewById(R.id.first).performClick();
        assertEquals(View.GONE, u.findViewById(R.id.first).getVisibility());
        tabs.getTabAt(1).view.performClick();
        Start.settle(1000);
        assertEquals(1, fileList().getAdapter().getItemCount());

        // Granted in the system settings instead, the screen goes on to the update screen too.
        ActivityController<permissionActivity> c = Robolectric.buildActivity(permissionActivity.class, launch()).setup();
        c.get().findViewById(R.id.permission_ok).performClick();
        req = shadowOf(c.get()).getLastRequestedPermission();
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, answers(req.requestedPermissions, StandIns.PERMISSIONS[0]));
        // With PERMISSIONS[0] refused, item 3 is the one that leads to the app details settings.
        c.get().findViewById(R.id.permission_pop_3).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Granting on the shadow application stands for the user granting in settings, and the
        // resume below then finds it granted.
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS[0]);
        c.pause().resume();
        assertEquals(updateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The popup and download-popup counters restart only when the config's id or counts change. */
    @Test
    public void configCountersResetOnlyOnNewIdOrCounts() throws Exception {
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS);
        // The first launch sets the counters from the server, and the test then overwrites them
        // locally.
        launch();
        App.setOpenCloseCounts(1, 2);
        App.setDownloadPopCounts(0, 1);
        launch();
        // With the same ids and counts, the locally saved values survive the launch.
        assertEquals(Arrays.asList(1, 2, 0, 1), Arrays.asList(App.openCount, App.closeCount, App.downloadPopOpenCount, App.downloadPopCloseCount));
        // A new popup closeCount restarts the popup counters at the config's 3 and 4, while the
        // download popup counters keep 0 and 1.
        StandInServer.setConfigOverride("popup.closeCount", "4");
        launch();
        assertEquals(Arrays.asList(3, 4, 0, 1), Arrays.asList(App.openCount, App.closeCount, App.downloadPopOpenCount, App.downloadPopCloseCount));
        App.setOpenCloseCounts(0, 0);
        // A new openCount restarts the popup counters again, here at 2 and 4.
        StandInServer.setConfigOverride("popup.openCount", "2");
        launch();
        assertEquals(Arrays.asList(2, 4), Arrays.asList(App.openCount, App.closeCount));
        App.setOpenCloseCounts(0, 0);
        // A new popup id alone also restarts them at the config's 2 and 4.
        StandInServer.setConfigOverride("popup.id", "9");
        launch();
        assertEquals(Arrays.asList(2, 4), Arrays.asList(App.openCount, App.closeCount));
        // The download popup follows the same rule: a new opencount gives 6 and the config's 3.
        StandInServer.setConfigOverride("downloadPop.opencount", "6");
        launch();
        assertEquals(Arrays.asList(6, 3), Arrays.asList(App.downloadPopOpenCount, App.downloadPopCloseCount));
        App.setDownloadPopCounts(0, 0);
        StandInServer.setConfigOverride("downloadPop.closecount", "2");
        launch();
        assertEquals(Arrays.asList(6, 2), Arrays.asList(App.downloadPopOpenCount, App.downloadPopCloseCount));
        App.setDownloadPopCounts(0, 0);
        // A new download popup id alone restarts its counters at 6 and 2.
        StandInServer.setConfigOverride("downloadPop.id", "5");
        launch();
        assertEquals(Arrays.asList(6, 2), Arrays.asList(App.downloadPopOpenCount, App.downloadPopCloseCount));
    }

    /** With the config server failing, the launch goes on with the config saved last time. */
    @Test
    public void configServerDownUsesSavedConfig() throws Exception {
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS);
        // On a first launch nothing is saved yet: the offline screen opens.
        StandInServer.failPath("/admin/api/");
        assertEquals(networkerrorActivity.class.getName(), launch().getComponent().getClassName());
        // reset clears the failure, so the next launch fetches the overridden config and saves it.
        StandInServer.reset();
        StandInServer.setConfigOverride("appmoaBar_reboot", "5");
        StandInServer.setConfigOverride("popup.used", "Y");
        // promoChecked is set here and cleared later, where the rebuilt main screen is expected to
        // start WebviewAcitivy.
        App.promoChecked = true;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        StandInServer.reset();
        StandInServer.failPath("/admin/api/");
        // With the server failing again, the launch still reaches the main screen, and
        // App.appConfig holds the saved reboot value 5.
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", App.appConfig.getString("appmoaBar_reboot"));
        // A main screen made again after the first one ended fetches the config itself, then shows the promo.
        main.pause().stop().destroy();
        App.promoChecked = false;
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // The wait is up to 5000 ms for the intent started after the rebuilt main screen comes up.
        assertEquals(WebviewAcitivy.class.getName(), Start.nextStarted(main.get(), 5000).getComponent().getClassName());
    }
}
