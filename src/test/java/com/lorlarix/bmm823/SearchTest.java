package com.lorlarix.bmm823;

import static com.lorlarix.bmm823.ChartTest.click;
import static com.lorlarix.bmm823.ChartTest.find;
import static com.lorlarix.bmm823.ChartTest.launchMain;
import static com.lorlarix.bmm823.ChartTest.open;
import static com.lorlarix.bmm823.ChartTest.await;
import static com.lorlarix.bmm823.ChartTest.row;
import static com.lorlarix.bmm823.ChartTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.StandInServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static {
        try {
            StandIns.install();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void setUp() {
        // Device state is reset before each test.
        StandIns.installDevice();
    }

    static TextView chip(MainActivity main, String text) {
        // Only a TextView whose parent is the tag FlowLayout matches, so the same text elsewhere
        // is ignored; get(0) throws when no chip has the text.
        return find(main.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().equals(text)
                && ((View) v.getParent()).getId() == R.id.flowlayout).get(0);
    }

    @Test
    public void tags() throws Exception {
        MainActivity main = launchMain();
        View icon = searchIcon(main);
        ViewGroup flow = find(main.findViewById(R.id.viewPager2), ViewGroup.class, v -> v.getId() == R.id.flowlayout).get(0);
        // The default config gives 8 chips.
        assertEquals(8, flow.getChildCount());
        Intent spring = click(chip(main, "#봄노래"));
        assertEquals(TubeListActivity.class.getName(), spring.getComponent().getClassName());
        // The title a chip opens is not its label, and the artist extra is an empty string rather
        // than missing.
        assertEquals("봄 노래", spring.getStringExtra("title"));
        assertEquals("", spring.getStringExtra("artist"));
        assertEquals("드라이브 음악", click(chip(main, "#드라이브")).getStringExtra("title"));
        // Chips can also open a web page under the config server's address, or a store page bound
        // to the store app's package.
        Intent notice = click(chip(main, "공지사항"));
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals(System.getProperty("config.server") + "/notice", notice.getDataString());
        Intent store = click(chip(main, "추천 앱"));
        assertEquals("market://details?id=com.example.musicapp", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(SearchActivity.class.getName(), click(icon).getComponent().getClassName());
    }

    static List<String> suggestions(RecyclerView list) throws Exception {
        List<String> out = new ArrayList<>();
        // Goes through every adapter position, using row to get each position's view, and reads
        // its text.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(ChartTest.text(row(list, i), R.id.searchText));
        return out;
    }

    static View searchIcon(MainActivity main) throws Exception {
        // The icon is looked up inside the pager after switching to tab 3, and the lookup waits
        // until it appears.
        ChartTest.tab(main, 3);
        View pager = main.findViewById(R.id.viewPager2);
        await(() -> !find(pager, View.class, v -> v.getId() == R.id.searchicon).isEmpty());
        return find(pager, View.class, v -> v.getId() == R.id.searchicon).get(0);
    }

    @Test
    public void search() throws Exception {
        MainActivity main = launchMain();
        View icon = searchIcon(main);
        SearchActivity search = open(SearchActivity.class, click(icon));
        EditText input = search.findViewById(R.id.title);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        input.setText("봄");
        // Waits for 5 rows: the typed text first, then the server's suggestions in the server's
        // order.
        rows(list, 5);
        assertEquals(List.of("봄", "봄 노래", "봄 노래 모음", "봄날의 기억", "봄날의 기억 하늘빛"), suggestions(list));
        input.setText("lo");
        // Waits on row 1's text rather than on a row count, because the list already holds 5 rows
        // from the previous word.
        await(() -> list.findViewHolderForAdapterPosition(1) != null
                && ChartTest.text(list.findViewHolderForAdapterPosition(1).itemView, R.id.searchText).equals("lofi study"));
        assertEquals(List.of("lo", "lofi study", "lofi hip hop", "love songs", "love songs 2024"), suggestions(list));
        // The keyboard's search uses the typed text even while suggestions are shown.
        Intent typed = action(input, EditorInfo.IME_ACTION_SEARCH);
        assertEquals(TubeListActivity.class.getName(), typed.getComponent().getClassName());
        assertEquals("lo", typed.getStringExtra("title"));
        Intent picked = click(row(list, 2));
        assertEquals("lofi hip hop", picked.getStringExtra("title"));
        // A row tapped while the list is cleared for new suggestions, before it is laid out again, opens nothing.
        View old = row(list, 1);
        ((app.adapter.SearchAdapter) list.getAdapter()).clearItems();
        ChartTest.drain();
        old.performClick();
        assertEquals(null, org.robolectric.Shadows.shadowOf((android.app.Application) org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The answer for "lov" comes late, after the user typed on: the list shows the answer for "love".
        StandInServer.slowQuery("lov", 1500);
        // The answer for "lov" is held back 1.5 s while "love" is typed 300 ms later. The 2 s
        // sleep lets the late answer arrive, and it must not replace the newer list.
        input.setText("lov");
        Thread.sleep(300);
        input.setText("love");
        Thread.sleep(2000);
        Start.settle(500);
        assertEquals(List.of("love", "love songs", "love songs 2024"), suggestions(list));
        search.findViewById(R.id.close).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchRules() throws Exception {
        StandInServer.failPath("/complete/search");
        MainActivity main = launchMain();
        View icon = searchIcon(main);
        SearchActivity search = open(SearchActivity.class, click(icon));
        EditText input = search.findViewById(R.id.title);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        View placeholder = search.findViewById(R.id.placeholder);
        input.setText("봄");
        Start.settle(1000);
        // With text typed, the placeholder is hidden even though the suggestions failed.
        assertEquals(View.GONE, placeholder.getVisibility());
        // None of the server's suggestions may show; only the typed word can.
        assertFalse(suggestions(list).contains("봄 노래"));
        assertEquals("봄", action(input, EditorInfo.IME_ACTION_SEARCH).getStringExtra("title"));
        // Only the search action starts a screen; the done action starts nothing.
        assertEquals(null, action(input, EditorInfo.IME_ACTION_DONE));

        // reset ends the failure, so suggestions come back.
        StandInServer.reset();
        input.setText("zzz");
        rows(list, 1);
        // A word with no matches still lists itself as the only row.
        assertEquals(List.of("zzz"), suggestions(list));
        input.setText("");
        Start.settle(1000);
        // Emptying the text brings the placeholder back.
        assertEquals(View.VISIBLE, placeholder.getVisibility());
    }

    static Intent action(EditText input, int action) throws Exception {
        // ChartTest.drain runs first, so work queued by earlier typing is finished before the
        // action. The result is the next started intent, or null when the action started nothing.
        ChartTest.drain();
        input.onEditorAction(action);
        return org.robolectric.Shadows.shadowOf((android.app.Application) org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
