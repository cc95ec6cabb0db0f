/*
 * Robolectric tests that run the file screens end to end on real media. ffmpeg builds MP3, M4A,
 * MP4 and PNG files once per JVM, and they are copied into the Downloads folder. The tests then
 * launch the app, open FILE rows and check the intents, files, tags, covers and ringtones that
 * result. Helpers find rows by their visible text, compare colours with a tolerance and drag the
 * range bar with real touch events. setUp resets storage roots and shared App state before each
 * test, so tests can run in any order.
 */
package com.lorlarix.bmm823;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MediaUtils;

import com.google.android.material.tabs.TabLayout;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Ffmpeg;
import standin.StandInServer;
import standin.StandIns;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioFileTest {
    /**
     * Generated media stay here between runs; made skips ffmpeg when the output already exists.
     */
    static final File CACHE = new File("target/test-media");
    /**
     * 24-bit RGB without alpha, compared channel by channel in assertColor. GREEN is 0x008000
     * because that is the value of ffmpeg's named colour "green".
     */
    static final int RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x008000;

    @Before
    public void setUp() throws Exception {
        StandIns.install();
        StandIns.installDevice();
        // As on a phone: Downloads lies in the external storage (FileProvider's external-path root;
        // FileProvider keeps parsed roots per JVM), and App's folder is this test's.
        ShadowEnvironment.setExternalStorageDirectory(downloads().getParentFile().toPath());
        // Emptying sCache makes FileProvider parse its roots again against the folder set above,
        // so content URIs point into this test's storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        App.downloadDirPath = downloads().getPath();
        // Cleared so a cover left by an earlier test is not mistaken for a new pick.
        App.albumArtBitmap = null;
    }

    static File downloads() {
        // Follows the shadowed external storage directory, so after setUp it points inside the
        // test's folder.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Makes a file with Debian's ffmpeg, once per JVM. */
    static File made(String name, String... args) throws Exception {
        // The output name is the cache key: the same name means the same file, whatever the
        // arguments. ffmpeg writes to a tmp- file that is renamed only after success, so an
        // interrupted run never leaves a half-written output under the real name.
        File out = new File(CACHE, name), tmp = new File(CACHE, "tmp-" + name);
        if (!out.exists()) {
            CACHE.mkdirs();
            // -v error keeps ffmpeg quiet and -y overwrites a stale tmp file.
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
            cmd.addAll(Arrays.asList(args));
            cmd.add(tmp.getPath());
            // Input from /dev/null keeps ffmpeg from waiting on the terminal; a non-zero exit
            // fails the test.
            assertEquals(0, new ProcessBuilder(cmd).redirectInput(new File("/dev/null")).inheritIO().start().waitFor());
            assertTrue(tmp.renameTo(out));
        }
        return out;
    }

    static File place(File made, String name) throws Exception {
        File to = new File(downloads(), name);
        // REPLACE_EXISTING lets several tests place the same name, such as one.mp3, again.
        Files.copy(made.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    static File image(String color, int w, int h) throws Exception {
        // For example, image("green", 400, 300) makes green400x300.png, a single 400 by 300 frame
        // of one colour.
        return made(color + w + "x" + h + ".png", "-f", "lavfi", "-i", "color=c=" + color + ":s=" + w + "x" + h + ":d=1", "-frames:v", "1");
    }

    /** An MP3 with ID3 title, artist, album and a cover of one colour. */
    static File mp3(String name, String color, int seconds, String title, String artist, String album) throws Exception {
        // The audio is a 440 Hz tone, the 200 by 200 image is added as an attached picture encoded
        // as JPEG, and the tags are written as ID3v2.3.
        return place(made(name, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-i", image(color, 200, 200).getPath(),
                "-map", "0:a", "-map", "1:v", "-c:a", "libmp3lame", "-b:a", "64k", "-c:v", "mjpeg", "-id3v2_version", "3",
                "-metadata", "title=" + title, "-metadata", "artist=" + artist, "-metadata", "album=" + album, "-disposition:v", "attached_pic"), name);
    }

    /** An MP3 whose ID3v2 tag has no picture. */
    static File coverless(String name, int seconds) throws Exception {
        // Cached as nocover-<name>, so it never collides with a covered MP3 placed under the same
        // name.
        return place(made("nocover-" + name, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "libmp3lame",
                "-id3v2_version", "3", "-metadata", "artist=Artist C"), name);
    }

    static File m4a(String name, int seconds) throws Exception {
        // AAC in an m4a with no tags, so the app has to get the length from the player.
        return place(made(name, "-f", "lavfi", "-i", "sine=frequency=300:duration=" + seconds, "-c:a", "aac"), name);
    }

    /** A video of one colour with a tone. */
    static File mp4(String name, String color, int seconds, String size) throws Exception {
        // -shortest ends the file with the shorter stream; here both last the given number of
        // seconds.
        return place(made(name, "-f", "lavfi", "-i", "color=c=" + color + ":s=" + size + ":r=10:d=" + seconds, "-f", "lavfi", "-i",
                "sine=duration=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest"), name);
    }

    /** Splash to MainActivity as the user who allows what it asks, then its FILE tab. */
    static Activity launchMain() throws Exception {
        // Granting StandIns.PERMISSIONS in advance makes every permission request succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StandIns.PERMISSIONS);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent the splash screen starts, which Start.nextStarted
        // returns with 15000 as its time limit.
        Activity main = Robolectric.buildActivity(MainActivity.class, Start.nextStarted(splash, 15000)).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Clicks every tab titled FILE, so the FILE page is created and has a view.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if ("FILE".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).view.performClick();
        return main;
    }

    /** Taps the FILE page's row of that title and runs the screen it starts. */
    static <T extends Activity> ActivityController<T> openRow(Activity main, String title, Class<T> cls) throws Exception {
        // Gives the background file reload time to fill the list before the rows are searched.
        Start.settle(1000);
        // Reads the live page through CacheRefresher.instance, so a FILE page must have been
        // created first.
        return openRow(main, app.fragment.CacheRefresher.instance.getView(), title, cls);
    }

    /** The same on the FILE page whose view is given. */
    static <T extends Activity> ActivityController<T> openRow(Activity main, View page, String title, Class<T> cls) throws Exception {
        RecyclerView rv = page.findViewById(R.id.fragment_recyclerView);
        View row = null;
        // The trailing | means the row's first text must equal the title exactly: "one" matches a
        // row starting "one|" but not "one two|". If several match, the last one wins.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).startsWith(title + "|")) row = rv.getChildAt(i);
        assertNotNull("row " + title, row);
        row.performClick();
        return follow(main, cls);
    }

    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) throws Exception {
        // The started intent must name exactly cls, and the screen is then built from that same
        // intent, extras included.
        Intent i = Start.nextStarted(from, 3000);
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    static Intent next() {
        // Takes the next started activity intent off the application's queue; null when there is
        // none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Collects a view tree's text depth first, each TextView followed by |, so two labels "a" and
     * "b" give "a|b|".
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events or an input method.
     */
    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Polls through Start.settle(100) until done is true or the limit in milliseconds has passed,
     * then asserts once more, so a success right at the deadline still passes.
     */
    static void waitFor(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Start.settle(100);
        assertTrue(done.getAsBoolean());
    }

    static int centre(Bitmap b) {
        // Samples only the centre pixel, which is enough to identify the solid-colour images made
        // here.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static int shown(Activity a, int id) {
        // Throws ClassCastException unless the ImageView holds a BitmapDrawable.
        return centre(((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap());
    }

    static Bitmap cover(File mp3) throws Exception {
        // Reads the embedded picture straight from the file's ID3v2 tag, not through the app.
        byte[] b = new Mp3File(mp3.getPath()).getId3v2Tag().getAlbumImage();
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    static void assertColor(int rgb, int argb) {
        // Compares blue, green and red (shifts 0, 8 and 16) and ignores alpha. Each channel may
        // differ by at most 23 to allow for JPEG and scaling error, so 0x008000 against 0xff078010
        // passes.
        for (int s = 0; s < 24; s += 8)
            assertTrue(Integer.toHexString(argb) + " is not " + Integer.toHexString(rgb), Math.abs((rgb >> s & 255) - (argb >> s & 255)) < 24);
    }

    static void canWrite(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the WRITE_SETTINGS app op for this uid and package; MODE_ERRORED is the denied
        // state the app has to handle.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static String ringtonePath(Activity a) {
        // Null while no default ringtone has been set.
        Uri u = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE);
        if (u == null) return null;
        // Turns the ringtone URI back into a file path through the _data column.
        try (Cursor c = a.getContentResolver().query(u, new String[]{"_data"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static RangeSeekBar<?> bar(Activity r) {
        // The range bar is the first child of seekbarWrap.
        return (RangeSeekBar<?>) ((ViewGroup) r.findViewById(R.id.seekbarWrap)).getChildAt(0);
    }

    /** Drags a thumb of the range bar (0 start, 1 end) to a fraction of its track, as a finger would. */
    static void drag(RangeSeekBar<?> bar, int thumb, double to) throws Exception {
        // RangeSeekBar keeps its side padding in a private field; the usable track is the width
        // minus twice that padding.
        Field f = RangeSeekBar.class.getDeclaredField("padding");
        f.setAccessible(true);
        float pad = f.getFloat(bar), span = bar.getWidth() - 2 * pad, y = bar.getHeight() / 2f;
        // Assumes each thumb still sits at its end of the track: thumb 0 at the left, thumb 1 at
        // the right. With pad 20 and span 600, the end thumb starts at x0 = 620 and to = 4/6 gives
        // x1 = 420.
        float x0 = pad + thumb * span, x1 = (float) (pad + to * span);
        long t = android.os.SystemClock.uptimeMillis();
        // DOWN, MOVE and UP on the centre line, 10 ms apart, form one gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
    }

    static editRingtoneActivity ringtoneScreen(String name) {
        // Built directly with a filename extra, without going through the file viewer.
        return Robolectric.buildActivity(editRingtoneActivity.class, new Intent().putExtra("filename", name)).setup().get();
    }

    @Test
    public void audioFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // one.mp3 has a 6 s tone, a red cover and full tags; three.m4a gives the list a second row
        // that is not an MP3.
        File one = mp3("one.mp3", "red", 6, "Song One", "Artist A", "Album A");
        m4a("three.m4a", 5);
        Activity main = launchMain();
        ActivityController<fileViewAudio> vc = openRow(main, "one", fileViewAudio.class);
        fileViewAudio v = vc.get();
        Start.settle(500);
        assertEquals("one", text(v, R.id.title));
        // The length is shown as hh:mm:ss.
        assertEquals("00:00:06", text(v, R.id.playtime));
        // The viewer shows the red cover from the tag.
        assertColor(RED, shown(v, R.id.thumb));

        tap(v, R.id.play);
        // Play hands the file to another app as a content URI from the app's .provider authority,
        // with read permission granted.
        Intent play = next();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", one), play.getData());
        assertNotEquals(0, play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        tap(v, R.id.share);
        // Share goes through a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the same
        // content URI.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(play.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        tap(v, R.id.youtube);
        assertEquals("www.youtube.com", next().getData().getHost());
        tap(v, R.id.guide);
        // The guide button opens the link stored under "guide" in App.appConfig.
        assertEquals(App.appConfig.getString("guide"), next().getDataString());

        // Rename an MP3: the name and its tags; the viewer shows the new name on return.
        tap(v, R.id.changename);
        editSongName n = follow(v, editSongName.class).get();
        assertEquals("one|Artist A|Album A", text(n, R.id.title) + "|" + text(n, R.id.artist) + "|" + text(n, R.id.album));
        type(n, R.id.title, "First Song");
        type(n, R.id.artist, "Artist Z");
        type(n, R.id.album, "Album Z");
        tap(n, R.id.confirm);
        // Confirm closes the editor once the rename and tag write are done.
        assertTrue(n.isFinishing());
        File renamed = new File(downloads(), "First Song.mp3");
        ID3v2 tag = new Mp3File(renamed.getPath()).getId3v2Tag();
        assertEquals("First Song|Artist Z|Album Z", tag.getTitle() + "|" + tag.getArtist() + "|" + tag.getAlbum());
        // The old file is gone, so the rename moved the file rather than copying it.
        assertFalse(one.exists());
        // A pause and resume makes the viewer reload its title.
        vc.pause().resume();
        assertEquals("First Song", text(v, R.id.title));
        // An empty new name changes nothing; with a changed artist the tag is saved under the same name.
        tap(v, R.id.changename);
        n = follow(v, editSongName.class).get();
        type(n, R.id.title, "");
        tap(n, R.id.confirm);
        assertTrue(n.isFinishing());
        // The folder still holds exactly the two files.
        assertEquals(Arrays.asList("First Song.mp3", "three.m4a"), sorted(downloads().list()));
        tap(v, R.id.changename);
        n = follow(v, editSongName.class).get();
        type(n, R.id.title, "");
        type(n, R.id.artist, "Artist Y");
        tap(n, R.id.confirm);
        assertEquals(Arrays.asList("First Song.mp3", "three.m4a"), sorted(downloads().list()));
        // Only the tag changed; the file kept its name.
        assertEquals("Artist Y", new Mp3File(renamed.getPath()).getId3v2Tag().getArtist());
        vc.pause().resume();
        assertEquals("First Song", text(v, R.id.title));

        tap(v, R.id.changeimg);
        // For an MP3, the cover button goes straight to editSongImg.
        assertEquals(editSongImg.class.getName(), next().getComponent().getClassName());
        // Ringtone: without the write-settings right the popup leads to the settings screen first.
        canWrite(false);
        tap(v, R.id.ringtone);
        // The permission popup replaces the viewer's content.
        assertEquals(View.VISIBLE, v.findViewById(R.id.popup).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.content).getVisibility());
        tap(v, R.id.confirm);
        Intent settings = next();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        canWrite(true);
        // Coming back with the right granted starts the ringtone editor by itself, for the current
        // file name.
        vc.pause().resume();
        Intent ring = next();
        assertEquals(editRingtoneActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("First Song.mp3", ring.getStringExtra("filename"));

        tap(v, R.id.delete);
        // Delete asks first; the file stays until delete_ok is tapped.
        assertEquals(View.VISIBLE, v.findViewById(R.id.deleteWrap).getVisibility());
        assertTrue(renamed.exists());
        tap(v, R.id.delete_ok);
        assertFalse(renamed.exists());
        // A completed delete closes the viewer.
        assertTrue(v.isFinishing());

        // An m4a: its length from the player, no cover change, a plain rename without tag fields.
        vc.pause().stop().destroy();
        // The first viewer has been torn down, so this viewer is the only one alive.
        ActivityController<fileViewAudio> mc = openRow(main, "three", fileViewAudio.class);
        fileViewAudio m = mc.get();
        assertEquals("00:00:05", text(m, R.id.playtime));
        tap(m, R.id.changeimg);
        // No screen is started for a cover change on a file that is not an MP3.
        assertNull(next());
        assertEquals("지원하지 않는 형식의 파일입니다.", ShadowToast.getTextOfLatestToast());
        tap(m, R.id.changename);
        n = follow(m, editSongName.class).get();
        // The artist field is hidden for files that are not MP3s.
        assertEquals(View.GONE, n.findViewById(R.id.artist).getVisibility());
        type(n, R.id.title, "Third: Live");
        tap(n, R.id.confirm);
        // The colon becomes an underscore in the file name, so "Third: Live" gives Third_
        // Live.m4a.
        assertEquals(Arrays.asList("Third_ Live.m4a"), sorted(downloads().list()));
        mc.pause().resume();
        assertEquals("Third_ Live", text(m, R.id.title));
    }

    static List<String> sorted(String[] names) {
        List<String> l = new ArrayList<>(Arrays.asList(names));
        l.sort(null);
        return l;
    }

    @Test
    public void cover() throws Exception {
        // Songs without a cover get one.
        File one = coverless("one.mp3", 6);
        File two = coverless("two.mp3", 4);
        Activity main = launchMain();
        ActivityController<fileViewAudio> vc = openRow(main, "one", fileViewAudio.class);
        tap(vc.get(), R.id.changeimg);
        ActivityController<editSongImg> ec = follow(vc.get(), editSongImg.class);
        editSongImg e = ec.get();
        // The cover editor shows the song's length, 00:00:06 for the 6 s file.
        assertEquals("00:00:06", text(e, R.id.playtime));
        // Gallery: the picker, then the crop screen, whose square crop becomes the new cover.
        tap(e, R.id.gallery);
        // The gallery button starts a chooser for a result; its EXTRA_INTENT is the image
        // GET_CONTENT.
        IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
        // Answers the picker with a green 400 by 300 PNG.
        shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("green", 400, 300))));
        IntentForResult crop = shadowOf(e).getNextStartedActivityForResult();
        // The picked image then goes to the UCrop screen.
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The crop screen is really run, and its result is passed back to the editor.
        Activity c = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        shadowOf(e).receiveResult(crop.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // A square crop of a 400 by 300 image is 300 by 300, kept in App.albumArtBitmap.
        assertEquals("300x300", App.albumArtBitmap.getWidth() + "x" + App.albumArtBitmap.getHeight());
        Start.settle(300);
        assertColor(GREEN, shown(e, R.id.thumb));
        tap(e, R.id.save);
        waitFor(e::isFinishing, 5000);
        Bitmap saved = cover(one);
        // Saving scales the 300 px crop up to 500 by 500 before embedding it.
        assertEquals("500x500", saved.getWidth() + "x" + saved.getHeight());
        assertColor(GREEN, centre(saved));
        ec.pause().stop().destroy();
        vc.pause().resume();
        Start.settle(500);
        // After resume, the viewer shows the new green cover read from the file.
        assertColor(GREEN, shown(vc.get(), R.id.thumb));

        // Search: album images from the album-art search, more on scrolling; a tap takes one.
        vc.pause().stop().destroy();
        vc = openRow(main, "two", fileViewAudio.class);
        tap(vc.get(), R.id.changeimg);
        ec = follow(vc.get(), editSongImg.class);
        tap(ec.get(), R.id.search);
        ActivityController<editSongImgSearch> sc = follow(ec.get(), editSongImgSearch.class);
        // The search screen opens with the file's base name as the query.
        assertEquals("two", text(sc.get(), R.id.title));
        type(sc.get(), R.id.title, "love");
        tap(sc.get(), R.id.confirm);
        // Confirm starts the result screen with the typed query in "q".
        Intent ri = Start.nextStarted(sc.get(), 2000);
        assertEquals("love", ri.getStringExtra("q"));
        // As on a phone, the window gets its focus (after the first layout) before the answer arrives.
        CountDownLatch focused = new CountDownLatch(1);
        // A single io thread blocked on the latch holds back the search's io work until focus has
        // been given.
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.execute(() -> {
            try {
                focused.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The result screen's io work goes to that blocked executor; the handler is reset right
        // after setup so later code uses the normal io scheduler.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.from(io));
        ActivityController<editSongImgSearchResult> rc = Robolectric.buildActivity(editSongImgSearchResult.class, ri).setup();
        RxJavaPlugins.setIoSchedulerHandler(null);
        // Focus comes first, then the latch is released, so the answer arrives after focus.
        rc.windowFocusChanged(true);
        focused.countDown();
        RecyclerView rv = rc.get().findViewById(R.id.recyclerView);
        // The first page holds 20 images in a grid with two columns.
        waitFor(() -> rv.getAdapter().getItemCount() == 20, 5000);
        assertEquals(2, ((androidx.recyclerview.widget.GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        // Scrolling far past the end loads 5 more, 25 in all.
        rv.scrollBy(0, 10000);
        waitFor(() -> rv.getAdapter().getItemCount() == 25, 5000);
        // shutdown lets the executor end once its queued work is done.
        io.shutdown();
        Start.settle(500);
        // The last visible cell is picked, and its centre colour is kept to compare with the saved
        // cover.
        View cell = rv.getChildAt(rv.getChildCount() - 1);
        int picked = centre(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.albumart)).getDrawable()).getBitmap());
        cell.performClick();
        // Picking sets App.albumArtBitmap and closes both search screens.
        waitFor(() -> App.albumArtBitmap != null && rc.get().isFinishing() && sc.get().isFinishing(), 5000);
        ec.pause().resume();
        Start.settle(300);
        assertColor(picked, shown(ec.get(), R.id.thumb));
        tap(ec.get(), R.id.save);
        waitFor(ec.get()::isFinishing, 5000);
        assertColor(picked, centre(cover(two)));
        // Embedding the cover keeps the audio intact: still 4 seconds.
        assertEquals(4, new Mp3File(two.getPath()).getLengthInSeconds());
        ec.pause().stop().destroy();
        vc.pause().resume();
        Start.settle(500);
        assertColor(picked, shown(vc.get(), R.id.thumb));
    }

    @Test
    public void ringtone() throws Exception {
        File one = mp3("one.mp3", "red", 6, "Song One", "Artist A", "Album A");
        m4a("three.m4a", 5);
        Activity main = launchMain();
        fileViewAudio v = openRow(main, "one", fileViewAudio.class).get();
        tap(v, R.id.ringtone);
        editRingtoneActivity r = follow(v, editRingtoneActivity.class).get();
        RangeSeekBar<?> bar = bar(r);
        // The bar covers the whole file in seconds, 0 to 6.
        assertEquals("0..6", bar.getAbsoluteMinValue() + ".." + bar.getAbsoluteMaxValue());
        // Dragging to 2/6 and 4/6 of the track gives a range of 2 to 4 s.
        drag(bar, 0, 2 / 6.0);
        drag(bar, 1, 4 / 6.0);
        assertEquals("2..4", r.startSeconds + ".." + r.endSeconds);
        // Preview plays from the start of the range and stops at its end.
        tap(r, R.id.bellplay);
        Start.settle(300);
        MediaPlayer p = editRingtoneActivity.getMediaPlayer(r);
        assertTrue(p.isPlaying());
        // The preview starts at the range start, so the position lies between 2000 and 4000 ms.
        assertTrue(p.getCurrentPosition() >= 2000 && p.getCurrentPosition() < 4000);
        assertEquals("벨소리 미리듣기 중지", text(r, R.id.bell_playText1));
        // The player is released once the range end is reached, and the button text goes back.
        waitFor(() -> editRingtoneActivity.getMediaPlayer(r) == null, 3000);
        assertEquals("벨소리 미리듣기", text(r, R.id.bell_playText1));
        // Save with the whole-file choice: the file itself becomes the default ringtone.
        tap(r, R.id.bellsave);
        // The whole-file choice copies the file unchanged into Downloads/ringtone and sets that
        // copy as the ringtone.
        File whole = new File(downloads(), "ringtone/one.mp3");
        assertEquals(whole.getPath(), ringtonePath(r));
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(whole.toPath()));
        assertTrue(r.isFinishing());
        // An m4a, range 1..3 cut by ffmpeg.
        fileViewAudio v2 = openRow(main, "three", fileViewAudio.class).get();
        tap(v2, R.id.ringtone);
        editRingtoneActivity r2 = follow(v2, editRingtoneActivity.class).get();
        assertEquals(5, bar(r2).getAbsoluteMaxValue());
        drag(bar(r2), 0, 1 / 5.0);
        drag(bar(r2), 1, 3 / 5.0);
        // rg_btn2 selects the range instead of the whole file.
        r2.findViewById(R.id.rg_btn2).performClick();
        tap(r2, R.id.bellsave);
        waitFor(r2::isFinishing, 5000);
        File cut = new File(downloads(), "ringtone/three.m4a");
        assertEquals(cut.getPath(), ringtonePath(r2));
        // A range of 1 to 3 gives a cut of 2000 ms, within 150 ms.
        assertEquals(2000, Ffmpeg.durationMs(cut.getPath()), 150);
    }

    @Test
    public void fileNameRules() throws Exception {
        // Each run of unsafe characters becomes one underscore, so "//" gives a single _, while
        // the space after ":" is kept.
        assertEquals("a_b_c", MediaUtils.sanitizeFileName("a.b//c"));
        assertEquals("AC_DC_ Live_", MediaUtils.sanitizeFileName("AC/DC: Live?"));
        // The emoji, a surrogate pair, is dropped, and Hangul letters stay.
        assertEquals("노래 Song", MediaUtils.sanitizeFileName("노래 Song\uD83C\uDFB5"));
        new File(downloads(), "song.mp3").createNewFile();
        new File(downloads(), "song(1).mp3").createNewFile();
        // With song.mp3 and song(1).mp3 taken, the next free name is song(2).mp3; a free name
        // comes back unchanged.
        assertEquals("song(2).mp3", MediaUtils.uniqueFileName(downloads().getPath(), "song.mp3"));
        assertEquals("new.mp3", MediaUtils.uniqueFileName(downloads().getPath(), "new.mp3"));
        assertEquals("00:00:06", MediaUtils.formatDuration(6));
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("01:02:05", MediaUtils.formatDuration(3725));
    }

    @Test
    public void ringtoneRules() throws Exception {
        mp3("one.mp3", "red", 6, "Song One", "Artist A", "Album A");
        // 601 s is one second over ten minutes.
        mp3("long.mp3", "red", 601, "Long", "Artist A", "Album A");
        // Without the write-settings right, saving opens the settings screen and copies nothing.
        editRingtoneActivity r = ringtoneScreen("one.mp3");
        canWrite(false);
        tap(r, R.id.bellsave);
        Intent settings = next();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNotEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Nothing is copied while the right is missing.
        assertFalse(new File(downloads(), "ringtone").exists());
        assertNull(ringtonePath(r));
        // Saved twice, the second copy gets a free name.
        canWrite(true);
        tap(r, R.id.bellsave);
        tap(ringtoneScreen("one.mp3"), R.id.bellsave);
        // The second save of one.mp3 becomes one(1).mp3, and that copy is the ringtone.
        assertEquals(new File(downloads(), "ringtone/one(1).mp3").getPath(), ringtonePath(r));
        // Over 10 minutes: neither the whole file nor the whole range; a shorter range is cut.
        editRingtoneActivity l = ringtoneScreen("long.mp3");
        assertEquals(601, bar(l).getAbsoluteMaxValue());
        tap(l, R.id.bellsave);
        assertEquals("벨소리는 10분 이내로 설정해주세요.", ShadowToast.getTextOfLatestToast());
        l.findViewById(R.id.rg_btn2).performClick();
        // Reset so the next check sees a new toast and not the previous one.
        ShadowToast.reset();
        tap(l, R.id.bellsave);
        assertEquals("벨소리는 10분 이내로 설정해주세요.", ShadowToast.getTextOfLatestToast());
        // A refused save leaves the screen open.
        assertFalse(l.isFinishing());
        // The end thumb at 300/601 of the track gives a range of about 300 s, which is allowed.
        drag(bar(l), 1, 300 / 601.0);
        tap(l, R.id.bellsave);
        waitFor(l::isFinishing, 5000);
        assertEquals(new File(downloads(), "ringtone/long.mp3").getPath(), ringtonePath(l));
        // The start is still 0, so the cut lasts as long as the range end in milliseconds, within
        // one second.
        assertEquals(l.endSeconds * 1000, Ffmpeg.durationMs(ringtonePath(l)), 1000);
        // Moving the start while the preview plays restarts it there.
        editRingtoneActivity s = ringtoneScreen("one.mp3");
        tap(s, R.id.bellplay);
        Start.settle(300);
        drag(bar(s), 0, 3 / 6.0);
        // Runs the main-thread work queued by the drag, so the restart has happened before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer p = editRingtoneActivity.getMediaPlayer(s);
        assertTrue(p.isPlaying());
        assertTrue(p.getCurrentPosition() >= 3000);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void rowRebound() throws Exception {
        // A FILE row rebound before its MP3 cover has loaded shows the thumbnail of the item it holds now.
        mp3("one.mp3", "red", 2, "Song One", "Artist A", "Album A");
        // A plain Activity is enough as the adapter's context.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<android.support.v4.media.MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Two items with media ids ALL_SONGS|1 and ALL_SONGS|2; only the second has a cached
        // drawable.
        for (String n : new String[]{"one.mp3", "two.mp3"})
            items.add(new android.support.v4.media.MediaBrowserCompat.MediaItem(new android.support.v4.media.MediaDescriptionCompat.Builder()
                    .setMediaId("ALL_SONGS|" + (items.size() + 1)).setTitle(n).setSubtitle("Artist A").build(), 0));
        RecyclerView.Adapter rows = new app.core.MediaListAdapter2(a, null, items, null, null, 0);
        cache.ImageCache cached = new cache.ImageCache();
        android.graphics.drawable.Drawable blue = new android.graphics.drawable.ColorDrawable(0xff0000ff);
        cached.drawables.put(items.get(1).getMediaId(), blue);
        ((app.core.MediaListAdapter2) rows).setCache(cached);
        // One holder is bound to row 0 and then, before that row's cover can load, to row 1.
        RecyclerView.ViewHolder row = rows.onCreateViewHolder(new android.widget.FrameLayout(a), 0);
        rows.onBindViewHolder(row, 0);
        rows.onBindViewHolder(row, 1);
        Start.settle(2000);
        // After the wait, the holder must show row 1's cached blue drawable and not row 0's late
        // cover.
        assertSame(blue, ((ImageView) row.itemView.findViewById(R.id.thumbnail)).getDrawable());
    }

    /**
     * Builds DownloadEntry rows whose index is their position, so entries("a", "b") gives index 0
     * for a and 1 for b.
     */
    static ArrayList<app.model.DownloadEntry> entries(String... names) {
        ArrayList<app.model.DownloadEntry> l = new ArrayList<>();
        for (String n : names) {
            app.model.DownloadEntry d = new app.model.DownloadEntry();
            d.setIndex(l.size());
            d.setFileName(n);
            l.add(d);
        }
        return l;
    }

    @Test
    public void coverRules() throws Exception {
        // A tagless MP3 gets an ID3v2 tag; the cover is the picture scaled to 500 px high.
        File bare = place(made("bare.mp3", "-f", "lavfi", "-i", "sine=duration=3", "-c:a", "libmp3lame", "-id3v2_version", "0"), "bare.mp3");
        // Confirms the source file starts without an ID3v2 tag.
        assertFalse(new Mp3File(bare.getPath()).hasId3v2Tag());
        // Entries of other files in the download and transcode lists are left as they were.
        App.downloadItems = entries("other.mp3");
        App.transcodeItems = entries("t0.mp4");
        editSongImg e = Robolectric.buildActivity(editSongImg.class, new Intent().putExtra("filename", "bare.mp3")).setup().get();
        // The 400 by 200 picture scaled to 500 px high comes out as 1000 by 500.
        MediaUtils.embedBitmapCover(e, "bare.mp3", "auto", BitmapFactory.decodeFile(image("green", 400, 200).getPath()), "");
        waitFor(e::isFinishing, 5000);
        // Neither list holds bare.mp3, so their entries keep their names.
        assertEquals("other.mp3|t0.mp4", App.downloadItems.get(0).getFileName() + "|" + App.transcodeItems.get(0).getFileName());
        Mp3File f = new Mp3File(bare.getPath());
        Bitmap c = cover(bare);
        assertEquals("1000x500", c.getWidth() + "x" + c.getHeight());
        assertColor(GREEN, centre(c));
        assertEquals(3, f.getLengthInSeconds());
        // No temporary or extra file is left in Downloads.
        assertEquals(Arrays.asList("bare.mp3"), sorted(downloads().list()));
        // Now bare.mp3 is at index 1 of the download list, and a transcode entry sits at the same
        // index.
        App.downloadItems = entries("other.mp3", "bare.mp3");
        App.transcodeItems = entries("t0.mp4", "t1.mp4");
        editSongImg e2 = Robolectric.buildActivity(editSongImg.class, new Intent().putExtra("filename", "bare.mp3")).setup().get();
        MediaUtils.embedBitmapCover(e2, "bare.mp3", "auto", BitmapFactory.decodeFile(image("green", 400, 200).getPath()), "");
        waitFor(e2::isFinishing, 5000);
        // The entry for bare.mp3 and the transcode entry at the same index both keep their names
        // after the rewrite.
        assertEquals("bare.mp3|t1.mp4", App.downloadItems.get(1).getFileName() + "|" + App.transcodeItems.get(1).getFileName());
        // The shared lists are reset so later tests start empty.
        App.downloadItems = new ArrayList<>();
        App.transcodeItems = new ArrayList<>();
        // Not an MP3: the cover screen says so and closes.
        m4a("three.m4a", 5);
        editSongImg m = Robolectric.buildActivity(editSongImg.class, new Intent().putExtra("filename", "three.m4a")).setup().get();
        // A file that is not an MP3 closes the cover screen as soon as it is set up.
        assertTrue(m.isFinishing());
        assertEquals("지원되지 않는 형식의 파일입니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taglessMp3() throws Exception {
        // An MP3 without an ID3v2 tag: its length on the ringtone bar, its row in the cover editor, a new artist saved under its name.
        App.currentFileName = "";
        File bare = place(made("bare.mp3", "-f", "lavfi", "-i", "sine=duration=3", "-c:a", "libmp3lame", "-id3v2_version", "0"), "bare.mp3");
        // The length comes from the audio itself, since there is no tag.
        assertEquals(3, bar(ringtoneScreen("bare.mp3")).getAbsoluteMaxValue());
        editSongImg e = Robolectric.buildActivity(editSongImg.class, new Intent().putExtra("filename", "bare.mp3")).setup().get();
        // Without a tag, the title falls back to the base name.
        assertEquals("bare", e.metadata.getString("title"));
        editSongName n = Robolectric.buildActivity(editSongName.class, new Intent().putExtra("filename", "bare.mp3")).setup().get();
        type(n, R.id.artist, "Artist Q");
        tap(n, R.id.confirm);
        // A tag is created and holds the new artist.
        assertEquals("Artist Q", new Mp3File(bare.getPath()).getId3v2Tag().getArtist());
        // A WEBM that holds a video is no music row: the name editor opens for it, not for another song.
        mp3("one.mp3", "red", 6, "Song One", "Artist A", "Album A");
        place(made("clip.webm", "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=1", "-c:v", "libvpx"), "clip.webm");
        // Makes the clip the viewer's current file instead of one.mp3.
        App.currentFileName = "clip.webm";
        fileViewAudio v = Robolectric.buildActivity(fileViewAudio.class, new Intent().putExtra("filename", "clip.webm")).setup().get();
        tap(v, R.id.changename);
        // The name editor is started for clip.webm itself.
        assertEquals("clip.webm", next().getStringExtra("filename"));
    }

    /** The album-art search for q, once its answer is in and then its window has focus. */
    static ActivityController<editSongImgSearchResult> albums(String q) throws Exception {
        ActivityController<editSongImgSearchResult> rc = Robolectric.buildActivity(editSongImgSearchResult.class, new Intent().putExtra("q", q)).setup();
        // Waits for the spinner to hide, which shows the answer has arrived.
        waitFor(() -> rc.get().progressBar.getVisibility() == View.GONE, 5000);
        rc.windowFocusChanged(true);
        // Runs the main-thread work queued by the focus change.
        shadowOf(Looper.getMainLooper()).idle();
        return rc;
    }

    @Test
    public void albumSearchRules() throws Exception {
        // "&" is part of the keyword: the word after it is searched too. Closed, the screen lets go of its list.
        ActivityController<editSongImgSearchResult> rc = albums("Hart & Golden");
        // The keyword yields two results.
        assertEquals(2, ((RecyclerView) rc.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        rc.pause().stop().destroy();
        // The static list is set to null when the screen is destroyed.
        assertNull(editSongImgSearchResult.recyclerView);
        // An answer before the window has focus shows once it has; two scroll callbacks at the list's end fetch one more page.
        RecyclerView lv = albums("love").get().findViewById(R.id.recyclerView);
        // The answer came before focus and is shown now: one page of 20.
        assertEquals(20, lv.getAdapter().getItemCount());
        lv.scrollBy(0, 10000);
        // scrollBy(0, -1) produces the second scroll callback while the list is still at its end.
        lv.scrollBy(0, -1);
        waitFor(() -> lv.getAdapter().getItemCount() == 25, 5000);
        // A failing search crashes nothing; the spinner stops.
        List<Throwable> errors = new ArrayList<>();
        // Collects errors that RxJava would otherwise treat as undeliverable and throw.
        RxJavaPlugins.setErrorHandler(errors::add);
        StandInServer.failPath("/vibeWeb/");
        try {
            albums("love");
            // An empty list means the failure was handled inside the chain.
            assertEquals(Arrays.asList(), errors);
        } finally {
            // Restored in finally, so a failing assert does not leave the handler in place for
            // other tests.
            RxJavaPlugins.setErrorHandler(null);
        }
    }
}
