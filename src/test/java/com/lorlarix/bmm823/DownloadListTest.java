/*
 * Checks the DOWN screen, DownFileActivity, under Robolectric's native graphics. It covers rows
 * that follow download and MP3 conversion state, the conversion controls, redownload, delete and
 * delete-all, a row that still updates after a style change, and the file tab's list and its
 * navigation buttons. Every test begins with DownloadTest.prepare and uses that class's static
 * helpers through the static import: openTube, tap, await, state, row and probe. The two classes
 * therefore share one setup and the same App statics. The helpers here find a list by id and
 * adapter class, and force a fixed layout before reading a row.
 */
package com.lorlarix.bmm823;

import static com.lorlarix.bmm823.DownloadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.StandInServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadListTest {
    @Before
    public void device() throws Exception {
        prepare();
    }

    /**
     * Depth-first search that returns the first RecyclerView with id fragment_recyclerView whose
     * adapter's simple class name equals adapter, or null if there is none. Every RecyclerView
     * with that id must already have an adapter, because its getAdapter() result is dereferenced.
     */
    static RecyclerView list(View root, String adapter) {
        if (root instanceof RecyclerView && root.getId() == R.id.fragment_recyclerView
                && ((RecyclerView) root).getAdapter().getClass().getSimpleName().equals(adapter)) return (RecyclerView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            RecyclerView r = list(((ViewGroup) root).getChildAt(i), adapter);
            if (r != null) return r;
        }
        return null;
    }

    static View item(RecyclerView list, int position) {
        // Measuring at exactly 480x800 and laying out at once creates view holders for the rows in
        // that window without waiting for a frame. position must fall among those rows, or the
        // dereference below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) item(list, position).findViewById(id)).getText().toString();
    }

    static void click(RecyclerView list, int position, int id) {
        item(list, position).findViewById(id).performClick();
    }

    @Test
    public void downPage() throws Exception {
        // Opening the video's screen and tapping its 720p row starts one download and opens the
        // DOWN screen with a single waiting row.
        tubeViewActivity tube = openTube("Zx8Cv7Bn6Mq", "Summer");
        DownFileActivity down = tap(tube, R.id.mp4720);
        RecyclerView rows = list(down.getWindow().getDecorView(), "DownloadListAdapter");
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(text(rows, 0, R.id.subtitle).contains("다운로드 대기중"));
        // The service's progress reports reach the row while it downloads.
        App.getDownloadListener().onStatusUpdate("", 0, "Zx8Cv7Bn6Mq_720p", 42, "downloading", "");
        // Gives the main thread time to carry the progress report of 42 into the row's subtitle.
        Start.settle(2000);
        assertTrue(text(rows, 0, R.id.subtitle).contains("DOWN 42%"));
        // DownloadTest.await also runs the service starts that the app records, so the download
        // really happens. It waits up to 60 s for the finish state.
        assertTrue(await(() -> "finish".equals(state("Zx8Cv7Bn6Mq_720p")), 60000));
        Start.settle(1200);
        // Once finished, the subtitle names the format, and the MP3 conversion button appears.
        assertEquals("MP4 VIDEO HD", text(rows, 0, R.id.subtitle));
        assertEquals(View.VISIBLE, item(rows, 0).findViewById(R.id.mp3trans).getVisibility());

        // Convert the video to MP3: waiting, progress, finished.
        click(rows, 0, R.id.mp3trans);
        // The conversion click first shows the waiting text, before any progress arrives.
        assertTrue(text(rows, 0, R.id.subtitle).contains("변환대기중"));
        // JSONObject accepts the unquoted keys and single-quoted value in this text, so a progress
        // event of 50 with time 00:01 is published as the transcoder's listener would publish it.
        App.getTranscodeListener().publish(new JSONObject("{proc:progress,progress:50,downId:Zx8Cv7Bn6Mq_720p,time:'00:01'}"));
        Start.settle(2000);
        assertTrue(text(rows, 0, R.id.transtext).contains("MP3 변환중 50% 남은시간 00:01"));
        // Done only when the row reads transfinish and the converted file exists. probe then
        // checks that the file carries a cover image.
        assertTrue(await(() -> "transfinish".equals(row("Zx8Cv7Bn6Mq_720p").optString("transstate"))
                && new File(App.downloadDirPath, "Summer.mp3").isFile(), 60000));
        Start.settle(1200);
        assertTrue(text(rows, 0, R.id.transtext).contains("MP3 변환 완료"));
        assertEquals("yes", probe("Summer.mp3").get("cover"));
        click(rows, 0, R.id.mp3transWrapClose);
        // Closing the finished-conversion panel moves transstate on to transfinishExit.
        assertEquals("transfinishExit", row("Zx8Cv7Bn6Mq_720p").getString("transstate"));

        // Redownload fetches fresh stream URLs and downloads again.
        click(rows, 0, R.id.title);
        // Tapping a row's title opens its popup, which holds the redownload and delete actions.
        assertEquals(View.VISIBLE, item(rows, 0).findViewById(R.id.downlistPop).getVisibility());
        click(rows, 0, R.id.redown);
        // The state still reads "finish" from the first download, so the new file is awaited whole.
        assertTrue(await(() -> new File(App.downloadDirPath, "Summer(1).mp4").isFile() && "yes".equals(probe("Summer(1).mp4").get("hasVideo")) && "finish".equals(state("Zx8Cv7Bn6Mq_720p")), 60000));

        // A download the server refuses shows its error state.
        StandInServer.failPath("/video/media/");
        // With media downloads failing, the 360p download ends in error. It is listed above the
        // earlier row, which is why row 0 shows the failure text.
        down = tap(tube, R.id.mp4360);
        rows = list(down.getWindow().getDecorView(), "DownloadListAdapter");
        assertTrue(await(() -> "error".equals(state("Zx8Cv7Bn6Mq_360p")), 60000));
        Start.settle(1200);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(text(rows, 0, R.id.subtitle).contains("다운로드 실패"));

        // Re-download one row and delete the other within the second before its request: the tapped row is requested.
        click(rows, 1, R.id.title);
        // Row 1 is the 720p row: it is redownloaded, and row 0, the failed 360p row, is then
        // deleted straight away.
        click(rows, 1, R.id.redown);
        click(rows, 0, R.id.subtitle);
        click(rows, 0, R.id.del);
        // The deleted row is gone from the database and the list.
        assertNull(row("Zx8Cv7Bn6Mq_360p"));
        assertEquals(1, rows.getAdapter().getItemCount());
        // The redownloaded row is still requested, and it fails because the media path still
        // fails.
        assertTrue(await(() -> "error".equals(state("Zx8Cv7Bn6Mq_720p")), 60000));
        click(rows, 0, R.id.title);
        // alldel empties both the database and the adapter.
        click(rows, 0, R.id.alldel);
        assertEquals(0, App.getDownloadRows().length());
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /** After a style change while the screen was away, the shown DOWN list still follows the downloads. */
    @Test
    public void downPageAfterStyleChange() throws Exception {
        // The record is written before the screen exists, so the screen's list starts with it in
        // the ready state.
        App.insertDownloadRecord("Zx8Cv7Bn6Mq_720p", "", "ready", 0, "", 0, "", "mp4", "Summer.mp4", "Zx8Cv7Bn6Mq", "Summer", "");
        ActivityController<DownFileActivity> dc = org.robolectric.Robolectric.buildActivity(DownFileActivity.class).setup();
        int style = App.style;
        try {
            // Flips the style between 1 and 2; any other starting value becomes 1. The pause and
            // resume stand for the screen being away while the style changes.
            App.style = style == 1 ? 2 : 1;
            dc.pause().resume();
            RecyclerView rows = list(dc.get().getWindow().getDecorView(), "DownloadListAdapter");
            // The report arrives after the resume, and the next assertion requires the shown row
            // to reflect it.
            App.getDownloadListener().onStatusUpdate("", 0, "Zx8Cv7Bn6Mq_720p", 42, "downloading", "");
            Start.settle(1500);
            assertTrue(text(rows, 0, R.id.subtitle).contains("DOWN 42%"));
        } finally {
            // The style and the active download list are restored in finally, even when an
            // assertion fails.
            App.style = style;
            App.activeDownloads = new org.json.JSONArray();
        }
    }

    @Test
    public void filePage() throws Exception {
        byte[] audio;
        // The server's audio bytes make every copy valid media.
        try (InputStream in = new URL(base + "/video/media/Zx8Cv7Bn6Mq/audio.m4a").openStream()) {
            audio = in.readAllBytes();
        }
        // Twenty-five .m4a copies plus a .txt holding the same bytes. The file list shows 25, so
        // the .txt is not listed.
        for (int i = 0; i < 25; i++) Files.write(new File(App.downloadDirPath, "song" + i + ".m4a").toPath(), audio);
        Files.write(new File(App.downloadDirPath, "notes.txt").toPath(), audio);
        org.robolectric.android.controller.ActivityController<DownFileActivity> dc = org.robolectric.Robolectric.buildActivity(DownFileActivity.class).setup();
        DownFileActivity down = dc.get();
        TabLayout tabs = down.findViewById(R.id.tabLayout);
        // Tab 1 is the file tab; selecting it shows the file menu.
        tabs.getTabAt(1).view.performClick();
        Start.settle(1500);
        assertEquals(View.VISIBLE, down.findViewById(R.id.filemenu).getVisibility());
        RecyclerView files = list(down.getWindow().getDecorView(), "MediaListAdapter");
        assertEquals(25, files.getAdapter().getItemCount());
        // After scrolling to the last file and laying out, the first visible row is past 0. The
        // gotop button brings it back to 0.
        files.scrollToPosition(24);
        item(files, 24);
        assertTrue(((LinearLayoutManager) files.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        down.findViewById(R.id.gotop).performClick();
        item(files, 0);
        assertEquals(0, ((LinearLayoutManager) files.getLayoutManager()).findFirstVisibleItemPosition());

        // The home button restarts MainActivity in a cleared task.
        down.findViewById(R.id.home).performClick();
        Intent home = shadowOf(down).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        // Closing finishes the screen. Destroying it must also clear the static goTopButton.
        down.findViewById(R.id.close).performClick();
        assertTrue(down.isFinishing());
        // Closed, the screen leaves none of its views behind.
        dc.pause().stop().destroy();
        assertNull(DownFileActivity.goTopButton);
    }
}
