package com.lorlarix.bmm823;

import static com.lorlarix.bmm823.LaunchTest.launch;
import static com.lorlarix.bmm823.LaunchTest.open;
import static com.lorlarix.bmm823.LaunchTest.tabs;
import static com.lorlarix.bmm823.LaunchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lorlarix.bmm823.Util.FlowLayout;

import app.ui.DownloadListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import standin.StandInServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set afresh in setUp for each test; every started intent in this class is read from this
     * application's shadow.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = LaunchTest.prepare();
        shadowOf(app).grantPermissions(StandIns.PERMISSIONS);
    }

    /** The background the theme picked was loaded into the screen's bg view, and the theme is stored. */
    void assertBackground(MainActivity m, int theme) {
        // Both the static App.theme and the value stored under "theme" in the "setdata"
        // preferences are checked, so a theme that was applied but not saved fails, and so does
        // one saved but not applied.
        assertEquals(theme, App.theme);
        assertEquals(theme, app.getSharedPreferences("setdata", 0).getInt("theme", 0));
        // Only the drawable's type is checked, not which image was loaded into it.
        assertTrue(((ImageView) m.findViewById(R.id.bg)).getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Reads the given TextView of each row currently attached to the list, in view order. Rows the
     * RecyclerView has not laid out are left out, so the result can be shorter than the adapter.
     */
    static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /**
     * Takes one intent from the started queue and names it: the component's class name for an
     * explicit intent, the action for an implicit one, and null when nothing was started. Each
     * call consumes an intent, so the calls must follow the order in which the screens start
     * things.
     */
    String nextStartedName() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    /**
     * Clicks the tab's own view, as a user would, then settles so the new page has laid out before
     * the test reads it.
     */
    void selectTab(MainActivity m, int position) throws Exception {
        ((TabLayout) m.findViewById(R.id.tabLayout)).getTabAt(position).view.performClick();
        Start.settle(1000);
    }

    @Test
    public void mainScreenShowsPagesButtonsAndPromo() throws Exception {
        // The FILE page is expected to list exactly these 3 files, made before launch.
        for (int i = 0; i < 3; i++) LaunchTest.song("main " + i + ".mp3");
        MainActivity m = open(MainActivity.class, launch());
        // With the default config the launch starts nothing, so no promo page opens.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("CHART", "DOWN", "FILE", "TAG"), Arrays.asList(tabs(m)));
        Date now = new Date();
        // The date part uses the device locale but the weekday is always English, so the expected
        // text is the dotted date followed by an English day name such as Monday.
        assertEquals(new SimpleDateFormat("yyyy. MM. dd. ", Locale.getDefault()).format(now)
                + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(now), text(m, R.id.today));
        // 8 is the theme this first launch is expected to have picked and stored; the later run in
        // this test sets 3 instead.
        assertBackground(m, 8);
        // The launch must log a line with this prefix under the P_SDK tag; only the prefix is
        // matched, so the rest of the message may vary.
        assertTrue(ShadowLog.getLogsForTag("P_SDK").stream().anyMatch(l -> l.msg.startsWith("전면광고 수신 실패")));
        // It opens on the chart list; the header is the list's own.
        assertEquals(View.GONE, m.findViewById(R.id.searchiconWrap).getVisibility());
        assertEquals(16, DownloadListTest.list(m.getWindow().getDecorView(), "MainChartAdapter").getAdapter().getItemCount());

        // DOWN lists the download rows, as DownFileActivity's DOWN page does.
        App.insertDownloadRecord("Zx8Cv7Bn6Mq_720p", "", "ready", 0, "", 0, "", "mp4", "Summer.mp4", "Zx8Cv7Bn6Mq", "Summer", "");
        // The record is inserted before the DOWN page is shown, so the page's first load has it as
        // its single row.
        selectTab(m, 1);
        assertEquals("받은목록", text(m, R.id.toptitle));
        assertEquals(View.VISIBLE, m.findViewById(R.id.searchiconWrap).getVisibility());
        RecyclerView downs = DownloadListTest.list(m.getWindow().getDecorView(), "DownloadListAdapter");
        assertEquals(1, downs.getAdapter().getItemCount());
        // A status update for the record's id at 42 percent must reach the row already shown. The
        // test settles before reading the subtitle because the update does not show within the
        // call.
        App.getDownloadListener().onStatusUpdate("", 0, "Zx8Cv7Bn6Mq_720p", 42, "downloading", "");
        Start.settle(1500);
        assertTrue(((TextView) downs.getChildAt(0).findViewById(R.id.subtitle)).getText().toString().contains("DOWN 42%"));
        App.activeDownloads = new JSONArray();
        selectTab(m, 2);
        assertEquals("받은파일", text(m, R.id.toptitle));
        // The file menu shows only on the FILE page; the TAG page hides it again below.
        assertEquals(View.VISIBLE, m.findViewById(R.id.filemenu).getVisibility());
        RecyclerView files = LaunchTest.fileList();
        assertEquals(3, files.getAdapter().getItemCount());
        // gotop must scroll the file list back so that its first item is the first one visible.
        m.findViewById(R.id.gotop).performClick();
        assertEquals(0, ((LinearLayoutManager) files.getLayoutManager()).findFirstVisibleItemPosition());

        selectTab(m, 3);
        assertEquals(View.GONE, m.findViewById(R.id.filemenu).getVisibility());
        ViewGroup tags = m.findViewById(R.id.flowlayout);
        // The default config gives 8 tag chips, and the first one is checked by its text.
        assertEquals(8, tags.getChildCount());
        assertEquals("#봄노래", ((TextView) tags.getChildAt(0)).getText().toString());

        // Each click starts one screen and nextStartedName consumes it, so the settings, search
        // and exit checks have to stay in this order.
        m.findViewById(R.id.button_setting).performClick();
        assertEquals(SettingActivity.class.getName(), nextStartedName());
        m.findViewById(R.id.searchicon).performClick();
        assertEquals(SearchActivity.class.getName(), nextStartedName());
        // Back on the main screen does not just finish; it starts the exit screen.
        m.onBackPressed();
        assertEquals(exitActivity.class.getName(), nextStartedName());

        // Another run: theme 3 saved, and the config asks for the promo page.
        App.theme = 3;
        // promoChecked is reset so this launch checks the promo again, as a new run would. While
        // it is true the promo step is skipped, as the last round of promoFollowsUseDatesAndCounts
        // shows.
        App.promoChecked = false;
        StandInServer.setConfigOverride("popup.used", "Y");
        // A colour code's '#' and a '%' are HTML here, not parts of an address.
        StandInServer.setConfigOverride("popup.html", "<h3 style='color:#83d6ee'>100% 새 기능 안내</h3>");
        m = open(MainActivity.class, launch());
        assertBackground(m, 3);
        // The first intent this launch starts is the promo page, carrying the configured html.
        Intent promo = shadowOf(app).getNextStartedActivity();
        // App.openCount must read 2 once this launch has started the promo.
        assertEquals(2, App.openCount);
        // The promo intent is run as its own activity so that the data its WebView loaded can be
        // checked.
        ActivityController<WebviewAcitivy> web = Robolectric.buildActivity(WebviewAcitivy.class, promo).setup();
        // The html is loaded as data with a base URL, not as an address, and must arrive
        // unchanged.
        assertTrue(shadowOf(web.get().webView).getLastLoadDataWithBaseURL().data.contains("<h3 style='color:#83d6ee'>100% 새 기능 안내</h3>"));
        // Calling exit on the page's JavaScript interface must raise App.closeCount to 2 and
        // finish the page.
        web.get().new JsInterface(web.get()).exit();
        assertEquals(2, App.closeCount);
        assertTrue(web.get().isFinishing());
    }

    /** The promo page opens only when used, inside its dates (when rangeused), with both counts left, once a run. */
    /** A conversion reports progress before any DOWN page exists; the TAG page follows the config on resume; tags keep padding. */
    @Test
    public void progressTagsAndTagLayout() throws Exception {
        // With the static adapter null, scheduleProgressCheck below has no DOWN list to update,
        // which is the case under test.
        DownloadListFragment.downloadAdapter = null; // a new run has shown no DOWN page yet
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        MainActivity m = mc.get();
        // One conversion at 5 percent is registered as active; the JSON uses unquoted keys and
        // values, which org.json accepts.
        App.upsertActiveTranscode(new JSONObject("{downid:'x_720p',gubun:transcoding,progress:5,time:''}"));
        DownloadListFragment.scheduleProgressCheck();
        Start.settle(1500);
        // The check's timer must still be running after 1.5 s of settling, so the missing adapter
        // does not end the check.
        assertFalse(DownloadListFragment.progressTimer.isDisposed());
        // Emptied so the conversion does not stay active for the rest of the test.
        App.activeTranscodes = new JSONArray();

        selectTab(m, 3);
        // A copy of the live config is changed and set back, so only mainTag differs from before.
        JSONObject config = new JSONObject(App.appConfig.toString());
        config.put("mainTag", new JSONArray("[{text:'#새 노래',link:'#새 노래',color:'2'}]"));
        App.setAppConfig(config);
        // The chips follow the config on resume, so a pause then resume must show the single new
        // chip.
        mc.pause().resume();
        ViewGroup tags = m.findViewById(R.id.flowlayout);
        assertEquals(1, tags.getChildCount());
        assertEquals("#새 노래", ((TextView) tags.getChildAt(0)).getText().toString());

        // Three 100x40 children are laid out in 300 px of width. The 260 px between the 20 px side
        // paddings hold two children per row with a 1 px gap, so the second child starts at 20 +
        // 100 + 1 = 121 and the third wraps to a second row at top 10 + 40 + 1 = 51.
        FlowLayout flow = new FlowLayout(m);
        flow.setPadding(20, 10, 20, 30);
        for (int i = 0; i < 3; i++) flow.addView(new View(m) {
            @Override
            protected void onMeasure(int w, int h) { setMeasuredDimension(100, 40); }
        });
        flow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());
        // The EXACTLY width is kept as given, while the AT_MOST height shrinks to the content.
        assertEquals(300, flow.getMeasuredWidth());
        // Height is top padding 10, plus two rows of 40 with a 1 px gap each, plus bottom padding
        // 30, which makes 122.
        assertEquals(10 + 2 * 41 + 30, flow.getMeasuredHeight());
        assertEquals(Arrays.asList(121, 51), Arrays.asList(flow.getChildAt(1).getLeft(), flow.getChildAt(2).getTop()));
    }

    @Test
    public void promoFollowsUseDatesAndCounts() throws Exception {
        // Three date windows: one that includes the current time, one wholly past and one wholly
        // future.
        String in = "\"startdate\":\"2024-01-01T00:00:00.000Z\",\"enddate\":\"2099-12-31T23:59:59.000Z\"";
        String past = "\"startdate\":\"2000-01-01T00:00:00.000Z\",\"enddate\":\"2001-01-01T00:00:00.000Z\"";
        String future = "\"startdate\":\"2098-01-01T00:00:00.000Z\",\"enddate\":\"2099-01-01T00:00:00.000Z\"";
        // Each case lists used, rangeused, the date window, openCount, closeCount and whether the
        // promo should open. The "N" rangeused cases show that the window is ignored when
        // rangeused is N, and that either count at "0" stops the promo.
        Object[][] cases = {
                {"Y", "Y", in, "3", "3", true}, {"Y", "Y", past, "3", "3", false}, {"Y", "Y", future, "3", "3", false},
                {"Y", "N", past, "3", "3", true}, {"Y", "N", in, "0", "3", false}, {"Y", "N", in, "3", "0", false},
                {"N", "Y", in, "3", "3", false}};
        // The loop runs one round past the last case. i then equals cases.length, the index wraps
        // to case 0 (a case that opens), and promoChecked set to true must still stop it.
        for (int i = 0; i <= cases.length; i++) {
            Object[] c = cases[i % cases.length];
            // Each round sends a popup with its own id, p0, p1 and so on, so no round repeats an
            // earlier round's id.
            StandInServer.setConfigOverride("popup", "{\"id\":\"p" + i + "\",\"used\":\"" + c[0] + "\",\"rangeused\":\"" + c[1] + "\"," + c[2]
                    + ",\"html\":\"<p>promo</p>\",\"openCount\":\"" + c[3] + "\",\"closeCount\":\"" + c[4] + "\"}");
            // The last round is a later main screen of the same run: it asks no more.
            App.promoChecked = i == cases.length;
            // create() alone is enough, because the promo decision is taken while the screen is
            // created.
            Robolectric.buildActivity(MainActivity.class, launch()).create();
            // The promo must open only for a case marked true, and never in the extra round.
            assertEquals("case " + i, c[5] == Boolean.TRUE && i < cases.length, WebviewAcitivy.class.getName().equals(nextStartedName()));
        }
    }

    @Test
    public void screensNothingOpensWorkWhenStarted() throws Exception {
        ActivityController<popupActivity> popup = Robolectric.buildActivity(popupActivity.class).setup();
        // The title text is trimmed before it is compared.
        assertEquals("공지사항", text(popup.get(), R.id.title).trim());
        assertTrue(text(popup.get(), R.id.btn).contains("자세히보기"));
        popup.get().onBackPressed();
        assertTrue(popup.get().isFinishing());

        // The file has to exist for the ringtone step to go on to the editor; the last case below
        // uses a name that does not exist.
        LaunchTest.song("ring.mp3");
        Intent ring = new Intent(app, RingtonePermissionActivity.class).putExtra("filename", "ring.mp3");
        // With writing to settings allowed, the screen goes straight to the editor, passes the
        // file name on, and finishes itself.
        ActivityController<RingtonePermissionActivity> rc = Robolectric.buildActivity(RingtonePermissionActivity.class, ring).setup();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(editRingtoneActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("ring.mp3", editor.getStringExtra("filename"));
        assertTrue(rc.get().isFinishing());
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Once the write-settings op is denied, the screen stays open and starts nothing until its
        // confirm button is tapped.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rc = Robolectric.buildActivity(RingtonePermissionActivity.class, ring).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        rc.get().findViewById(R.id.confirm).performClick();
        Intent write = shadowOf(app).getNextStartedActivity();
        // Confirm opens the write-settings system screen for this app, addressed as "package:"
        // plus the package name.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.getAction());
        assertEquals("package:" + app.getPackageName(), write.getDataString());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // After the op is allowed, coming back to the screen (pause then resume) goes on to the
        // editor.
        rc.pause().resume();
        assertEquals(editRingtoneActivity.class.getName(), nextStartedName());
        rc = Robolectric.buildActivity(RingtonePermissionActivity.class, new Intent(ring).putExtra("filename", "gone.mp3")).setup();
        assertEquals("파일이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(rc.get().isFinishing());

        // SearchResultActivity keeps its list in a static field, which is read below as
        // SearchResultActivity.resultList.
        SearchResultActivity s = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
        TextView input = s.findViewById(R.id.title);
        // Suggestions arrive after typing, so each text is settled for 1.5 s before the rows are
        // read; the typed word itself is the first row.
        input.setText("봄");
        Start.settle(1500);
        assertEquals(Arrays.asList("봄", "봄 노래", "봄 노래 모음", "봄날의 기억", "봄날의 기억 하늘빛"), rowTexts(SearchResultActivity.resultList, R.id.searchText));
        input.setText("lofi");
        Start.settle(1500);
        assertEquals(Arrays.asList("lofi", "lofi study", "lofi hip hop"), rowTexts(SearchResultActivity.resultList, R.id.searchText));
        // Tapping the third row starts a screen whose title is that row's text.
        SearchResultActivity.resultList.getChildAt(2).performClick();
        assertEquals("lofi hip hop", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
        // The keyboard's search uses the typed text, not a suggestion, and opens the video list.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(TubeListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("lofi", list.getStringExtra("title"));
        s.findViewById(R.id.close).performClick();
        assertTrue(s.isFinishing());
    }
}
