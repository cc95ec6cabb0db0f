/*
 * Drives the exit screen under Robolectric. It checks that the share and rate buttons start the
 * expected intents, and that the ad container stays empty while its failure is still logged. It
 * also checks that the exit button ends the process only when App lists no running download or
 * conversion. setUp resets the device through SettingsTest and empties App's static lists of
 * active work, and the tests then add entries before pressing exit.
 */
package com.lorlarix.bmm823;

import static com.lorlarix.bmm823.SettingsTest.started;
import static com.lorlarix.bmm823.SettingsTest.startedBy;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    /**
     * This is the expected share text when the config has no share entry; the two trailing
     * newlines are part of the exact match.
     */
    static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.lorlarix.bmm823\n\n";

    @Before
    public void setUp() {
        SettingsTest.device();
        // These lists are static and outlive a test, so replacing them keeps an entry left by one
        // test from keeping the process alive in the next.
        App.activeDownloads = new JSONArray();
        App.activeTranscodes = new JSONArray();
    }

    /**
     * Each call builds a new object with the same fields, so removeActiveDownload below gets an
     * equal but distinct object from the one upserted.
     */
    static JSONObject running(String id) throws Exception {
        return new JSONObject().put("downid", id).put("gubun", "down").put("progress", 40).put("filename", "a.mp4").put("time", "00:10");
    }

    @Test
    public void exitFromMainScreen() throws Exception {
        MainActivity main = SettingsTest.launchMain().get();
        // A back press on the main screen starts the exit screen, and started(main, ...) fetches
        // that intent so the exit screen is built from exactly what was asked for.
        main.onBackPressed();
        exitActivity exit = Robolectric.buildActivity(exitActivity.class, started(main, exitActivity.class)).setup().get();
        // All three buttons show whole inside the default (320 dp) window.
        int width = exit.getWindow().getDecorView().getWidth();
        for (int id : new int[]{R.id.share, R.id.star, R.id.exit}) {
            View b = exit.findViewById(id);
            int[] at = new int[2];
            b.getLocationInWindow(at);
            assertTrue(b.getWidth() > 0 && b.getHeight() > 0 && at[0] >= 0 && at[0] + b.getWidth() <= width);
        }
        exit.findViewById(R.id.share).performClick();
        assertEquals(STORE_LINK, startedBy(exit).getStringExtra(Intent.EXTRA_TEXT));
        exit.findViewById(R.id.star).performClick();
        Intent rate = startedBy(exit);
        // With no star entry in the config, the rate button targets this app's market URI and pins
        // it to the store package.
        assertEquals("market://details?id=com.lorlarix.bmm823", rate.getDataString());
        assertEquals("com.android.vending", rate.getPackage());
        // This lets posted work run for 300 ms, so the ad request can fail and log before the log
        // is read.
        Start.settle(300);
        assertTrue(ShadowLog.getLogsForTag("PARAN").stream().anyMatch(l -> l.msg.equals("Custom 광고 수신 실패")));

        // A download runs: exit closes the screens and leaves the process alive.
        App.upsertActiveDownload(running("d1"));
        exit.findViewById(R.id.exit).performClick();
        assertTrue(exit.isFinishing());
        // The screen finishes, but the listed download keeps the process from being killed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Nothing runs: exit ends the task.
        App.removeActiveDownload(running("d1"));
        // The same main screen is reused, and a second back press starts a fresh exit screen, now
        // with both active lists empty.
        main.onBackPressed();
        exit = Robolectric.buildActivity(exitActivity.class, started(main, exitActivity.class)).setup().get();
        exit.findViewById(R.id.exit).performClick();
        assertTrue(exit.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exitRules() throws Exception {
        // Share and star are web entries, so their URLs replace the store links, and
        // appmoaCustomPop "Y" makes the screen ask for the custom ad.
        App.appConfig = new JSONObject().put("appmoaCustomPop", "Y")
                .put("share", new JSONObject().put("gubun", "web").put("url", "https://example.com/app"))
                .put("star", new JSONObject().put("gubun", "web").put("url", "https://example.com/rate"));
        // A browser package is installed because the web rate intent is expected to be pinned to
        // it.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(App.instance.getPackageManager()).installPackage(chrome);
        MainActivity.appContext = App.instance; // the main screen, which exit is reached from, sets it
        exitActivity exit = Robolectric.buildActivity(exitActivity.class).setup().get();
        exit.findViewById(R.id.share).performClick();
        assertEquals("https://example.com/app", startedBy(exit).getStringExtra(Intent.EXTRA_TEXT));
        exit.findViewById(R.id.star).performClick();
        Intent rate = startedBy(exit);
        assertEquals("https://example.com/rate", rate.getDataString());
        assertEquals("com.android.chrome", rate.getPackage());
        // The ad is wanted but the stand-in has none: nothing is shown, and it still answers.
        Start.settle(300);
        // Zero children in rl_custom_container show that no ad view was added.
        assertEquals(0, ((android.view.ViewGroup) exit.findViewById(R.id.rl_custom_container)).getChildCount());
        assertTrue(ShadowLog.getLogsForTag("PARAN").stream().anyMatch(l -> l.msg.equals("Custom 광고 수신 실패")));

        // A conversion alone keeps the process too.
        App.upsertActiveTranscode(running("t1"));
        // Only a transcode is listed here, and that is enough to keep the process.
        exit.findViewById(R.id.exit).performClick();
        assertTrue(exit.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Without a star entry the rate button opens this app's store page.
        App.appConfig = new JSONObject();
        // A fresh screen is built after the config is emptied, and its star button must fall back
        // to the store URI.
        exit = Robolectric.buildActivity(exitActivity.class).setup().get();
        exit.findViewById(R.id.star).performClick();
        assertEquals("market://details?id=com.lorlarix.bmm823", startedBy(exit).getDataString());
    }
}
