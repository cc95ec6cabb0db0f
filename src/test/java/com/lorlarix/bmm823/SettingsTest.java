/*
 * Drives the settings screen and the Downloads file watcher through Robolectric, reading results
 * both from views and from the app's shared statics (App.theme, App.style, App.prefs,
 * App.database, App.downloadFiles and the change flags). launchMain walks the splash screen
 * through to MainActivity, and the settings screen is then built from the intent the main screen
 * starts. Loads that run off the main thread are given real time through until, quiet and
 * Start.settle before anything is asserted. song writes real audio files by running ffmpeg, so
 * that binary must be on the PATH. To make only the test's own events count, the Downloads watcher
 * is stopped and FileObserver events are then fed to it by hand.
 */
package com.lorlarix.bmm823;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Assigned once, when the class loads. It is the URL prefix that the link pages are served
     * under, and it is used to check the data of started link intents.
     */
    static String base;

    static {
        // Runs before any @Before or test. A checked failure is rethrown unchecked, so the class
        // fails to initialise instead of running tests with base still null.
        try { base = StandIns.install(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Before
    public void setUp() {
        device();
    }

    /** Per test: the stand-ins. */
    static void device() {
        StandIns.installDevice();
    }

    /** The user's launch: splash (permissions granted) to the main screen. */
    static ActivityController<MainActivity> launchMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the splash is built, so its setup already sees them as
        // granted.
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the exact intent the splash started, so any extras the splash
        // adds reach it.
        return Robolectric.buildActivity(MainActivity.class, started(splash, MainActivity.class)).setup();
    }

    static Intent started(Activity from, Class<?> cls) throws Exception {
        // Waits up to 15000 ms for the activity to start something, then fails with the expected
        // and actual class names if the started component is not cls.
        Intent next = Start.nextStarted(from, 15000);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The activity a chooser or link start asked for, unwrapped from its chooser. */
    static Intent startedBy(Activity a) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each click's intent
        // must be read before the next click.
        Intent i = shadowOf(a).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    static File song(String name) throws Exception {
        // The file goes into the public Downloads directory, which is the directory the app
        // watches and lists.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        f.getParentFile().mkdirs();
        // Generates a one-second sine tone at the lowest VBR quality, overwriting any existing
        // file. The output format follows the file's extension, and inheritIO lets ffmpeg's errors
        // show in the test output.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=d=1",
                "-q:a", "9", f.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return f;
    }

    static String texts(View v) {
        // Collects text depth-first and puts "|" after each TextView. For example, rows for
        // newsong and then oldsong give "newsong|oldsong|", which lets the tests check order with
        // a regex. A view that is neither a TextView nor a ViewGroup adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Idles until ok holds (at most 15 s of real time). */
    static boolean until(BooleanSupplier ok) throws InterruptedException {
        // The deadline is measured in wall-clock time, so the time spent inside each 200 ms settle
        // counts toward the 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!ok.getAsBoolean() && System.currentTimeMillis() < end) Start.settle(200);
        // Checked once more after the loop, so a condition that became true during the last settle
        // still passes. A false result means the deadline passed.
        return ok.getAsBoolean();
    }

    /** Runs what the app has queued: the file-watch timer's ticks, a delayed refresh and its load. */
    static void quiet() throws InterruptedException {
        // The order matters. The first settle lets the background threads post their work. Idling
        // the main looper for 2 s of simulated time fires the delayed posts. The second settle
        // lets the loads those posts started finish.
        Start.settle(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Start.settle(1500);
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void settingsFromMainScreen() throws Exception {
        ActivityController<MainActivity> mc = launchMain();
        MainActivity main = mc.get();
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        // The main screen posts a notification with id 8230 when it launches, and the quickbar
        // switch below removes and re-posts this same id.
        assertNotNull(shadowOf(nm).getNotification(8230));
        main.findViewById(R.id.button_setting).performClick();
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class, started(main, SettingActivity.class)).setup().get();
        // Main is stopped here, so that mc.restart() can later replay the user's return from
        // settings.
        mc.pause().stop();

        set.findViewById(R.id.button_theme_03).performClick();
        set.findViewById(R.id.themeangleWrap2).performClick();
        // Theme button 3 and style wrap 2 are each stored both in the App static and in prefs.
        assertEquals(3, App.theme);
        assertEquals(3, App.prefs.getInt("theme", 0));
        assertEquals(2, App.style);
        assertEquals(2, App.prefs.getInt("style", 0));
        // Only the marker of the selected theme is VISIBLE. The others are INVISIBLE, so they keep
        // their layout space.
        assertEquals(View.VISIBLE, visibility(set, R.id.sel3));
        assertEquals(View.INVISIBLE, visibility(set, R.id.sel8));

        Switch bar = set.findViewById(R.id.quickbar);
        assertTrue(bar.isChecked());
        bar.performClick();
        assertNull(shadowOf(nm).getNotification(8230));
        // Switching the bar off cancels the notification, stores false, and stamps
        // appmoabarRebootDate with the current time; the next line checks that stamp is less than
        // 10 s old.
        assertFalse(App.prefs.getBoolean("appmoabarSet", true));
        assertTrue(System.currentTimeMillis() - App.prefs.getLong("appmoabarRebootDate", 0) < 10000);
        bar.performClick();
        assertNotNull(shadowOf(nm).getNotification(8230));
        assertTrue(App.prefs.getBoolean("appmoabarSet", false));

        set.findViewById(R.id.noticewrap).performClick();
        assertEquals(base + "/notice", startedBy(set).getDataString());
        set.findViewById(R.id.helpwrap).performClick();
        assertEquals(base + "/guide", startedBy(set).getDataString());
        set.findViewById(R.id.deskwrap).performClick();
        assertArrayEquals(new String[]{"help@example.com"}, startedBy(set).getStringArrayExtra(Intent.EXTRA_EMAIL));
        set.findViewById(R.id.sharewrap).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.lorlarix.bmm823\n\n", startedBy(set).getStringExtra(Intent.EXTRA_TEXT));

        // A stale row is inserted so the test can show that reload clears the filelist table.
        App.database.execSQL("INSERT INTO filelist (filename) VALUES ('stale.mp3')");
        // The watcher is stopped and queued work is drained before the file is written. This way
        // the new file cannot reach the app through the observer, and only the reload button can
        // make it appear.
        App.downloadObserver.stopWatching();
        quiet();
        File reloaded = song("reloaded.mp3");
        set.findViewById(R.id.reloadwrap).performClick();
        // The progress bar is shown synchronously on the click, so it is checked before any
        // waiting.
        assertEquals(View.VISIBLE, visibility(set, R.id.progress_bar));
        // The reload counts as done only when downloadFiles holds exactly the new file and the
        // reload icon is back.
        assertTrue(until(() -> App.downloadFiles != null && Arrays.asList(App.downloadFiles).equals(Arrays.asList(reloaded))
                && visibility(set, R.id.reloadicon) == View.VISIBLE));
        assertEquals(View.GONE, visibility(set, R.id.progress_bar));
        // The table is emptied, stale row included.
        assertEquals(0, DatabaseUtils.queryNumEntries(App.database, "filelist"));

        // Back on the main screen, it starts again with the new theme and style.
        set.onBackPressed();
        assertTrue(set.isFinishing());
        // Resuming main after the theme and style changes makes it start a fresh MainActivity,
        // finish itself, and clear both change flags.
        mc.restart().resume();
        started(main, MainActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(App.themeChanged || App.styleChanged);
    }

    @Test
    public void newDownloadReachesFilePages() throws Exception {
        File old = song("oldsong.mp3");
        // Backdated by a minute so the old song sorts as older; the regex at the later check
        // expects newsong before oldsong.
        old.setLastModified(System.currentTimeMillis() - 60000);
        MainActivity main = launchMain().get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Tab 2 on the main screen and tab 1 on DownFileActivity are the pages that list the
        // Downloads files.
        tabs.getTabAt(2).view.performClick();
        View page = main.findViewById(R.id.viewPager2);
        assertTrue(until(() -> texts(page).contains("oldsong|")));
        DownFileActivity down = Robolectric.buildActivity(DownFileActivity.class).setup().get();
        TabLayout downTabs = down.findViewById(R.id.tabLayout);
        downTabs.getTabAt(1).view.performClick();
        View downPage = down.findViewById(R.id.viewPager2);
        assertTrue(until(() -> texts(downPage).contains("oldsong|")));

        // The test plays the system's part and reports what happens in Downloads; an event the app doesn't watch changes nothing.
        App.downloadObserver.stopWatching();
        quiet();
        song("newsong.mp3");
        App.downloadObserver.onEvent(FileObserver.OPEN, "newsong.mp3");
        // The queued work is drained first, so a reaction to OPEN would already be visible if the
        // app handled that event.
        quiet();
        assertFalse(texts(page).contains("newsong|"));
        App.downloadObserver.onEvent(FileObserver.CLOSE_WRITE, "newsong.mp3");
        // After CLOSE_WRITE, both pages list the new song, and on the main page it comes before
        // the older one.
        assertTrue(until(() -> texts(page).matches("(?s).*newsong\\|.*oldsong\\|.*") && texts(downPage).contains("newsong|")));

        // The file is removed before the DELETE event, so when the app re-reads Downloads it finds
        // the file gone.
        assertTrue(old.delete());
        App.downloadObserver.onEvent(FileObserver.DELETE, "oldsong.mp3");
        assertTrue(until(() -> !texts(page).contains("oldsong|") && !texts(downPage).contains("oldsong|")));
    }

    @Test
    public void themeAndStyleValues() throws Exception {
        // Clearing prefs makes the screen fall back to its defaults.
        App.prefs.edit().clear().commit();
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Opening the screen repaints the stored theme (8) and style (1) without raising a change.
        assertFalse(App.themeChanged || App.styleChanged);
        assertEquals(View.VISIBLE, visibility(set, R.id.sel8));
        int[] buttons = {R.id.button_theme_01, R.id.button_theme_02, R.id.button_theme_03, R.id.button_theme_04,
                R.id.button_theme_05, R.id.button_theme_06, R.id.button_theme_07, R.id.button_theme_08};
        int[] sels = {R.id.sel1, R.id.sel2, R.id.sel3, R.id.sel4, R.id.sel5, R.id.sel6, R.id.sel7, R.id.sel8};
        // Clicks each theme 1 to 8 in turn. Theme 8 sets accent colour #ACACFF and every other
        // theme sets #c6ff00. After each click exactly one marker, sel t, is visible.
        for (int t = 1; t <= 8; t++) {
            set.findViewById(buttons[t - 1]).performClick();
            assertEquals(t, App.theme);
            assertEquals(t, App.prefs.getInt("theme", 0));
            assertEquals(t == 8 ? "#ACACFF" : "#c6ff00", App.accentColor1);
            for (int s = 1; s <= 8; s++) assertEquals(s == t ? View.VISIBLE : View.INVISIBLE, visibility(set, sels[s - 1]));
        }
        // The flag is still set after the loop because at least one click changed the stored
        // theme.
        assertTrue(App.themeChanged);
        App.themeChanged = false;
        // Clicking theme 8, which is already current, leaves the flag false, so the flag is raised
        // only when the value differs.
        set.findViewById(R.id.button_theme_08).performClick();
        assertFalse(App.themeChanged);

        // Style 1 is already current, so clicking it raises no flag.
        set.findViewById(R.id.themeangleWrap1).performClick();
        assertFalse(App.styleChanged);
        set.findViewById(R.id.themeangleWrap2).performClick();
        assertTrue(App.styleChanged);
        // After style 2 is picked, its background is the theme_rect_on drawable and style 1's is
        // theme_circle_off.
        assertEquals(R.drawable.theme_rect_on, shadowOf(set.findViewById(R.id.themeangle2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.theme_circle_off, shadowOf(set.findViewById(R.id.themeangle1).getBackground()).getCreatedFromResId());
        set.findViewById(R.id.themeangleWrap1).performClick();
        // Switching back to style 1 updates both the static and the stored value.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(App.style, App.prefs.getInt("style", 0)));
    }
}
