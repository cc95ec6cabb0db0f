/*
 * Exercises the download pipeline under Robolectric: tubeViewActivity's format rows,
 * ForegroundService and TranscoderService, the download database, moving files out of the temp
 * folder, ffmpeg progress parsing, and the download listener. The system never starts the services
 * here. prepare creates both for each test and hands their binders to bindService, and await plays
 * the system's part by passing each recorded start intent to startCommand while idling the main
 * looper. State lives in App statics and the database and is read back through row and state,
 * while finished files are checked with Ffmpeg.probe. DownloadListTest reuses these static
 * helpers.
 */
package com.lorlarix.bmm823;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.lorlarix.bmm823.Service.ForegroundService;
import com.lorlarix.bmm823.Service.TranscoderService;

import app.core.DownloadDatabase;
import app.core.MediaUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Ffmpeg;
import standin.StandIns;
import standin.StandInServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    /**
     * The value StandIns.install returns, used as the root of thumbnail and media URLs.
     */
    static String base;
    static Application app;
    /**
     * The controllers of the two services that prepare creates. await forwards start intents to
     * them.
     */
    static ServiceController<ForegroundService> fg;
    static ServiceController<TranscoderService> tr;

    @Before
    public void device() throws Exception {
        prepare();
    }

    /** The device and the system's part: the services exist and bindService hands out their binders. */
    static void prepare() throws Exception {
        base = StandIns.install();
        StandIns.installDevice();
        app = RuntimeEnvironment.getApplication();
        // A new process would start with these empty.
        App.activeDownloads = new JSONArray();
        App.activeTranscodes = new JSONArray();
        fg = Robolectric.buildService(ForegroundService.class).create();
        tr = Robolectric.buildService(TranscoderService.class).create();
        // For each service, its binder is registered for an intent aimed at that class. The app's
        // bindService then connects to the instance created above instead of finding no service.
        for (Class<?> c : Arrays.asList(ForegroundService.class, TranscoderService.class)) {
            android.os.IBinder b = c == ForegroundService.class ? fg.get().onBind(new Intent()) : tr.get().onBind(new Intent());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c), b);
        }
    }

    /** Idles the main looper, running each service start the app records, until cond holds. */
    static boolean await(BooleanSupplier cond, long millis) throws Exception {
        // Unlike ChartTest.await, this returns false on timeout instead of asserting. Because cond
        // is checked only after a settle, it always idles at least 200 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Start.settle(200);
            // getNextStartedService removes each intent as it is read. Intents whose action is not
            // "start" are consumed without being run, and every forwarded start uses start id 1.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (!"start".equals(i.getAction())) continue;
                if (i.getComponent().getClassName().endsWith("ForegroundService")) fg.withIntent(i).startCommand(0, 1);
                else tr.withIntent(i).startCommand(0, 1);
            }
            if (cond.getAsBoolean()) return true;
        }
        return false;
    }

    static JSONObject row(String downId) {
        JSONArray rows = App.getDownloadRows();
        // Linear scan that returns the first row with that downId, or null.
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("downId").equals(downId)) return rows.optJSONObject(i);
        return null;
    }

    static String state(String downId) {
        JSONObject r = row(downId);
        // null when the row is missing, and the empty string when the row has no downstate.
        return r == null ? null : r.optString("downstate");
    }

    static boolean done(String downId) {
        // A download counts as done in either the complete or the finish state.
        return "complete".equals(state(downId)) || "finish".equals(state(downId));
    }

    /** tubeViewActivity as TubeAdapter starts it, once its format rows show. */
    static tubeViewActivity openTube(String id, String title) throws Exception {
        Intent in = new Intent(app, tubeViewActivity.class).putExtra("title", title).putExtra("videoid", id)
                .putExtra("playtime", "03:24").putExtra("thumb", base + "/video/thumb/" + id + ".jpg");
        tubeViewActivity tube = Robolectric.buildActivity(tubeViewActivity.class, in).setup().get();
        // getVisibility() returning 0 is View.VISIBLE, so this waits up to 30 s for the formats to
        // load and for the 720p row to be shown.
        assertTrue(await(() -> tube.formats.length() > 0 && tube.findViewById(R.id.mp4720).getVisibility() == 0, 30000));
        return tube;
    }

    /** Taps a format row and opens the DownFileActivity it starts. */
    static DownFileActivity tap(tubeViewActivity tube, int row) throws Exception {
        tube.findViewById(row).performClick();
        // Waits at most 2000 ms for the tap to start the DownFileActivity.
        Intent next = Start.nextStarted(tube, 2000);
        assertEquals(DownFileActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DownFileActivity.class, next).setup().get();
    }

    static Map<String, String> probe(String name) {
        File f = new File(App.downloadDirPath, name);
        // When the file is missing, the failure message lists the download folder.
        assertTrue(name + " in " + Arrays.toString(new File(App.downloadDirPath).list()), f.isFile());
        return Ffmpeg.probe(f.getPath());
    }

    @Test
    public void downloadFormatRows() throws Exception {
        tubeViewActivity tube = openTube("Pw1Qe2Rt3Yu", "Neon Nights");
        tap(tube, R.id.m4a);
        // The row is recorded as ready right after the tap. The service runs only once await
        // forwards its start.
        assertEquals("ready", state("Pw1Qe2Rt3Yu_128"));
        assertTrue(await(() -> done("Pw1Qe2Rt3Yu_128"), 60000));
        Map<String, String> m4a = probe("Neon Nights.m4a");
        assertEquals("yes", m4a.get("hasAudio"));
        // The m4a must last 2000 ms, within 100 ms either way.
        assertEquals(2000, Long.parseLong(m4a.get("duration")), 100);

        // 720p is video only: its audio comes separately and ffmpeg merges them.
        tap(tube, R.id.mp4720);
        // The 720p video and its separate audio are merged into one file, so the probe must find
        // both a 720 px height and audio.
        assertTrue(await(() -> done("Pw1Qe2Rt3Yu_720p"), 60000));
        Map<String, String> mp4 = probe("Neon Nights.mp4");
        assertEquals("720", mp4.get("height"));
        assertEquals("yes", mp4.get("hasAudio"));

        // 1080p comes with its sound: one download, no merge.
        tap(tube, R.id.mp41080);
        assertTrue(await(() -> done("Pw1Qe2Rt3Yu_1080p"), 60000));
        // Neon Nights.mp4 already exists, so the 1080p file gets the (1) suffix.
        Map<String, String> hd = probe("Neon Nights(1).mp4");
        assertEquals("1920x1080", hd.get("width") + "x" + hd.get("height"));
        assertEquals("yes", hd.get("hasAudio"));

        // mp3: the video, then TranscoderService with the thumbnail as cover.
        tap(tube, R.id.mp3);
        // Done when the mp3 exists, the video row is done and its transcode reads transfinish. The
        // mp3 must carry the cover and the title, and last 2000 ms within 150 ms.
        assertTrue(await(() -> new File(App.downloadDirPath, "Neon Nights.mp3").isFile() && done("Pw1Qe2Rt3Yu_0")
                && "transfinish".equals(row("Pw1Qe2Rt3Yu_0").optString("transstate")), 60000));
        Map<String, String> mp3 = probe("Neon Nights.mp3");
        assertEquals("yes", mp3.get("cover"));
        assertEquals("Neon Nights", mp3.get("title"));
        assertEquals(2000, Long.parseLong(mp3.get("duration")), 150);
    }

    static long starts(Class<?> service) {
        // Counts the service's start intents still held by the shadow. await removes the ones it
        // runs, so this counts only where await has not run.
        return shadowOf(app).getAllStartedServices().stream()
                .filter(i -> "start".equals(i.getAction()) && i.getComponent().getClassName().equals(service.getName())).count();
    }

    @Test
    public void databaseRowsAndDuplicateRefusal() throws Exception {
        DownloadDatabase db = App.dbHelper;
        // Saving v_128 again with new values replaces its row instead of adding one. The resaved
        // row comes back first, ahead of w_0.
        db.saveDownload("v_128", "", "ready", 0, "", 0, "", "m4a", "A.m4a", "v", "A", "t");
        Thread.sleep(5);
        db.saveDownload("w_0", "", "ready", 0, "", 0, "", "mp3", "B.mp3", "w", "B", "t");
        Thread.sleep(5);
        db.saveDownload("v_128", "", "downloading", 40, "", 0, "", "m4a", "A2.m4a", "v", "A2", "t");
        JSONArray rows = App.getDownloadRows();
        assertEquals(2, rows.length());
        assertEquals("v_128", rows.getJSONObject(0).getString("downId"));
        assertEquals("A2.m4a", rows.getJSONObject(0).getString("filename"));
        assertEquals(40, rows.getJSONObject(0).getInt("progress"));
        // A row in the ready or downloading state is pending, a complete row is not, and an error
        // row is pending again.
        assertTrue(db.hasPendingDownload("v_128"));
        db.updateDownloadState("v_128", "complete", 100);
        assertFalse(db.hasPendingDownload("v_128"));
        db.updateDownloadState("v_128", "error", 0);
        assertTrue(db.hasPendingDownload("v_128"));
        // A transcode update sets only the trans fields; downstate stays error.
        db.updateTranscodeState("v_128", "transcoding", 30, "00:05");
        assertEquals("transcoding", row("v_128").getString("transstate"));
        assertEquals(30, row("v_128").getInt("transprogress"));
        assertEquals("00:05", row("v_128").getString("transtime"));
        assertEquals("error", state("v_128"));
        // Removing by id drops only that row. The id "all" removes every row.
        db.removeDownload("v_128");
        assertNull(row("v_128"));
        assertNotNull(row("w_0"));
        db.removeDownload("all");
        assertEquals(0, App.getDownloadRows().length());

        // A second request for a row still pending is refused; a retry (redownload) is not.
        JSONArray formats = new JSONArray(MediaUtils.fetchVideoInfo("Pw1Qe2Rt3Yu"));
        // The second identical request is refused while the first is pending, so the service is
        // started once and only one download is active.
        MediaUtils.queueDownloads("m4a", "", formats, "A", "t", "Pw1Qe2Rt3Yu", false);
        MediaUtils.queueDownloads("m4a", "", formats, "A", "t", "Pw1Qe2Rt3Yu", false);
        Start.settle(300);
        assertEquals(1, starts(ForegroundService.class));
        assertEquals(1, App.activeDownloads.length());
        // Passing true as a retry starts the service again but still leaves a single database row.
        MediaUtils.queueDownloads("m4a", "", formats, "A", "t", "Pw1Qe2Rt3Yu", true);
        Start.settle(300);
        assertEquals(2, starts(ForegroundService.class));
        assertEquals(1, App.getDownloadRows().length());
    }

    static File temp(String name, byte[] data) throws Exception {
        // Files go to the temp folder under the app's external files dir, which
        // moveTempToDownloads reads from.
        File f = new File(app.getExternalFilesDir(null), "temp/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void moveTempToDownloadsNames() throws Exception {
        byte[] data = "bytes".getBytes();
        File t = temp("ffmpegoutput_Clip.mp4", data);
        // The ffmpegoutput_ and temp_mp3convert_ prefixes are stripped, a name already in use gets
        // (1), and other names are kept. Four moves leave four files.
        assertEquals("Clip.mp4", MediaUtils.moveTempToDownloads(app, "ffmpegoutput_Clip.mp4"));
        assertFalse(t.exists());
        assertArrayEquals(data, Files.readAllBytes(new File(App.downloadDirPath, "Clip.mp4").toPath()));
        temp("ffmpegoutput_Clip.mp4", data);
        assertEquals("Clip(1).mp4", MediaUtils.moveTempToDownloads(app, "ffmpegoutput_Clip.mp4"));
        temp("temp_mp3convert_Song.mp3", data);
        assertEquals("Song.mp3", MediaUtils.moveTempToDownloads(app, "temp_mp3convert_Song.mp3"));
        temp("Tune.m4a", data);
        assertEquals("Tune.m4a", MediaUtils.moveTempToDownloads(app, "Tune.m4a"));
        assertEquals(4, new File(App.downloadDirPath).list().length);
    }

    /** A ProgressLogTask for one ffmpeg output line of a conversion of durationMs. */
    static void statsLine(String line, long durationMs) throws Exception {
        // Both classes are instantiated by reflection through their first declared constructor.
        // The callback takes the service, the duration in a one-element array, the target format,
        // the file name and the downId.
        Constructor<?> c = Class.forName("com.lorlarix.bmm823.Service.TranscodeLogCallback").getDeclaredConstructors()[0];
        c.setAccessible(true);
        Object callback = c.newInstance(tr.get(), new long[]{durationMs}, "mp3", "Clip.mp4", "v_720p");
        Constructor<?> t = Class.forName("com.lorlarix.bmm823.Service.ProgressLogTask").getDeclaredConstructors()[0];
        t.setAccessible(true);
        ((Runnable) t.newInstance(callback, line)).run();
    }

    @Test
    public void ffmpegStatsLines() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        tr.get().setListener(events::add);
        // 60.5 s of 180 s gives 60500 / 180000 = 33.6 %, reported as 33. The remaining 119.5 s at
        // speed 2.00x is 59.75 s, shown as 00:59.
        statsLine("size=    1024kB time=00:01:00.50 bitrate= 139.5kbits/s speed=2.00x", 180000);
        assertEquals(1, events.size());
        JSONObject e = events.get(0);
        assertEquals("progress", e.getString("proc"));
        assertEquals("v_720p", e.getString("downId"));
        assertEquals(33, e.getInt("progress"));
        assertEquals("00:59", e.getString("time"));
        // At speed 1.00x with nothing done, 10,000,000 ms remain: 10000 s, shown with hours as
        // 02:46:40.
        statsLine("size=       0kB time=00:00:00.00 bitrate=   0.0kbits/s speed=1.00x", 10_000_000);
        assertEquals(0, events.get(1).getInt("progress"));
        assertEquals("02:46:40", events.get(1).getString("time"));
        // A line without stats publishes nothing, so the count stays at 2.
        statsLine("Stream mapping:", 180000);
        assertEquals(2, events.size());
        // Before the first frame the time is not known yet.
        statsLine("size=       0kB time=N/A bitrate=N/A speed=N/A", 180000);
        // With time N/A, progress is reported as 0.
        assertEquals(0, events.get(2).getInt("progress"));
    }

    @Test
    public void listenerTransitions() throws Exception {
        ForegroundService.DownloadListener l = App.getDownloadListener();
        App.insertDownloadRecord("v_128", "", "ready", 0, "", 0, "", "m4a", "A.m4a", "v", "A", "t");
        // A scan report does not add an active download.
        l.onStatusUpdate("scan", 0, "", 0, "", "A.m4a");
        assertEquals(0, App.activeDownloads.length());
        // A downloading report adds an active entry whose progress is stored as the string "42",
        // and it updates the database row's state and progress.
        l.onStatusUpdate("", 0, "v_128", 42, "downloading", "");
        assertEquals("downloading", App.activeDownloads.getJSONObject(0).getString("gubun"));
        assertEquals("42", App.activeDownloads.getJSONObject(0).getString("progress"));
        assertEquals(42, row("v_128").getInt("progress"));
        assertEquals("downloading", state("v_128"));
        l.onStatusUpdate("", 0, "v_128", 0, "error", "");
        assertEquals("error", state("v_128"));
        // A cancel report changes only the active entry's gubun; the database state stays error.
        l.onStatusUpdate("", 0, "v_128", 0, "cancel", "");
        assertEquals("cancel", App.activeDownloads.getJSONObject(0).getString("gubun"));
        assertEquals("error", state("v_128"));

        // A finished .mp3 is read (processMp3) and scanned in (registerMp3).
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=2", "-c:a", "libmp3lame",
                App.downloadDirPath + "/A.mp3").start();
        assertEquals(0, p.waitFor());
        int items = App.downloadItems.size();
        // Completion keeps the single active entry and adds one download item whose length is
        // 00:00:02.
        l.onStatusUpdate("", 0, "v_128", 100, "complete", "A.mp3");
        assertEquals("complete", state("v_128"));
        assertEquals(1, App.activeDownloads.length());
        assertEquals("complete", App.activeDownloads.getJSONObject(0).getString("gubun"));
        assertEquals(items + 1, App.downloadItems.size());
        assertEquals("A.mp3", App.downloadItems.get(items).getFileName());
        assertEquals("00:00:02", App.downloadItems.get(items).getLength());

        // The mp3 row's video is done: the list shows the .mp3 name and a second later the transcode starts.
        temp("B.mp4", "bytes".getBytes());
        // For gubun mp3, the id argument is JSON holding downId, thumb and fileName. The active
        // list shows the .mp3 name.
        l.onStatusUpdate("", 0, "{downId:w_0,thumb:'http://t/x.jpg',fileName:'B.mp3'}", 100, "mp3", "B.mp4");
        assertEquals("B.mp3", App.activeDownloads.getJSONObject(1).getString("filename"));
        // No transcoder start happens at once; it comes only after the 1200 ms settle.
        assertEquals(0, starts(TranscoderService.class));
        Start.settle(1200);
        // This test starts no ForegroundService, so the first start intent is the transcoder's.
        // Its data extra names the thumb as url and the .mp4 as filename.
        Intent start = shadowOf(app).getAllStartedServices().stream().filter(i -> "start".equals(i.getAction())).findFirst().get();
        JSONObject data = new JSONObject(start.getStringExtra("data"));
        assertEquals("direct", data.getString("gubun"));
        assertEquals("http://t/x.jpg", data.getString("url"));
        assertEquals("B.mp4", data.getString("filename"));

        // An entry left with an empty id is dropped without hiding the entry after it.
        App.activeDownloads = new JSONArray().put(new JSONObject().put("downid", "")).put(ExitTest.running("x"));
        // The upsert drops the empty-id entry and updates the existing "x" entry in place, leaving
        // one entry that holds progress "50".
        App.upsertActiveDownload(ExitTest.running("x").put("progress", 50));
        assertEquals("50", App.activeDownloads.getJSONObject(0).getString("progress"));
        assertEquals(1, App.activeDownloads.length());
        // The transcode list follows the same rule.
        App.activeTranscodes = new JSONArray().put(new JSONObject().put("downid", "")).put(ExitTest.running("x"));
        App.upsertActiveTranscode(ExitTest.running("x"));
        assertEquals(1, App.activeTranscodes.length());
    }

    /** A pair whose video part fails, or whose merge fails, ends in "error", and the next download still runs. */
    @Test
    public void pairFailuresReportErrorAndFreeQueue() throws Exception {
        tubeViewActivity tube = openTube("Pw1Qe2Rt3Yu", "Neon Nights");
        // Only the 720p video part fails, so its pair must end in error while the m4a queued after
        // it still completes.
        StandInServer.failPath("/video/media/Pw1Qe2Rt3Yu/720p.mp4");
        tap(tube, R.id.mp4720);
        tap(tube, R.id.m4a);
        assertTrue(await(() -> "error".equals(state("Pw1Qe2Rt3Yu_720p")) && done("Pw1Qe2Rt3Yu_128"), 40000));
        StandInServer.reset();

        List<String> events = new ArrayList<>();
        // The listener records each report as its id followed by its state, so the merge's outcome
        // can be looked up by that text.
        fg.get().setListener((g, z, id, val, system, name) -> events.add(id + " " + system));
        // Single-byte files are not valid media, so the merge fails and must report v_720p error.
        temp("v.mp4", "x".getBytes());
        temp("a.m4a", "x".getBytes());
        fg.get().mergeVideoAudio("v.mp4", "a.m4a", "Clip.mp4", app.getExternalFilesDir(null) + "/temp/", "v_720p", "mp4");
        assertTrue(await(() -> events.contains("v_720p error"), 10000));
    }
}
