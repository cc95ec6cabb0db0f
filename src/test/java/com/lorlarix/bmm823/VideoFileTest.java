/*
 * Runs the video file viewer end to end: opening a Downloads mp4 from a list, playing it, sharing
 * it, converting it to MP3 through TranscoderService, renaming it through editVideoName, and
 * deleting it. The helpers mp4, openRow, tap, next, follow, type, text, shown, assertColor and
 * downloads are statically imported from AudioFileTest, and setUp reuses that class's per-test
 * setup. The conversion runs a real transcode, so the test steps the main looper one task at a
 * time while polling for the output file. convertRules covers the missing-source guard and the
 * remaining-time estimate read from ffmpeg stats lines.
 */
package com.lorlarix.bmm823;

import static com.lorlarix.bmm823.AudioFileTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.fragment.ItemFragment;

import com.google.android.material.tabs.TabLayout;
import com.lorlarix.bmm823.Service.TranscoderService;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Ffmpeg;
import standin.Start;

/**
 * NATIVE graphics gives bitmaps real pixels, which the thumbnail colour checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFileTest {
    @Before
    public void setUp() throws Exception {
        // AudioFileTest.setUp is an instance method, so it is called on a throwaway instance.
        new AudioFileTest().setUp();
    }

    @Test
    public void videoFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The colour, length in seconds and size of each clip reappear later as the thumbnail
        // colour and playtimes such as 00:00:03.
        File four = mp4("four.mp4", "yellow", 3, "320x240");
        File five = mp4("five.mp4", "cyan", 2, "1280x720");
        Activity main = launchMain();
        ActivityController<fileViewVideo> vc = openRow(main, "four", fileViewVideo.class);
        fileViewVideo v = vc.get();
        // The thumbnail and duration load in the background, so the test waits before reading
        // them.
        Start.settle(1000);
        assertEquals("four|00:00:03", text(v, R.id.title) + "|" + text(v, R.id.playtime));
        assertColor(0xffff00, shown(v, R.id.thumb));

        tap(v, R.id.play);
        Intent play = next();
        assertEquals("four.mp4", play.getStringExtra("filename"));
        videoplayActivity p = Robolectric.buildActivity(videoplayActivity.class, play).setup().get();
        assertEquals("file://" + four.getPath(), shadowOf(p.videoView).getVideoURIString());
        tap(v, R.id.share);
        // Sharing goes through a chooser. The inner SEND intent carries a content URI from the
        // FileProvider authority, which is the package name plus ".provider".
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", four), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Convert to MP3: the service's binder goes to the app's bindService, then it runs the recorded start.
        ServiceController<TranscoderService> sc = Robolectric.buildService(TranscoderService.class).create();
        // This is registered before the tap, so the bindService made on the click receives this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TranscoderService.class), sc.get().onBind(new Intent()));
        tap(v, R.id.mp3wrap);
        assertEquals("MP3 변환 대기중", text(v, R.id.mp3_text1));
        Intent start = shadowOf(app).getNextStartedService();
        while (!"start".equals(start.getAction())) start = shadowOf(app).getNextStartedService();
        assertEquals("mp3_file four.mp4", new JSONObject(start.getStringExtra("data")).getString("gubun") + " "
                + new JSONObject(start.getStringExtra("data")).getString("filename"));
        // Delivers the recorded start intent to the created service as start id 1.
        sc.withIntent(start).startCommand(0, 1);
        Set<String> shown = new LinkedHashSet<>();
        File mp3 = new File(downloads(), "four.mp3");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time and records the progress text after each. This
        // catches short-lived percentage texts, and the loop stops once four.mp3 exists or after
        // 20 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !mp3.exists(); ) {
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
            shown.add(text(v, R.id.mp3_text1));
        }
        // The failure message lists every text seen.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("MP3 변환중 \\d+%")));
        assertEquals("동영상 MP3 변환 완료", text(v, R.id.mp3_text1));
        assertEquals(View.VISIBLE, v.findViewById(R.id.closebtn).getVisibility());
        // The file can exist before it is fully written, so the test waits until ffmpeg can read a
        // duration from it.
        waitFor(() -> Ffmpeg.durationMs(mp3.getPath()) > 0, 3000);
        // The result should be within 150 ms of the 3 s source.
        assertEquals(3000, Ffmpeg.durationMs(mp3.getPath()), 150);
        // The MP3 gets an embedded ID3v2 album image.
        assertTrue(new Mp3File(mp3.getPath()).getId3v2Tag().getAlbumImage().length > 0);

        // Rename; the viewer shows and uses the new name. An empty name changes nothing.
        tap(v, R.id.changename);
        editVideoName n = follow(v, editVideoName.class).get();
        assertEquals("four", text(n, R.id.title));
        type(n, R.id.title, "My Clip");
        tap(n, R.id.confirm);
        assertTrue(n.isFinishing());
        assertTrue(new File(downloads(), "My Clip.mp4").exists());
        // Pausing and resuming makes the viewer show the new name.
        vc.pause().resume();
        assertEquals("My Clip", text(v, R.id.title));
        tap(v, R.id.play);
        assertEquals("My Clip.mp4", next().getStringExtra("filename"));
        tap(v, R.id.changename);
        n = follow(v, editVideoName.class).get();
        type(n, R.id.title, "");
        tap(n, R.id.confirm);
        // The empty name leaves Downloads as the renamed mp4, five.mp4 and the converted four.mp3.
        assertEquals(sorted(new String[]{"My Clip.mp4", "five.mp4", "four.mp3"}), sorted(downloads().list()));
        // A rename that fails (the file gone meanwhile) reports no new name.
        App.currentFileName = "My Clip.mp4";
        // The viewer's current name is set first, so the check after the failed rename can tell
        // whether it was overwritten.
        n = Robolectric.buildActivity(editVideoName.class, new Intent().putExtra("filename", "gone.mp4")).setup().get();
        type(n, R.id.title, "Gone Too");
        tap(n, R.id.confirm);
        assertTrue(n.isFinishing());
        assertEquals("My Clip.mp4", App.currentFileName);

        // An HD video from DownFileActivity's FILE page: its frame and length; rename, then delete asks and removes it.
        vc.pause().stop().destroy();
        DownFileActivity down = null;
        // The page is built twice, so that the second visit shows the same rows again.
        for (int visit = 0; visit < 2; visit++) {
            down = Robolectric.buildActivity(DownFileActivity.class).setup().get();
            ((TabLayout) down.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
            Start.settle(1000);
        }
        // Shown again, its thumbnails come from Glide's memory, on the loading thread; they are still dressed.
        RecyclerView rows = ItemFragment.instance.getView().findViewById(R.id.fragment_recyclerView);
        // Every laid-out row's thumbnail still has a colour filter set.
        for (int i = 0; i < rows.getChildCount(); i++) assertNotNull(((ImageView) rows.getChildAt(i).findViewById(R.id.thumbnail)).getColorFilter());
        // This openRow overload finds the row under the fragment's root view rather than the
        // activity's.
        ActivityController<fileViewVideo> hc = openRow(down, ItemFragment.instance.getView(), "five", fileViewVideo.class);
        fileViewVideo h = hc.get();
        Start.settle(1000);
        assertEquals("five|00:00:02", text(h, R.id.title) + "|" + text(h, R.id.playtime));
        assertColor(0x00ffff, shown(h, R.id.thumb));
        tap(h, R.id.changename);
        n = follow(h, editVideoName.class).get();
        type(n, R.id.title, "Five HD");
        tap(n, R.id.confirm);
        File hd = new File(downloads(), "Five HD.mp4");
        assertTrue(hd.exists());
        hc.pause().resume();
        // The first delete tap only shows the confirmation wrap; delete_ok removes the file and
        // finishes the viewer.
        tap(h, R.id.delete);
        assertEquals(View.VISIBLE, h.findViewById(R.id.deleteWrap).getVisibility());
        tap(h, R.id.delete_ok);
        assertFalse(hd.exists());
        assertTrue(h.isFinishing());
    }

    @Test
    public void convertRules() throws Exception {
        // A missing source starts nothing and says so.
        App.startTranscoding("{\"downId\":\"1_gone.mp4\",\"filename\":\"gone.mp4\",\"url\":\"\",\"gubun\":\"mp3_file\",\"del\":\"N\"}");
        // No service start is queued; only the toast is shown.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("파일이 없습니다. 해당 영상 재다운로드 후 시도해 주세요", ShadowToast.getTextOfLatestToast());
        // The time left, from an ffmpeg stats line: (length - time) / speed.
        TranscoderService s = Robolectric.buildService(TranscoderService.class).create().get();
        // Worked example: a 180000 ms length with time 60.5 s at speed 2.0 gives (180000 - 60500)
        // / 2 = 59750 ms, shown as 00:59. With 7200000 ms, time 600 s and speed 0.5, the result is
        // 13200000 ms, shown with hours as 03:40:00.
        assertEquals("00:59", s.estimateRemaining("size=512kB time=00:01:00.50 bitrate=69.8kbits/s speed=2.0x", 180000));
        assertEquals("03:40:00", s.estimateRemaining("size=9kB time=00:10:00.00 bitrate=1kbits/s speed=0.5x", 7200000));
        // A line with no time= or speed= gives an empty string.
        assertEquals("", s.estimateRemaining("  Duration: 00:03:00.00, start: 0.000000", 180000));
    }
}
