/*
 * Runs a one-tab file screen: onCreate inflates the layout, fills the date strip and title, and
 * shows either a first-launch overlay or the content. It then ties a ViewPager2 fed by
 * ItemPagerAdapter to a TabLayout through TabLayoutMediator. Tab labels come from a one-entry JSON
 * array, and the mediator and the selection listeners rebuild each label with its first character
 * bold and in App.accentColor1. Between onStart and onStop a single static RxJava interval calls
 * App.checkFileChanges on the main thread every 500 ms. The tab layout, top button, file menu and
 * timer are static fields, so they outlive the instance and point at the most recently created
 * screen's views.
 */
package com.lorlarix.bmm823;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.fragment.CacheRefresher;
import app.ui.ItemPagerAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class networkerrorActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static because the static applyTabStyles reads it; onCreate must assign it before that
     * method runs, or getChildAt is called on null.
     */
    private static TabLayout tabLayout;
    public static JSONObject data = new JSONObject();
    public static String title = "";
    public FrameLayout background;
    private ViewPager2 viewPager;
    private ItemPagerAdapter adapter;
    /**
     * Holds the one interval started by scheduleRefresh; being static it is shared by every
     * instance, and scheduleRefresh disposes any previous ticker before replacing it.
     */
    private static Disposable timerSubscription;
    /**
     * topButton and fileMenu are set in onCreate; as static fields they keep referring to the
     * views of the last created instance.
     */
    public static ImageButton topButton;
    public static RelativeLayout fileMenu;
    LinearLayout firstLayout;
    CoordinatorLayout contentLayout;
    boolean initialized = false;


    /**
     * Disposes any running ticker, then starts a new one: Observable.interval emits 0, 1, 2 and so
     * on every 500 ms after a first 500 ms wait, and observeOn hands each tick to the main thread,
     * so App.checkFileChanges runs on the UI thread about twice a second, four calls in two
     * seconds. The tick value is ignored, and calling this twice leaves only the second ticker
     * alive.
     */
    public static void scheduleRefresh() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }
        timerSubscription = Observable.interval(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long tick) {
                    App.checkFileChanges();
                }
            });
    }
    /**
     * Walks the TabLayout's first child, the strip of tab views, and each tab's children, giving
     * every TextView the App.fontNexa face. The selected tab's label gets its first character bold
     * and in App.accentColor1 through spans, and the others only get the accent text colour. With
     * no tabs in the strip the loops do nothing.
     */
    private static void applyTabStyles() {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = tabStrip.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            ViewGroup tab = (ViewGroup) tabStrip.getChildAt(i);
            int tabChildCount = tab.getChildCount();
            for (int j = 0; j < tabChildCount; j++) {
                View tabViewChild = tab.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    TextView textView = ((TextView) tabViewChild);
                    textView.setTypeface(App.fontNexa); // Set font
                    // getSelectedTabPosition returns -1 when nothing is selected, so then no label
                    // gets the spans.
                    if (i == tabLayout.getSelectedTabPosition()) {
                        if (i == 0) {
                            // Concatenation makes a String of the colour; Color.parseColor needs a
                            // #RRGGBB or #AARRGGBB value or a known colour name and throws
                            // IllegalArgumentException otherwise.
                            textView.setTextColor(Color.parseColor("" + App.accentColor1 + ""));
                            SpannableString text = new SpannableString(textView.getText());
                            // The spans cover index 0 to 1, the first character only; an empty
                            // label would make setSpan throw IndexOutOfBoundsException.
                            text.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new ForegroundColorSpan(Color.parseColor("" + App.accentColor1)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textView.setText(text);
                        } else {
                            textView.setTextColor(Color.parseColor("" + App.accentColor1 + ""));
                            SpannableString text = new SpannableString(textView.getText());
                            text.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new ForegroundColorSpan(Color.parseColor(""+App.accentColor1+"")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textView.setText(text);
                        }
                    }else{
                        textView.setTextColor(Color.parseColor(App.accentColor1));
                    }
                }
            }
        }
    }
    /**
     * Back only closes this screen; the ticker is stopped by onStop as the activity leaves view.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * Tapping the first-launch overlay hides it and shows the content, the one way out of the
     * state onCreate sets on first launch; the top button asks CacheRefresher to scroll to the
     * top.
     */
    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.first:
                firstLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.gotop:
                CacheRefresher.scrollToTop();
                break;
        }
    }
    /** Fills the date strip (R.id.today) of this layout; updateActivity shows it too. */
    static void showToday(AppCompatActivity activity) {
        Date now = Calendar.getInstance().getTime();
        // Only the weekday name is forced to Locale.ENGLISH; the numbers follow the device locale.
        // The text reads "yyyy. MM. " in white, then "dd" in bold and the weekday in the second
        // colour.
        DateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        DateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        DateFormat monthFormat = new SimpleDateFormat("MM", Locale.getDefault());
        DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        // dd zero-pads, so day five is written 05, and EEEE gives the full weekday name such as
        // Monday.
        String day = weekdayFormat.format(now);
        String month = monthFormat.format(now);
        String date = dayFormat.format(now);
        String year = yearFormat.format(now);
        // Built as HTML so HtmlTextView can apply the two font colours and the b tag.
        String today = "<font color='#ffffff'>"+year+". "+month+". </font><font color='#83d6ee'><b>"+date+"</b>. "+day+"</font>";
        // The activity's content view must contain R.id.today, so callers run setContentView
        // first; otherwise findViewById returns null and setTypeface throws.
        HtmlTextView todayView = activity.findViewById(R.id.today);
        todayView.setTypeface(App.fontNexa);
        // No image getter is passed, as the markup has no images.
        todayView.setHtml(today, null);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setRequestedOrientation can throw IllegalStateException on some platform versions for
        // non-opaque activities; the empty catch lets creation go on in whatever orientation the
        // window has.
        try{
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }catch (IllegalStateException i){
        }
        setContentView(R.layout.activity_networkerror);
        // These App globals are overwritten on every creation, so they describe the most recently
        // created screen that sets them.
        App.theme = 8;
        App.activityRunning = true;
        App.callerName = "networkerrorActivity";

        // Runs after setContentView, which showToday needs in order to find its view.
        showToday(this);
        HtmlTextView topTitle = findViewById(R.id.toptitle);
        topTitle.setHtml("<font color='#83d6ee'><b>받은파일</b></font>", null);

        TextView update1 = findViewById(R.id.updatetext1);
        TextView update2 = findViewById(R.id.updatetext2);
        update1.setTypeface(App.fontNexa);
        update2.setTypeface(App.fontSpare);

        firstLayout = findViewById(R.id.first);
        contentLayout = findViewById(R.id.content);

        firstLayout.setOnClickListener(this);

        // On the first launch (count 0) the overlay covers the content and the count is stored as
        // 1, so later creations open straight on the content; onClick lifts the overlay.
        if(App.firstLaunchCount == 0){
            firstLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            App.setFirstCount(1);
        }else{
            firstLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager2);
        fileMenu = findViewById(R.id.filemenu);
        topButton = findViewById(R.id.gotop);
        topButton.setOnClickListener(this);

        JSONArray tabData = new JSONArray();
        try {
            // Android's org.json accepts single-quoted strings, so this parses to one object named
            // File and gives one tab; on failure tabData stays an empty array.
            tabData = new JSONArray("[{'name': 'File' }]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter and the mediator read the same array, so the page count and the tab labels
        // stay in step.
        adapter = new ItemPagerAdapter(this, tabData);
        background = findViewById(R.id.bg);
        // Runs before the mediator adds tabs, so it only styles tabs already in the strip.
        applyTabStyles();
        // The adapter must be set before TabLayoutMediator.attach, which throws
        // IllegalStateException when the ViewPager2 has none.
        viewPager.setAdapter(adapter);
        // Normal and selected text colours are the same, so selection changes only the
        // first-character spans.
        tabLayout.setTabTextColors(Color.parseColor(App.accentColor1), Color.parseColor(App.accentColor1));

        // tabData is reassigned inside the try, so the anonymous classes need this final copy.
        final JSONArray finalTabData = tabData;
        // attach creates one tab per adapter page and calls onConfigureTab for each position, here
        // only 0.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                try {
                    JSONObject jsonObject = finalTabData.getJSONObject(position);
                    // getString throws JSONException for an entry without name; the catch leaves
                    // that tab without text.
                    SpannableString tabTitle = new SpannableString(jsonObject.getString("name"));
                    if(position == 0) {
                        tabTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tabTitle.setSpan(new ForegroundColorSpan(Color.parseColor("" + App.accentColor1)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else{
                        tabTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tabTitle.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    tab.setText(tabTitle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Takes the tab view's second child, index 1, as its TextView; any other view
                // there throws ClassCastException, and a missing one gives a NullPointerException.
                int position = tab.getPosition();
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(position);
                ((TextView) tabView.getChildAt(1)).setTextColor(Color.parseColor(App.accentColor1));

                try {
                    // A fresh SpannableString is built from the JSON name each time, so spans
                    // never pile up on the old label.
                    JSONObject jsonObject = finalTabData.getJSONObject(position);
                    SpannableString tabTitle = new SpannableString(jsonObject.getString("name"));
                    tabTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tabTitle.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tab.setText(tabTitle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselected tabs get the same colour and spans as the selected one.
                int position = tab.getPosition();
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(position);
                ((TextView) tabView.getChildAt(1)).setTextColor(Color.parseColor(App.accentColor1));

                try {
                    JSONObject jsonObject = finalTabData.getJSONObject(position);
                    SpannableString tabTitle = new SpannableString(jsonObject.getString("name"));
                    tabTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tabTitle.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tab.setText(tabTitle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Keeps App.selectedPage equal to the page on screen; with one page it stays 0.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback () {
            @Override
            public void onPageSelected(int position){
                super.onPageSelected(position);
                App.selectedPage = position;
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Abc", "onStart");
        // Every start clears App.initialized, starts the download observer and restarts the ticker
        // that onStop disposes.
        App.initialized = false;
        App.downloadObserver.startWatching();
        scheduleRefresh();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // onStart schedules the checks again.
        timerSubscription.dispose();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Nothing extra is saved; onCreate rebuilds the views and tabs, and the static fields last
     * only as long as the process.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

}
