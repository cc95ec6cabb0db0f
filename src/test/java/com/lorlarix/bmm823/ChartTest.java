/*
 * Drives the app under Robolectric from the splash screen to the main screen's chart list, and
 * from there into the chart, artist ranking and artist song screens. It checks the rows each
 * screen shows, the intents its taps start, paging at the bottom of a list, and how config
 * overrides and failing server paths change the lists. The helpers share the application's queue
 * of started activities: drain empties it so that click reads only the intent its own tap
 * produced. Screens are built from those intents with Robolectric.buildActivity, and await keeps
 * calling Start.settle until the asynchronous loading has filled a list.
 */
package com.lorlarix.bmm823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.adapter.MainChartAdapter;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.StandIns;
import standin.StandInServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    static {
        // StandIns.install runs in a static initializer, so it runs once when the class loads and
        // before any test. An initializer cannot throw checked exceptions, so a failure is
        // rethrown unchecked and the class fails to load.
        try {
            StandIns.install();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void setUp() {
        // Runs before every test, unlike install, which the static block runs only once per class
        // load.
        StandIns.installDevice();
    }

    /** Splash to MainActivity as the phone starts the app, with the permissions granted. */
    static MainActivity launchMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the splash is built, so the splash already holds them
        // when it starts.
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Takes the intent the splash starts, waiting at most 30000 ms for it. The next line fails
        // unless that intent targets MainActivity.
        Intent next = Start.nextStarted(splash, 30000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Letting MainActivity settle and then draining means that activities it starts while
        // loading are not later read as the result of a click.
        Start.settle(500);
        drain();
        return main;
    }

    static void drain() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
        // empty loop ends once the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    /** Clicks v and returns the activity intent that started. */
    static Intent click(View v) throws Exception {
        // The drain runs first so that the intent read below can only come from this tap. If the
        // tap starts nothing, the assertion fails with "nothing started". If the tap starts
        // several activities, only the first is returned.
        drain();
        v.performClick();
        Intent i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    /**
     * Walks the view tree depth first, root before children and children in index order. It
     * collects every view of cls that is shown and passes p. isShown is false for any view under a
     * hidden ancestor, so hidden subtrees are still walked but never match.
     */
    static <T extends View> List<T> find(View root, Class<T> cls, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(root) && root.isShown() && p.test(cls.cast(root))) out.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), cls, p));
        }
        return out;
    }

    static String text(View v, int id) {
        // Fails with a NullPointerException if id is not found under v, and with a
        // ClassCastException if the view is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row at position of a list, scrolled into view. */
    static View row(RecyclerView list, int position) throws Exception {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. Scrolling
        // and then settling lets the list lay out the row first; otherwise the dereference below
        // throws.
        list.scrollToPosition(position);
        Start.settle(200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user taps tab i of the main screen. */
    static void tab(MainActivity main, int i) {
        // The tab strip is the TabLayout's first child and holds one view per tab, so clicking its
        // child i selects tab i, counting from 0 at the left.
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
    }

    /** The CHART tab's list, after the user taps the tab. */
    static RecyclerView homeList(MainActivity main) throws Exception {
        tab(main, 0);
        // The chart list is recognised by its adapter type, not by an id.
        Predicate<RecyclerView> chart = r -> r.getAdapter() instanceof MainChartAdapter;
        // The tab's list may appear only after the tap has been processed, so this waits until a
        // shown matching RecyclerView exists. The next line then returns the first one found.
        await(() -> !find(main.getWindow().getDecorView(), RecyclerView.class, chart).isEmpty());
        return find(main.getWindow().getDecorView(), RecyclerView.class, chart).get(0);
    }

    static <A extends Activity> A open(Class<A> cls, Intent i) throws Exception {
        // Checking the target first makes a wrong intent fail with both class names instead of
        // failing inside the activity build.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * Opens a list screen whose first page is fetched only once the screen is up; when that page has
     * been read, and before the main thread runs again, the list has not changed (rows are added on
     * the main thread).
     */
    static <A extends Activity> A openHeld(Class<A> cls, Intent i) throws Exception {
        // The latch keeps the executor's single thread busy until the screen is up. Any io work
        // the screen submits while opening therefore queues behind that blocker and cannot run
        // early.
        CountDownLatch opened = new CountDownLatch(1);
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.execute(() -> {
            try {
                opened.await();
            } catch (InterruptedException ignored) {
            }
        });
        // RxJavaPlugins consults this handler each time Schedulers.io() is called, so only io work
        // scheduled while open runs on the held executor.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.from(io));
        A a = open(cls, i);
        // Clearing the handler sends later io work back to the default scheduler.
        RxJavaPlugins.setIoSchedulerHandler(null);
        // Releasing the latch lets the queued first-page fetch run. shutdown then lets the
        // executor finish that work and stop.
        opened.countDown();
        io.shutdown();
        // Waits up to 20 s for the fetch to finish on the io thread. Rows are added on the main
        // thread, which has not run since, so the adapter must still be empty.
        assertTrue(io.awaitTermination(20, TimeUnit.SECONDS));
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        return a;
    }

    /** The user reaches the list's bottom, then scrolls up a little and back down before that page has come. */
    static void bottomTwice(Activity a) throws Exception {
        NestedScrollView sv = a.findViewById(R.id.scroll_view);
        // The largest scroll offset is the content height minus the viewport height. For example,
        // content 5000 px tall in an 800 px view gives end 4200, so the view moves to 4200, then
        // 4100, then back to 4200.
        int end = sv.getChildAt(0).getMeasuredHeight() - sv.getMeasuredHeight();
        sv.scrollTo(0, end);
        sv.scrollTo(0, end - 100);
        sv.scrollTo(0, end);
        // Only after both bottom hits does the main thread get time to load. Callers then expect
        // exactly one more page, so the second hit must not add a second one.
        Start.settle(1500);
    }

    /** Lets the app work (at most 20 s) until the condition holds. */
    static void await(BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time, and the condition is checked again every 100 ms of
        // Start.settle.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Start.settle(100);
        // Evaluates the condition once more, so a condition that became true during the last
        // settle still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until the list shows n rows, and returns it. */
    static RecyclerView rows(RecyclerView list, int n) throws Exception {
        // The list must hold exactly n rows and the last of them must be laid out, so that row n -
        // 1 has a view holder. n must be at least 1, because position -1 never has a holder.
        await(() -> list.getAdapter().getItemCount() == n && list.findViewHolderForAdapterPosition(n - 1) != null);
        return list;
    }

    static List<String> titles(RecyclerView list) throws Exception {
        List<String> out = new ArrayList<>();
        // Each row is scrolled into view through row, so titles can be read past the visible part
        // of the list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(text(row(list, i), com.lorlarix.sdk.R.id.title));
        return out;
    }

    /** The user drags the screen's list up to its bottom. */
    static void scrollToEnd(Activity a) throws Exception {
        NestedScrollView sv = a.findViewById(R.id.scroll_view);
        // The touch starts at the horizontal middle, 10 px above the view's bottom edge.
        float x = sv.getWidth() / 2f, y = sv.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves lift the finger 500 px each, 20 ms apart, ending 10000 px above the start
        // after 400 ms. Dragging upward scrolls the content toward its end.
        for (int i = 1; i <= 20; i++) sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - 500 * i, 0));
        // The lift comes at 500 ms. The settle after it gives any page load that the scroll
        // triggers time to run, so callers can check that the row count stayed the same.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - 10000, 0));
        Start.settle(1500);
    }

    @Test
    public void homeChartList() throws Exception {
        MainActivity main = launchMain();
        RecyclerView list = homeList(main);
        // Sixteen rows with the ad config in place. In adRowsFollowConfig the same list has 15
        // rows once the main-list ad is turned off, and every entry below row 1 moves up by one.
        assertEquals(16, list.getAdapter().getItemCount());
        View header = row(list, 0);
        assertEquals("DAILY CHART", text(header, R.id.toptitle));
        assertEquals("오늘의 추천", text(row(list, 1), com.lorlarix.sdk.R.id.title));
        assertEquals("새로 나온 음악 앱", text(row(list, 1), R.id.subtitle));
        // Row 1 is the ad row. Its tap opens a view intent whose URL is built from the
        // config.server system property.
        Intent ad = click(row(list, 1).findViewById(R.id.itemMain));
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertEquals(System.getProperty("config.server") + "/promo", ad.getDataString());

        // Row 4 opens a genre chart and passes its code, category and title as the extras q, cate
        // and title.
        Intent ballad = click(row(list, 4).findViewById(R.id.itemMain));
        assertEquals(chartActivity.class.getName(), ballad.getComponent().getClassName());
        assertEquals("GN0100", ballad.getStringExtra("q"));
        assertEquals("장르", ballad.getStringExtra("cate"));
        assertEquals("발라드", ballad.getStringExtra("title"));
        // Row 12 opens the newest domestic chart with q set to KOR_NEW.
        Intent korNew = click(row(list, 12).findViewById(R.id.itemMain));
        assertEquals("KOR_NEW", korNew.getStringExtra("q"));
        assertEquals("국내 최신곡", korNew.getStringExtra("title"));
        // Row 15, the last row, opens the artist ranking.
        Intent artist = click(row(list, 15).findViewById(R.id.itemMain));
        assertEquals(artistActivity.class.getName(), artist.getComponent().getClassName());
        // The header row 0 also holds the search button.
        Intent search = click(row(list, 0).findViewById(R.id.search));
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
    }

    @Test
    public void chart() throws Exception {
        // This chart has a single page: the ad row followed by three songs.
        RecyclerView home = homeList(launchMain());
        chartActivity ballad = open(chartActivity.class, click(row(home, 4).findViewById(R.id.itemMain)));
        RecyclerView list = rows(ballad.findViewById(R.id.recyclerView), 4);
        List<String> t = titles(list);
        assertEquals(4, t.size());
        assertEquals("추천 앱", t.get(0));
        assertEquals("봄날의 기억", t.get(1));
        // Song rows are numbered from the top: the first song shows TOP, then its position, so row
        // 3 shows 3. Row 0, the ad row, is not counted.
        assertEquals("TOP", text(row(list, 1), R.id.index));
        assertEquals("3", text(row(list, 3), R.id.index));
        Intent tube = click(row(list, 3).findViewById(R.id.itemMain));
        assertEquals(TubeListActivity.class.getName(), tube.getComponent().getClassName());
        assertEquals("다시 만나는 날", tube.getStringExtra("title"));
        assertEquals("하늘빛", tube.getStringExtra("artist"));
        // Scrolling to the bottom must not fetch more for a one-page chart, so the count stays at
        // 4.
        scrollToEnd(ballad);
        assertEquals(4, list.getAdapter().getItemCount());

        // The screen is opened held so that the first page cannot land before the screen is up.
        chartActivity korNew = openHeld(chartActivity.class, click(row(home, 12).findViewById(R.id.itemMain)));
        // 51 rows: the ad row and a first page of 50 songs.
        list = rows(korNew.findViewById(R.id.recyclerView), 51);
        bottomTwice(korNew);
        // The double bottom adds a single page of 10 rows, giving 61. Because row 0 is the ad row,
        // row 60 shows index 60.
        rows(list, 61);
        assertEquals("60", text(row(list, 60), R.id.index));
        tube = click(row(list, 60).findViewById(R.id.itemMain));
        assertEquals("Blue Hour (10)", tube.getStringExtra("title"));
        assertEquals("블루밴드", tube.getStringExtra("artist"));
        // A further scroll to the end loads nothing, so 61 is the full list.
        scrollToEnd(korNew);
        assertEquals(61, list.getAdapter().getItemCount());

        Intent setting = click(korNew.findViewById(R.id.button_setting));
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
        // The settings intent names the calling screen in its act extra.
        assertEquals("chartActivity", setting.getStringExtra("act"));
        assertEquals(SearchActivity.class.getName(), click(korNew.findViewById(R.id.search)).getComponent().getClassName());
        Intent chart = click(korNew.findViewById(R.id.chart));
        assertEquals(MainActivity.class.getName(), chart.getComponent().getClassName());
        // The chart button restarts MainActivity in a cleared task and leaves pendingPageIndex at
        // -1, so the opened main screen shows the chart list.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, chart.getFlags());
        assertEquals(-1, App.pendingPageIndex);
        assertNotNull(DownloadListTest.list(open(MainActivity.class, chart).getWindow().getDecorView(), "MainChartAdapter"));
        Intent down = click(korNew.findViewById(R.id.down));
        // The down button sets pendingPageIndex to 1, and the MainActivity opened from it selects
        // tab 1, DOWN, and shows the download list.
        assertEquals(1, App.pendingPageIndex);
        MainActivity onDown = open(MainActivity.class, down);
        Start.settle(1000);
        assertEquals("DOWN", ((TabLayout) onDown.findViewById(R.id.tabLayout)).getTabAt(1).getText().toString());
        assertTrue(((TabLayout) onDown.findViewById(R.id.tabLayout)).getTabAt(1).isSelected());
        assertNotNull(DownloadListTest.list(onDown.getWindow().getDecorView(), "DownloadListAdapter"));
        // The back button finishes the chart screen.
        korNew.findViewById(R.id.back).performClick();
        assertTrue(korNew.isFinishing());
    }

    @Test
    public void artists() throws Exception {
        RecyclerView home = homeList(launchMain());
        artistActivity ranking = openHeld(artistActivity.class, click(row(home, 15).findViewById(R.id.itemMain)));
        RecyclerView list = rows(ranking.findViewById(R.id.recyclerView), 14); // the site's menu entry is no artist
        // Rows 1 to 13 are the artists, so row 13 shows index 13. Their subtitles list genre and
        // kind, for example row 2.
        List<String> t = titles(list);
        assertEquals(14, t.size());
        assertEquals("추천 앱", t.get(0));
        assertEquals("하늘빛", t.get(1));
        assertEquals("은하수", t.get(13));
        assertEquals("13", text(row(list, 13), R.id.index));
        assertEquals("댄스, 그룹", text(row(list, 2), R.id.subtitle));
        scrollToEnd(ranking);
        assertEquals(14, list.getAdapter().getItemCount());

        // Tapping an artist passes the artist's id and name as the id and title extras.
        Intent sky = click(row(list, 1).findViewById(R.id.itemMain));
        assertEquals("100001", sky.getStringExtra("id"));
        assertEquals("하늘빛", sky.getStringExtra("title"));
        Intent stella = click(row(list, 2).findViewById(R.id.itemMain));
        assertEquals("100002", stella.getStringExtra("id"));

        // Held again, so the first page of songs lands only after the screen is up.
        artistSongActivity songs = openHeld(artistSongActivity.class, sky);
        // 51 rows are the ad row and 50 songs. One more page brings the list to 57, and a further
        // scroll leaves it at 57, so that last page held 6 songs.
        RecyclerView songList = rows(songs.findViewById(R.id.recyclerView), 51);
        bottomTwice(songs);
        rows(songList, 57);
        scrollToEnd(songs);
        assertEquals(57, songList.getAdapter().getItemCount());
        assertEquals("Live Session (13)", text(row(songList, 56), com.lorlarix.sdk.R.id.title));
        assertEquals("하늘빛 라이브", text(row(songList, 56), R.id.album));
        Intent tube = click(row(songList, 56).findViewById(R.id.itemMain));
        assertEquals(TubeListActivity.class.getName(), tube.getComponent().getClassName());
        assertEquals("Live Session (13)", tube.getStringExtra("title"));
        // Songs opened from an artist's list pass an empty artist extra, unlike the chart screen,
        // which passes the artist's name.
        assertEquals("", tube.getStringExtra("artist"));

        // Opened normally, the second artist's short list shows the ad row and that artist's three
        // songs.
        songs = open(artistSongActivity.class, stella);
        songList = rows(songs.findViewById(R.id.recyclerView), 4);
        assertEquals(List.of("추천 앱", "반짝반짝 여름", "Midnight Call", "Sugar Rush"), titles(songList));
        assertEquals("Sugar Rush", click(row(songList, 3).findViewById(R.id.itemMain)).getStringExtra("title"));
    }

    @Test
    public void adRowsFollowConfig() throws Exception {
        RecyclerView home = homeList(launchMain());
        // With the default config, row 5 is the dance chart. Its list is the ad row and two songs,
        // and the ad row shows AD in place of an index.
        chartActivity dance = open(chartActivity.class, click(row(home, 5).findViewById(R.id.itemMain)));
        RecyclerView list = rows(dance.findViewById(R.id.recyclerView), 3);
        assertEquals(List.of("추천 앱", "Neon Nights", "반짝반짝 여름"), titles(list));
        // The ad row's tap targets the store package with a market details link.
        assertEquals("AD", text(row(list, 0), R.id.index));
        Intent store = click(row(list, 0).findViewById(R.id.itemMain));
        assertEquals("market://details?id=com.example.musicapp", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // Setting both ad configs to none removes the ad row from the main list and from the chart
        // lists.
        StandInServer.setConfigOverride("mainlistad.gubun", "none");
        StandInServer.setConfigOverride("chartlistad.gubun", "none");
        // The main screen is launched again so that it reads the overridden config.
        home = homeList(launchMain());
        // Without the ad row the main list has 15 rows, and row 1 becomes the first chart entry.
        assertEquals(15, home.getAdapter().getItemCount());
        assertEquals("종합 차트", text(row(home, 1), com.lorlarix.sdk.R.id.title));
        // Without the main-list ad row the dance chart moves from row 5 to row 4.
        dance = open(chartActivity.class, click(row(home, 4).findViewById(R.id.itemMain)));
        list = rows(dance.findViewById(R.id.recyclerView), 2);
        assertEquals(List.of("Neon Nights", "반짝반짝 여름"), titles(list));
        // With no ad row, row 0 is the first song, and it shows TOP.
        assertEquals("TOP", text(row(list, 0), R.id.index));
        // The artist ranking moves from row 15 to row 14, has 13 rows, and its first artist, id
        // 100001, is now at row 0.
        artistActivity ranking = open(artistActivity.class, click(row(home, 14).findViewById(R.id.itemMain)));
        list = rows(ranking.findViewById(R.id.recyclerView), 13);
        assertEquals("TOP", text(row(list, 0), R.id.index));
        assertEquals("100001", click(row(list, 0).findViewById(R.id.itemMain)).getStringExtra("id"));
    }

    @Test
    public void pagingEndsAndSiteErrors() throws Exception {
        RecyclerView home = homeList(launchMain());
        chartActivity world = open(chartActivity.class, click(row(home, 13).findViewById(R.id.itemMain)));
        // 13 rows are the ad row and 12 songs. The scroll then checks that a short list asks for
        // no second page.
        RecyclerView list = rows(world.findViewById(R.id.recyclerView), 13);
        scrollToEnd(world);
        assertEquals(13, list.getAdapter().getItemCount());

        // Failing this path makes the newest-chart fetch fail, so the list keeps only its ad row.
        StandInServer.failPath("/new/");
        chartActivity korNew = open(chartActivity.class, click(row(home, 12).findViewById(R.id.itemMain)));
        // After the failure the progress bar is INVISIBLE rather than left spinning.
        list = rows(korNew.findViewById(R.id.recyclerView), 1);
        assertEquals(View.INVISIBLE, korNew.findViewById(R.id.progress_bar).getVisibility());

        StandInServer.failPath("/artistplus/");
        artistActivity ranking = open(artistActivity.class, click(row(home, 15).findViewById(R.id.itemMain)));
        // The same happens on the artist ranking when its path fails: only the ad row remains.
        list = rows(ranking.findViewById(R.id.recyclerView), 1);
        assertEquals(List.of("추천 앱"), titles(list));
    }
}
