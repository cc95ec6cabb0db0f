/*
 * Hosts a two-page screen whose ViewPager2 is filled by MainPagerAdapter from a JSON array of tab
 * names, DOWN and FILE, and tied to a TabLayout by TabLayoutMediator. onCreate builds the header
 * texts (close, home, today's date, top title) in the theme color, styles the tabs, then attaches
 * the mediator and the tab and page listeners. Selecting tab 0 hides fileMenu and titles the
 * screen 받은목록, while the other tab shows fileMenu and titles it 받은파일. The page callback copies the
 * position into App.selectedPage. tabLayout, fileMenu and goTopButton are static and are shared
 * through getTabLayout and the public fields.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import app.fragment.ItemFragment;
import app.ui.DownloadListFragment;
import app.ui.LegacyListFragment;
import app.ui.MainPagerAdapter;

public class DownFileActivity extends AppCompatActivity implements View.OnClickListener {

    public ImageView backgroundView;

    private String themeColor = "";
    /**
     * This field is static, so getTabLayout() can return it without an instance. Each onCreate
     * overwrites it with the newest instance's view, and onDestroy clears it while it is still
     * this instance's.
     */
    private static TabLayout tabLayout;
    private ViewPager2 viewPager;
    HtmlTextView homeText;
    HtmlTextView closeText;
    /**
     * Static like tabLayout: overwritten by every onCreate, cleared with it in onDestroy.
     */
    public static RelativeLayout fileMenu;
    HtmlTextView topTitle;
    public static ImageButton goTopButton;
    private MainPagerAdapter pagerAdapter;

    /**
     * Copied from App.theme when the instance is built. onCreate reads App.theme directly instead.
     */
    int theme = App.theme;

    /**
     * Walks the TabLayout's first child, its strip of tab views, and each tab's children, setting
     * the Nexa font on every TextView. The selected tab gets a bold first letter colored with
     * accent color 1 on tab 0 or accent color 2 otherwise. Other tabs get dimmed white. fileMenu
     * visibility is set for each tab visited, so the last tab visited decides it, and onCreate
     * hides it again at its end. Needs tabLayout and fileMenu already found.
     */
    private void styleTabs() {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();

        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();

            for (int i = 0; i < tabChildsCount; i++) {
                View tabView = vgTab.getChildAt(i);
                if (tabView instanceof TextView) {
                    TextView tv = ((TextView) tabView);
                    tv.setTypeface(App.fontNexa);
                    // getSelectedTabPosition is -1 while no tab is selected, and then every tab
                    // takes the unselected branch.
                    if (j == tabLayout.getSelectedTabPosition()) {
                        SpannableString spanStr;
                        ForegroundColorSpan fgs;
                        if (j == 0) {
                            fileMenu.setVisibility(View.GONE);

                            tv.setTextColor(Color.parseColor(App.accentColor1));
                            spanStr = new SpannableString(tv.getText());
                            // The span covers only character 0, so only the first letter is bolded
                            // and colored. On an empty tab name, setSpan would throw.
                            spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            fgs = new ForegroundColorSpan(Color.parseColor(App.accentColor1 + ""));
                        } else {
                            fileMenu.setVisibility(View.VISIBLE);
                            tv.setTextColor(Color.parseColor(App.accentColor2));
                            spanStr = new SpannableString(tv.getText());
                            spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            fgs = new ForegroundColorSpan(Color.parseColor(App.accentColor2 + ""));
                        }

                        spanStr.setSpan(fgs, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv.setText(spanStr);
                    } else {
                        if (j == 0) fileMenu.setVisibility(View.GONE);
                        else fileMenu.setVisibility(View.VISIBLE);

                        tv.setTextColor(Color.parseColor("#d9ffffff"));
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen directly instead of using the default back handling.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;

            case R.id.home:
                Intent intent = new Intent(DownFileActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the existing task and starts
                // MainActivity as the root of a fresh one. Back from there does not return to this
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case R.id.gotop:
                // Scrolling goes through ItemFragment's static scrollToTop. This activity holds no
                // reference to the list.
                ItemFragment.scrollToTop();
                break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setRequestedOrientation can throw IllegalStateException on some Android versions, for
        // example for translucent activities. The exception is ignored and the screen keeps its
        // default orientation.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
        }

        setContentView(R.layout.activity_downfile);

        // Theme 8 uses accent color 2 for the header, date and tab highlight. Every other theme
        // uses accent color 1.
        themeColor = App.theme == 8 ? App.accentColor2 : App.accentColor1;

        fileMenu = findViewById(R.id.filemenu);
        goTopButton = findViewById(R.id.gotop);
        goTopButton.setOnClickListener(this);

        closeText = findViewById(R.id.close);
        closeText.setTypeface(App.fontNexa);
        // The markup colors only the bold C white. The rest of the word takes the view's own text
        // color.
        String msg = "<font color='#ffffff'><b>C</b></font>LOSE";
        closeText.setHtml(msg, new HtmlResImageGetter(null));
        closeText.setOnClickListener(this);

        homeText = findViewById(R.id.home);
        homeText.setTypeface(App.fontNexa);
        // Here the whole word takes the theme color, with only the H bold.
        msg = "<font color='" + themeColor + "'><b>H</b>OME</font>";
        homeText.setHtml(msg, new HtmlResImageGetter(null));
        homeText.setOnClickListener(this);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager2);

        // The literal is fixed and uses single quotes, which org.json accepts. If parsing failed
        // anyway, the adapter would receive the empty array created above and show no pages.
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = new JSONArray("[{'name': 'DOWN' },{ 'name': 'FILE' }]");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        pagerAdapter = new MainPagerAdapter(this, jsonArray);

        backgroundView = findViewById(R.id.bg);
        MediaUtils.setBackground(this, App.theme, backgroundView);

        // Runs before the mediator is attached below, so it only sees the tabs the layout holds at
        // this point.
        styleTabs();

        // Final copy so the anonymous listeners below can look up tab names by position.
        final JSONArray tabs = jsonArray;

        final Date date = Calendar.getInstance().getTime();

        // The weekday name is always English, while the numbers follow the device locale. The
        // result reads yyyy. MM. dd. EEEE, and the day number and weekday name are in the theme
        // color.
        final DateFormat dowFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        final DateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        final DateFormat monthFormat = new SimpleDateFormat("MM", Locale.getDefault());
        final DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

        String dayOfWeek = dowFormat.format(date);
        String year = yearFormat.format(date);
        String month = monthFormat.format(date);
        String day = dayFormat.format(date);

        String todayMessage = year + ". " + month + ". <font color='" + themeColor + "'><b>" + day + "</b>. " + dayOfWeek + "</font>";

        HtmlTextView textView = findViewById(R.id.today);
        textView.setTypeface(App.fontNexa);
        textView.setHtml(todayMessage, new HtmlResImageGetter(textView));

        topTitle = findViewById(R.id.toptitle);
        msg = "<font color='" + themeColor + "'><b>받은목록</b></font>";
        topTitle.setHtml(msg, new HtmlResImageGetter(topTitle));

        viewPager.setAdapter(pagerAdapter);

        // Unselected tabs get dimmed white and the selected tab gets the theme color. The spans
        // set in the callbacks below override this for the letters they cover.
        tabLayout.setTabTextColors(Color.parseColor("#d9ffffff"), Color.parseColor(themeColor));

        // onConfigureTab runs for each page when attach() builds the tabs, and again when the
        // adapter's data changes. Tab 0 gets a bold theme-colored first letter and the others a
        // bold white one. Each call also sets fileMenu visibility, so the last tab built decides
        // it until the end of onCreate hides it.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                SpannableString spanStr;
                ForegroundColorSpan fgs;

                try {
                    spanStr = new SpannableString(tabs.getJSONObject(position).getString("name"));

                    if (position == 0) {
                        fileMenu.setVisibility(View.GONE);
                        spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        fgs = new ForegroundColorSpan(Color.parseColor("" + themeColor));
                    } else {
                        fileMenu.setVisibility(View.VISIBLE);
                        spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        fgs = new ForegroundColorSpan(Color.parseColor("#ffffff"));
                    }

                    spanStr.setSpan(fgs, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tab.setText(spanStr);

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
                // The top title and fileMenu follow the selected position: 0 is the received list
                // and any other position is the file view.
                int position = tab.getPosition();

                if(position == 0) {
                    fileMenu.setVisibility(View.GONE);
                    topTitle.setHtml("<font color='" + themeColor + "'><b>받은목록</b></font>", new HtmlResImageGetter(topTitle));
                }
                else {
                    fileMenu.setVisibility(View.VISIBLE);
                    topTitle.setHtml("<font color='" + themeColor + "'><b>받은파일</b></font>", new HtmlResImageGetter(topTitle));
                }

                // Child 0 of the TabLayout is its tab strip. The cast relies on each tab view
                // holding its TextView at child index 1.
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(position);
                TextView tv = (TextView) vgTab.getChildAt(1);
                // This text color shows only on characters without spans. The span set below
                // colors the whole name.
                tv.setTextColor(Color.parseColor("#d9c6ff00"));

                try {
                    int end = tabs.getJSONObject(position).getString("name").length();
                    SpannableString spanStr = new SpannableString(tabs.getJSONObject(position).getString("name"));
                    spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Unlike onConfigureTab, the color span covers the whole name from 0 to its
                    // length, for example all four letters of DOWN. Bold stays on the first letter
                    // only.
                    spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("" + themeColor)), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tab.setText(spanStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(position);
                TextView tv = (TextView) vgTab.getChildAt(1);
                // Restores the unselected look: dimmed white text with a bold white first letter,
                // the same as non-first tabs get in onConfigureTab.
                tv.setTextColor(Color.parseColor("#d9ffffff"));

                try {
                    SpannableString spanStr = new SpannableString(tabs.getJSONObject(position).getString("name"));
                    spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tab.setText(spanStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Shares the current page (0 is DOWN, 1 is FILE) through App so that other code
                // can read it.
                App.selectedPage = position; // 0:down or file
            }
        });

        // Starts hidden whatever styleTabs and onConfigureTab left behind. This matches page 0,
        // where the tab listener also hides it.
        fileMenu.setVisibility(View.GONE);
    }

    /**
     * Package-private accessor. Callers must expect null once the current screen has been
     * destroyed.
     */
    static TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Reads the instance field, so it needs a live activity. The value is set in onCreate and is
     * empty before that.
     */
    static String getThemeColor(DownFileActivity activity) {
        return activity.themeColor;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static views would keep this closed screen in memory; a newer screen's stay.
        if (tabLayout == findViewById(R.id.tabLayout)) {
            tabLayout = null;
            fileMenu = null;
            goTopButton = null;
        }

        try {
            // Stops LegacyListFragment's shared progress timer if one exists, then asks
            // DownloadListFragment to schedule its progress check. Any exception from either call
            // is logged and swallowed so onDestroy still completes.
            if(LegacyListFragment.progressTimer != null) {
                LegacyListFragment.progressTimer.dispose();
            }

            DownloadListFragment.scheduleProgressCheck();
        } catch (Exception e) {
            Log.i("abc", "startDownload2 error => " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this screen as resumed and records its name as the current caller in shared App
        // state.
        App.downFileResumed = true;
        App.callerName = "DownFileActivity";
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
