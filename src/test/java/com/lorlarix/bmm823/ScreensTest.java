package com.lorlarix.bmm823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.adapter.FileListAdapter;
import standin.StandIns;
import standin.Start;

/** Every activity of the manifest opens with its callers' extras; list screens bind rows (so each item_* layout inflates). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static String base;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        // Installed once per class; device state is reset before each test instead.
        base = StandIns.install();
    }

    @Before
    public void device() {
        StandIns.installDevice();
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS);
    }

    /**
     * Extras come as key, value pairs; an odd count fails with an index error on the last key.
     */
    private Intent in(Class<?> cls, String... extras) {
        Intent i = new Intent(app, cls);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    private static void ffmpeg(String... args) throws Exception {
        // -nostdin keeps ffmpeg from reading the test's input, -v error limits its output to
        // errors, and -y overwrites files left by an earlier run. ffmpeg must be on the PATH.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        // Normal output is discarded while errors go to the test's stderr; waitFor blocks until
        // ffmpeg ends, and any nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor());
    }

    private String mediaId(File f) {
        // Finds the file's MediaStore row by matching its path in DATA. The file must already be
        // indexed; otherwise the assert fails and names the file.
        try (Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{f.getPath()}, null)) {
            assertTrue(f.getName(), c.moveToFirst());
            // The id gets the 10-character prefix "ALL_SONGS|", which a later extra strips again
            // with substring(10).
            return "ALL_SONGS|" + c.getLong(0);
        }
    }

    private static void rows(View v, Set<String> out) {
        // A RecyclerView counts only if it has an adapter and at least one bound child. The
        // ViewPager2's own inner RecyclerView is skipped because its adapter serves pages, not
        // rows, and the pages are searched below instead.
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null && ((RecyclerView) v).getChildCount() > 0
                && !(v.getParent() instanceof ViewPager2)) {
            out.add(((RecyclerView) v).getAdapter().getClass().getSimpleName());
        }
        if (v instanceof ViewPager2) {
            ViewPager2 pager = (ViewPager2) v;
            for (int p = 0; p < pager.getAdapter().getItemCount(); p++) {
                // Each page is made current without animation and the main looper is idled, so
                // that page is attached before its views are searched. The pager is left on its
                // last page.
                pager.setCurrentItem(p, false);
                shadowOf(Looper.getMainLooper()).idle();
                // Child 0 of a ViewPager2 is its inner RecyclerView; it is not counted itself, but
                // the search continues into the current page's views.
                rows(((ViewGroup) v).getChildAt(0), out);
            }
        } else if (v instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) rows(((ViewGroup) v).getChildAt(c), out);
        }
    }

    /** Opens the screen, checks it is resumed and shows its layout, then waits until the given adapters bind rows. */
    private Activity open(Intent intent, String... adapters) throws Exception {
        // The class comes from the intent's component, so the intent must be explicit.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity a = screen.windowFocusChanged(true).get(); // as the phone gives the shown window focus
        String name = cls.getSimpleName();
        // The lifecycle monitor must report RESUMED; the screen's name labels any failure.
        assertEquals(name, Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a));
        ViewGroup content = a.findViewById(android.R.id.content);
        // Splash sets no layout: its window shows the theme's background.
        assertTrue(name, a instanceof SplashActivity ? a.getWindow().getDecorView().isShown() : content.getChildCount() > 0 && content.getChildAt(0).isShown());
        View guide = a.findViewById(R.id.first);
        if (guide != null && guide.isShown()) guide.performClick(); // the user closes the first-run guide
        View input = a.findViewById(R.id.title);
        if (a instanceof SearchActivity || a instanceof SearchResultActivity) ((EditText) input).setText("봄"); // suggestions come as the user types
        // The keyboard's search runs its search again.
        if (a instanceof editSongImgSearchResult) ((EditText) input).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Set<String> seen = new LinkedHashSet<>();
        // Polls for up to 8 s and settles 300 ms each pass. An adapter seen in any pass stays in
        // the set, and when no adapters are named the loop runs only once.
        long end = System.currentTimeMillis() + 8000;
        do {
            Start.settle(300);
            rows(a.getWindow().getDecorView(), seen);
        } while (!seen.containsAll(Arrays.asList(adapters)) && System.currentTimeMillis() < end);
        assertTrue(name + " binds " + Arrays.toString(adapters) + ", saw " + seen, seen.containsAll(Arrays.asList(adapters)));
        return a;
    }

    @Test
    public void everyScreenOpens() throws Exception {
        // The files go in the public Downloads folder, which is created if it is missing.
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dl.mkdirs();
        // As the app's own MP3s (converted with their cover art): ID3v2 tags and a cover.
        File mp3 = new File(dl, "하늘빛 - 봄날의 기억.mp3"), mp4 = new File(dl, "스텔라걸즈 - 반짝반짝 여름 MV.mp4");
        ffmpeg("-f", "lavfi", "-i", "sine=d=2", "-f", "lavfi", "-i", "color=c=red:s=64x64:d=0.04", "-map", "0:a", "-map", "1:v", "-c:v", "mjpeg",
                "-disposition:v", "attached_pic", "-id3v2_version", "3", "-metadata", "title=봄날의 기억", "-metadata", "artist=하늘빛", mp3.getPath());
        // A 2 s video with sound, for the video screens.
        ffmpeg("-f", "lavfi", "-i", "testsrc=d=2:s=160x120", "-f", "lavfi", "-i", "sine=d=2", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", mp4.getPath());

        Activity splash = open(in(SplashActivity.class));
        // The splash must move on to the main screen, and its intent is reused below to open main.
        Intent main = Start.nextStarted(splash, 15000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        App.insertDownloadRecord("Zx8Cv7Bn6Mq_360p", "", "finish", 100, "", 0, "", "mp4", mp4.getName(), "Zx8Cv7Bn6Mq",
                "스텔라걸즈 - 반짝반짝 여름 MV", base + "/video/thumb/Zx8Cv7Bn6Mq.jpg");
        String audioId = mediaId(mp3), videoId = mediaId(mp4);

        open(main, "MainChartAdapter", "MediaListAdapter2");
        // The quick bar (config appmoaBar "Y") that Main posts shows sdk_notibar.
        Notification bar = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(bar.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.noti_off) != null);
        // Screens opened without adapter names only need to open and show a layout; those named
        // with MediaListAdapter2 must also bind that list.
        open(in(permissionActivity.class));
        open(in(networkerrorActivity.class), "MediaListAdapter2");
        open(in(updateActivity.class), "MediaListAdapter2");
        open(in(exitActivity.class));
        open(in(popupActivity.class));
        // The webview gets the html of the popup entry in the current config.
        open(in(WebviewAcitivy.class, "html", App.appConfig.getJSONObject("popup").getString("html")));
        open(in(SettingActivity.class));
        open(in(SearchActivity.class), "SearchAdapter");
        open(in(SearchResultActivity.class), "SearchAdapter");
        // The subtitle extra carries markup and is passed as is.
        open(in(chartActivity.class, "q", "GN0100", "cate", "장르", "title", "발라드", "subtitle", "<font color='accentcolor'>일간</font>"), "ChartAdapter");
        open(in(artistActivity.class), "ArtistAdapter");
        open(in(artistSongActivity.class, "title", "하늘빛", "id", "100001"), "ArtistSongAdapter");
        open(in(TubeListActivity.class, "title", "봄날의 기억", "artist", "하늘빛"), "TubeAdapter");
        open(in(tubeViewActivity.class, "title", "하늘빛 - 봄날의 기억 (Official MV)", "videoid", "aB3dE5fG7hJ", "playtime", "00:03:35",
                "thumb", base + "/video/thumb/aB3dE5fG7hJ.jpg"));
        // Kept for the FileListAdapter check at the end.
        Activity down = open(in(DownFileActivity.class), "DownloadListAdapter", "MediaListAdapter");
        open(in(fileViewAudio.class, "filename", mp3.getName(), "mediaId", audioId));
        open(in(fileViewVideo.class, "filename", mp4.getName(), "mediaId", videoId));
        // substring(10) drops the "ALL_SONGS|" prefix, leaving the bare MediaStore id, which is
        // appended to the video content URI.
        open(in(videoplayActivity.class, "filename", mp4.getName(), "fileUri", MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + videoId.substring(10)));
        open(in(editSongName.class, "filename", mp3.getName(), "mediaId", audioId));
        open(in(editVideoName.class, "filename", mp4.getName(), "mediaId", videoId));
        open(in(editSongImg.class, "filename", mp3.getName()));
        open(in(editSongImgSearch.class, "filename", "하늘빛 - 봄날의 기억"));
        open(in(editSongImgSearchResult.class, "q", "하늘빛 - 봄날의 기억"), "AlbumArtAdapter");
        open(in(editRingtoneActivity.class, "filename", mp3.getName()));
        // Writing to settings is denied so the ringtone screen stays open on its confirm step. If
        // writing were allowed, the screen would start the editor and finish, and open would not
        // find it resumed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(in(RingtonePermissionActivity.class, "filename", mp3.getName()));

        // FileListAdapter's list has no writer, so no screen shows a row of it: its row layout inflates in a list of the download screen.
        RecyclerView list = down.findViewById(R.id.fragment_recyclerView);
        // A new, empty adapter is used only to create one row view, with the download list as
        // parent and view type 0.
        RecyclerView.Adapter<?> files = new FileListAdapter();
        assertTrue(files.createViewHolder(list, 0).itemView.findViewById(R.id.itemMain) != null);
    }
}
