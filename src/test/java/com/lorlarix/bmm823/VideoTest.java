/*
 * Tests the video search list, the detail screen with its format rows, preview, play buttons and
 * download popup, and the MediaUtils and StreamJsonExporter helpers behind them, against a local
 * HTTP server started once for the class. search opens TubeListActivity with title and artist
 * extras, tap returns the intent a row starts, and detail builds tubeViewActivity from that
 * intent. Start.settle gives network loads real time to finish. Expected sizes come from HEAD
 * requests to the same server, so they follow the served media. Popup counters live in App statics
 * and the "setdata" preferences, and resetting App.downloadPopShown stands for a new process.
 */
package com.lorlarix.bmm823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MediaUtils;
import app.stream.StreamJsonExporter;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

import standin.StandInServer;
import standin.StandIns;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private static String base;

    @BeforeClass
    public static void server() throws Exception {
        // Starts the server once per class and keeps the base URL it returns.
        base = StandIns.install();
    }

    @Before
    public void device() {
        StandIns.installDevice();
        App.downloadPopShown = false; // a new process
    }

    /** The phone starts the app: Splash fetches the config; Main (when asked) applies its popup counters. */
    private static void launch(boolean main) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StandIns.PERMISSIONS);
        // The splash is given up to 20 s to fetch the config and start its next activity.
        Intent next = Start.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get(), 20000);
        if (main) {
            Robolectric.buildActivity(MainActivity.class, next).setup();
            // The settle gives the main screen time to apply its popup counters.
            Start.settle(1500);
        }
    }

    /** TubeListActivity with the extras its callers (ChartAdapter, MediaUtils.openTubeList) pass. */
    private static TubeListActivity search(String title, String artist) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TubeListActivity.class);
        i.putExtra("title", title);
        i.putExtra("artist", artist);
        TubeListActivity a = Robolectric.buildActivity(TubeListActivity.class, i).setup().get();
        Start.settle(1500);
        return a;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    private static String row(Activity a, int pos) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so pos must be a
        // row that is on screen.
        View v = list(a).findViewHolderForAdapterPosition(pos).itemView;
        // The title id comes from the SDK's R and the subtitle id from the app's.
        return ((TextView) v.findViewById(com.lorlarix.sdk.R.id.title)).getText() + " | "
                + ((TextView) v.findViewById(R.id.subtitle)).getText();
    }

    private static Intent tap(Activity a, int pos) {
        list(a).findViewHolderForAdapterPosition(pos).itemView.performClick();
        // Reads the application's queue, so it sees the start made by the row click whichever
        // activity made it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void scrollDown(Activity a) throws Exception {
        NestedScrollView sv = a.findViewById(R.id.scroll_view);
        // Scrolls to the very bottom, which is the content height minus the viewport height, so
        // that the next page loads.
        sv.scrollTo(0, sv.getChildAt(0).getMeasuredHeight() - sv.getMeasuredHeight());
        Start.settle(1500);
    }

    private static tubeViewActivity detail(Intent i) throws Exception {
        tubeViewActivity v = Robolectric.buildActivity(tubeViewActivity.class, i).setup().get();
        Start.settle(2500);
        return v;
    }

    /** The visible format rows with their size text. */
    private static String rows(Activity a) {
        StringBuilder b = new StringBuilder();
        // Each pair is a format row and its size text, listed in the order they appear in the
        // output.
        int[][] ids = {{R.id.mp3, R.id.mp3Text3}, {R.id.m4a, R.id.m4aText3}, {R.id.webm, R.id.webmText3},
                {R.id.mp41080, R.id.mp41080Text3}, {R.id.mp4720, R.id.mp4720Text3}, {R.id.mp4360, R.id.mp4360Text3}};
        for (int[] id : ids) {
            if (a.findViewById(id[0]).getVisibility() == View.VISIBLE) {
                // Each visible row adds its resource entry name and size text. For example, a
                // visible mp3 row adds "mp3=" followed by its text, and entries are separated by
                // spaces.
                b.append(a.getResources().getResourceEntryName(id[0])).append('=').append(((TextView) a.findViewById(id[1])).getText()).append(' ');
            }
        }
        return b.toString().trim();
    }

    private static long size(String id, String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/video/media/" + id + "/" + name).openConnection();
        // HEAD returns Content-Length without the body; getContentLengthLong gives -1 if the
        // header is absent.
        c.setRequestMethod("HEAD");
        return c.getContentLengthLong();
    }

    /** The format rows' sizes; the 1080p row takes the size of the stream listed before it (StreamJsonExporter's rule). */
    private static String sizes(String id) throws Exception {
        long m4a = size(id, "audio.m4a");
        // The 720p row adds the m4a audio size to its video-only stream, while the 1080p row
        // repeats the 360p size.
        return "m4a=" + MediaUtils.formatFileSize(m4a) + " webm=" + MediaUtils.formatFileSize(size(id, "audio.webm"))
                + " mp41080=" + MediaUtils.formatFileSize(size(id, "360p.mp4")) + " mp4720=" + MediaUtils.formatFileSize(size(id, "720p.mp4") + m4a) + " mp4360=" + MediaUtils.formatFileSize(size(id, "360p.mp4"));
    }

    @Test
    public void videoList() throws Exception {
        StandInServer.setConfigOverride("appmoaBanner", "Y");
        launch(false);
        TubeListActivity first = search("봄날의 기억", "하늘빛");
        assertEquals("봄날의 기억 하늘빛", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The first page holds a promo row at position 0 followed by ten videos.
        assertEquals(11, list(first).getAdapter().getItemCount());
        assertEquals("오늘의 추천 | 새로 나온 음악 앱", row(first, 0));
        assertEquals("하늘빛 - 봄날의 기억 (Official MV) | 2 주 전 • 00:03:35 • 하늘빛 Official", row(first, 1));
        assertEquals("봄 노래 모음 1시간 playlist | 1 년 전 • 01:00:00 • Playlist Daily", row(first, 7));
        ImageView thumb = list(first).findViewHolderForAdapterPosition(1).itemView.findViewById(com.lorlarix.sdk.R.id.icon);
        assertEquals(64, thumb.getDrawable().getIntrinsicWidth()); // cropped to the 64dp view; the error drawable is 32 px
        View banner = first.findViewById(R.id.rl_banner_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner container stays visible even though the log shows the banner load failed.
        assertTrue(ShadowLog.getLogsForTag("abc").stream().anyMatch(l -> l.msg.equals("배너광고 수신 실패")));

        scrollDown(first);
        // The second page adds five more rows.
        assertEquals(16, list(first).getAdapter().getItemCount());
        assertEquals("발라드 명곡 모음", row(first, 10).split(" \\| ")[0]);
        scrollDown(first); // 15 videos: no page after the second
        assertEquals(16, list(first).getAdapter().getItemCount());

        Intent open = tap(first, 1);
        assertEquals(tubeViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("하늘빛 - 봄날의 기억 (Official MV)", open.getStringExtra("title"));
        assertEquals("aB3dE5fG7hJ", open.getStringExtra("videoid"));
        assertEquals("00:03:35", open.getStringExtra("playtime"));
        assertEquals(base + "/video/thumb/aB3dE5fG7hJ.jpg", open.getStringExtra("thumb"));
        // Row 0 opens the promo link rather than a video.
        assertEquals(base + "/promo", tap(first, 0).getDataString());

        TubeListActivity second = search("lofi", "");
        assertEquals("lofi study beats to relax | 2 년 전 • 01:30:00 • Lofi Cafe", row(second, 1));
        assertEquals("Yh7Tg6Rf5Ed", tap(second, 1).getStringExtra("videoid"));
        // After the second list is finished, the first list still answers with its own results, so
        // each activity keeps its own data.
        second.finish();
        assertEquals("aB3dE5fG7hJ", tap(first, 1).getStringExtra("videoid"));
    }

    @Test
    public void videoDetail() throws Exception {
        StandInServer.setConfigOverride("downloadPop.used", "Y");
        launch(true);
        tubeViewActivity v = detail(tap(search("봄날의 기억", "하늘빛"), 1));
        SharedPreferences prefs = v.getSharedPreferences("setdata", 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.downPop).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.infoWrap).getVisibility());
        // Showing the popup writes both its own counter and openCount into the "setdata"
        // preferences.
        assertEquals(2, prefs.getInt("downloadpopOpenCount", -1));
        assertEquals(3, prefs.getInt("openCount", -1));
        v.findViewById(R.id.popup1Wrap).performClick(); // link1 "close"
        assertEquals(2, prefs.getInt("downloadpopCloseCount", -1));
        assertEquals(3, prefs.getInt("closeCount", -1));
        assertEquals(View.VISIBLE, v.findViewById(R.id.infoWrap).getVisibility());
        // All six rows are visible here, with the mp3 row text followed by the five sizes in row
        // order.
        assertEquals("mp3=MP3 변환 " + sizes("aB3dE5fG7hJ"), rows(v));

        String stream = base + "/video/media/aB3dE5fG7hJ/360p.mp4";
        // The sound button starts a preview in MediaUtils.player; the second click releases it,
        // leaves the field null and clears App.previewPlaying.
        v.findViewById(R.id.sound).performClick();
        Start.settle(1500);
        assertTrue(MediaUtils.player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MediaUtils.player).getState());
        v.findViewById(R.id.sound).performClick();
        assertNull(MediaUtils.player);
        assertFalse(App.previewPlaying);

        // The video button starts videoplayActivity with the 360p stream URL as its "filename"
        // extra.
        v.findViewById(R.id.video).performClick();
        Intent play = shadowOf(v).getNextStartedActivity();
        assertEquals(stream, play.getStringExtra("filename"));
        VideoView video = Robolectric.buildActivity(videoplayActivity.class, play).setup().get().videoView;
        assertEquals(stream, shadowOf(video).getVideoURIString());
        v.findViewById(R.id.youtube).performClick();
        Intent watch = shadowOf(v).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=aB3dE5fG7hJ", watch.getDataString());
        // The watch intent targets the YouTube app's package explicitly.
        assertEquals("com.google.android.youtube", watch.getPackage());
        v.findViewById(R.id.guide).performClick();
        assertEquals(base + "/guide", shadowOf(v).getNextStartedActivity().getDataString());

        tubeViewActivity w = detail(tap(search("lofi", ""), 1));
        assertEquals(View.GONE, w.findViewById(R.id.downPop).getVisibility()); // once a process
        assertEquals("lofi study beats to relax", ((TextView) w.findViewById(R.id.title)).getText().toString());
        assertEquals("mp3=MP3 변환 " + sizes("Yh7Tg6Rf5Ed"), rows(w));
        w.findViewById(R.id.video).performClick();
        assertEquals(base + "/video/media/Yh7Tg6Rf5Ed/360p.mp4", shadowOf(w).getNextStartedActivity().getStringExtra("filename"));

        StandInServer.failPath("/video/streams"); // the video's formats can't be read: the spinner still stops
        // The detail screen is checked right after its load fails: the progress bar ends
        // INVISIBLE.
        assertEquals(View.INVISIBLE, detail(tap(search("lofi", ""), 1)).findViewById(R.id.progress_bar).getVisibility());
    }

    /** suffix/format/rev/byte of each option StreamJsonExporter lists. */
    private static String options(String json) throws Exception {
        JSONArray a = new JSONArray(json);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            // Each option becomes suffix/format/rev/byte, for example "mp3/audio/0/0".
            b.append(o.get("suffix")).append('/').append(o.get("format")).append('/').append(o.get("rev")).append('/').append(o.get("byte")).append(' ');
        }
        return b.toString().trim();
    }

    private static JSONObject stream(String name, String format, String quality, long size) throws Exception {
        JSONObject o = new JSONObject().put("url", base + "/video/media/Zz1Zz1Zz1Zz/" + name).put("format", format).put("size", size);
        // A quality ending in "p" makes a video stream with that resolution, video-only when the
        // name starts with "only". Any other quality is parsed as an audio bitrate.
        return quality.endsWith("p") ? o.put("resolution", quality).put("videoOnly", name.startsWith("only")) : o.put("bitrate", Integer.parseInt(quality));
    }

    @Test
    public void formatSelection() throws Exception {
        String id = "aB3dE5fG7hJ", media = base + "/video/media/" + id + "/";
        JSONArray formats = new JSONArray(MediaUtils.fetchVideoInfo(id));
        // Expected order: mp3 with zero bytes first, then the 360p video, a 1080p entry that
        // repeats the 360p size, m4a at 128, webm at 160, and a video-only 720p whose byte count
        // adds the m4a size.
        assertEquals("mp3/audio/0/0 mp4/video/360p/" + size(id, "360p.mp4") + " mp4/video/1080p/" + size(id, "360p.mp4") + " m4a/audio/128/" + size(id, "audio.m4a")
                + " webm/audio/160/" + size(id, "audio.webm") + " mp4/video_only/720p/" + (size(id, "720p.mp4") + size(id, "audio.m4a")), options(formats.toString()));
        // The mp3 option takes its URL from the 360p video stream.
        assertEquals(media + "360p.mp4", formats.getJSONObject(0).getString("url"));

        // A combined 720p stream and no 360p: the mp3 option takes the 128 kbps m4a; an empty m4a and other bitrates are left out.
        JSONObject info = new JSONObject().put("id", "Zz1Zz1Zz1Zz").put("title", "t")
                .put("video", new JSONArray().put(stream("720p.mp4", "mp4", "720p", 1)).put(stream("only1080.mp4", "mp4", "1080p", 9))
                        .put(stream("only720.mp4", "mp4", "720p", 7)))
                .put("audio", new JSONArray().put(stream("a.m4a", "m4a", "128", 0)).put(stream("b.webm", "webm", "160", 5)).put(stream("c.m4a", "m4a", "48", 3)));
        StreamJsonExporter exporter = new StreamJsonExporter();
        // Every request gets the hand-built info JSON, so the extractor parses exactly these
        // streams.
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(Request r) {
                return new Response(200, "OK", null, info.toString(), r.url());
            }
        }, null);
        try {
            String json = exporter.buildStreamJson("https://www.youtube.com/watch?v=Zz1Zz1Zz1Zz");
            // The combined 720p stream's byte count is the served file's length, not the size 1
            // given in the info. The mp3 option reports 0 and is listed second, and webm keeps its
            // given size of 5.
            assertEquals("mp4/video/720p/" + size("Zz1Zz1Zz1Zz", "720p.mp4") + " mp3/audio/mp3/0 webm/audio/160/5", options(json));
            // The mp3 option points at the 128 kbps m4a even though that stream's size is 0.
            assertEquals(base + "/video/media/Zz1Zz1Zz1Zz/a.m4a", new JSONArray(json).getJSONObject(1).getString("url"));
        } finally {
            new StreamJsonExporter();
        }

        // No stream info: no rows, and the play buttons start nothing.
        StandInServer.failPath("/video/streams");
        // Built by hand with the same extras a list tap passes.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), tubeViewActivity.class).putExtra("title", "t")
                .putExtra("videoid", id).putExtra("playtime", "00:03:35").putExtra("thumb", "");
        tubeViewActivity v = detail(i);
        assertEquals("", rows(v));
        v.findViewById(R.id.video).performClick();
        v.findViewById(R.id.sound).performClick();
        Start.settle(1200);
        // Neither button starts an activity or creates a player.
        assertNull(shadowOf(v).getNextStartedActivity());
        assertNull(MediaUtils.player);
    }

    @Test
    public void videoIdAndStreamUrl() throws Exception {
        String id = "aB3dE5fG7hJ";
        for (String url : new String[]{"https://www.youtube.com/watch?v=" + id, "https://m.youtube.com/watch?v=" + id + "&list=PL1&t=3",
                "https://youtu.be/" + id + "?t=10", "https://www.youtube.com/embed/" + id, "https://www.youtube.com/v/" + id}) {
            // Accepted forms are the watch link, the mobile link with extra parameters, the short
            // link with a query, and the embed and v paths. The URL is used as the failure
            // message.
            assertEquals(url, id, MediaUtils.extractVideoId(url));
        }
        // The short-link form returns whatever comes before the query, while the watch form below
        // rejects an eight-character id with an empty string.
        assertEquals("short", MediaUtils.extractVideoId("https://youtu.be/short?t=10"));
        assertEquals("", MediaUtils.extractVideoId("https://www.youtube.com/watch?v=tooShort"));
        assertEquals("", MediaUtils.extractVideoId("https://example.com/video"));
        assertEquals("", MediaUtils.extractVideoId(null));

        JSONArray formats = new JSONArray(MediaUtils.fetchVideoInfo(id));
        String at360 = base + "/video/media/" + id + "/360p.mp4";
        // Both "music" and "video" resolve to the 360p stream, and "audio" finds nothing.
        assertEquals(at360, MediaUtils.findUrlByQuality("music", formats));
        assertEquals(at360, MediaUtils.findUrlByQuality("video", formats));
        assertEquals("", MediaUtils.findUrlByQuality("audio", formats));
        // Index 1 is the 360p video, going by the order checked in formatSelection.
        formats.remove(1); // the 360p video
        assertEquals("", MediaUtils.findUrlByQuality("video", formats));
        // findUrlByQuality reads each option's byte, so an option without one throws
        // JSONException.
        formats.getJSONObject(0).remove("byte");
        try {
            MediaUtils.findUrlByQuality("video", formats);
            throw new AssertionError("an option without byte");
        } catch (org.json.JSONException expected) {
        }
        // A video the service doesn't have: its lookup failure comes out, not a NullPointerException.
        try {
            // The lookup failure is rethrown with the extractor's ExtractionException as its
            // cause.
            MediaUtils.fetchVideoInfo("zzzzzzzzzzz");
            throw new AssertionError("an unknown video");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), e.getCause() instanceof org.schabi.newpipe.extractor.exceptions.ExtractionException);
        }
    }

    @Test
    public void downloadPopCounters() throws Exception {
        StandInServer.setConfigOverride("downloadPop.used", "Y");
        launch(false);
        Intent i = tap(search("lofi", ""), 1);
        // Sets the open and close counts before the screen is built, so the popup is shown once
        // and the open count drops to 0.
        App.setDownloadPopCounts(1, 3); // one showing left
        tubeViewActivity v = detail(i);
        assertEquals(View.VISIBLE, v.findViewById(R.id.downPop).getVisibility());
        assertEquals(0, App.downloadPopOpenCount);
        // Following link2 opens the promo page but leaves the popup up and the close count
        // unchanged.
        v.findViewById(R.id.popup2Wrap).performClick(); // link2: the promo page
        assertEquals(base + "/promo", shadowOf(v).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.downPop).getVisibility());
        assertEquals(3, App.downloadPopCloseCount);
        App.downloadPopShown = false;
        // With no showings left, the next detail screen shows no popup.
        assertEquals(View.GONE, detail(i).findViewById(R.id.downPop).getVisibility()); // no showing left

        App.setDownloadPopCounts(3, 1); // one close left
        App.downloadPopShown = false;
        v = detail(i);
        // Closing with one close left writes a close count of 0, while the open count drops from 3
        // to 2.
        v.findViewById(R.id.popup1Wrap).performClick();
        assertEquals(2, v.getSharedPreferences("setdata", 0).getInt("downloadpopOpenCount", -1));
        assertEquals(0, v.getSharedPreferences("setdata", 0).getInt("downloadpopCloseCount", -1));
        App.downloadPopShown = false;
        assertEquals(View.GONE, detail(i).findViewById(R.id.downPop).getVisibility());

        App.setDownloadPopCounts(3, 3);
        App.downloadPopShown = false;
        // When the config switches the popup off, it is not shown and no showing is used up.
        App.appConfig.getJSONObject("downloadPop").put("used", "N");
        assertEquals(View.GONE, detail(i).findViewById(R.id.downPop).getVisibility());
        assertEquals(3, App.downloadPopOpenCount);
    }
}
