/*
 * Shows one chart as a scrolling list that is loaded page by page from HTML scraped with Jsoup.
 * onCreate reads the chart code and titles from the Intent extras, styles the header and sets up
 * the RecyclerView and adapter, then calls loadPage. loadPage runs fetchPage on an io thread.
 * fetchPage parses rows into ChartItem objects and posts them to the adapter. hideProgress then
 * refreshes the list on the main thread. The scroll listener asks for the next page when the view
 * reaches the bottom. The pageIndex field is shared by all of these, and a value of -1 ends
 * paging.
 */
package com.lorlarix.bmm823;

import app.adapter.ChartAdapter;
import app.core.MediaUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.IOException;
import java.util.Arrays;

import io.reactivex.Observable;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

import app.model.ChartItem;

public class chartActivity extends Activity implements View.OnClickListener {
    public NestedScrollView scrollView;
    private ChartAdapter adapter;
    public Document document = null;
    public String chartCode = "";
    public String categoryName = "";
    public String titleText = "";
    public String subtitleText = "";
    /**
     * Start index of the next request: 1, then 51, 101 and so on, because each scroll to the
     * bottom adds 50. Both the scroll listener on the main thread and fetchPage on the io thread
     * write it.
     */
    int pageIndex = 1;
    /**
     * Theme captured when the activity is constructed; onResume compares it with App.theme to
     * detect a theme change made on another screen.
     */
    int initialTheme = App.theme;
    LinearLayout circleTop;
    public RecyclerView recyclerView;
    private ImageView backgroundImage;
    RelativeLayout searchButton;
    public LinearLayout settingButton;

    private HtmlTextView chartLabel;
    private HtmlTextView downLabel;
    private HtmlTextView backLabel;
    ProgressBar mProgressBar;
    @SuppressLint({"SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any IllegalStateException from the orientation lock is swallowed, so the screen
            // still opens if the request is refused.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) { }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_chart);
        Intent intent = getIntent();
        // getExtras() must be non-null here. The "q" value picks the URL and row selector in
        // fetchPage, and title and subtitle may contain HTML that is flattened below.
        chartCode = intent.getExtras().getString("q");
        categoryName = intent.getExtras().getString("cate");
        titleText = intent.getExtras().getString("title");
        subtitleText = intent.getExtras().getString("subtitle");
        backgroundImage = findViewById(R.id.bg);
        MediaUtils.setBackground(this, App.theme, backgroundImage);
        scrollView = findViewById(R.id.scroll_view);
        mProgressBar = findViewById(R.id.progress_bar);
        // Tints the indeterminate spinner with the accent color; MULTIPLY combines the color with
        // the drawable's own pixels.
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(App.accentColor1), PorterDuff.Mode.MULTIPLY);
        circleTop = findViewById(R.id.circle_top);
        // Theme 8 gets the circle_top_pup drawable and every other theme gets the yellow one.
        circleTop.setBackgroundResource(App.theme == 8 ? R.drawable.circle_top_pup : R.drawable.circle_top_yellow);

        settingButton = findViewById(R.id.button_setting);
        settingButton.setOnClickListener(this);

        searchButton = findViewById(R.id.search);
        searchButton.setOnClickListener(this);
        chartLabel = findViewById(R.id.chart);
        chartLabel.setOnClickListener(this);
        chartLabel.setTypeface(App.fontNexa, Typeface.NORMAL);
        // Each header label draws its first letter bold, in white, except BACK, which uses the
        // accent color.
        chartLabel.setHtml("<font color='#FFFFFF'><b>C</b>HART</font>", null);
        downLabel = findViewById(R.id.down);
        downLabel.setOnClickListener(this);
        downLabel.setTypeface(App.fontNexa, Typeface.NORMAL);
        downLabel.setHtml("<font color='#FFFFFF'><b>D</b>OWN</font>", null);
        backLabel = findViewById(R.id.back);
        backLabel.setOnClickListener(this);
        backLabel.setTypeface(App.fontNexa, Typeface.NORMAL);
        backLabel.setHtml("<font color='"+App.accentColor1+"'><b>B</b>ACK</font>", null);

        HtmlTextView cateTitle = findViewById(R.id.catetitle);
        // Html.fromHtml(...).toString() strips tags and entities from the subtitle, so only its
        // plain text is wrapped in the accent-colored font tag.
        String cateHtml = categoryName + " <font color='"+App.accentColor1+"'>"+ Html.fromHtml(subtitleText).toString()+"</font>";
        cateTitle.setTypeface(App.fontNexa);
        cateTitle.setHtml(cateHtml, new HtmlResImageGetter(cateTitle));

        HtmlTextView title = findViewById(R.id.title);
        String titleStr = Html.fromHtml(titleText).toString();
        String html = "<font color='"+App.accentColor1+"'><b>" + titleStr + "</b></font>";
        title.setHtml(html, new HtmlResImageGetter(title));

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(true);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Turning off change animations keeps rows from cross-fading when hideProgress calls
        // notifyDataSetChanged after each page.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Initialize adapter
        adapter = new ChartAdapter();
        // setHasStableIds must be called before setAdapter, because the adapter throws once it has
        // an observer.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        adapter.clearCharts();

        // Initial load of the chart
        loadPage(pageIndex);

        // Handle scroll for pagination
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom is reached when the scroll offset equals the content height minus the
                // viewport height, which is the largest offset possible.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    // A negative index means the last page was already reached, and a load still
                    // running is left to finish, so no further request is made.
                    if (pageIndex >= 0 && loadSubscription.isDisposed()) {
                        // For example, after the first load pageIndex is 1, so this requests
                        // startIndex 51, and the next request is 101.
                        pageIndex = pageIndex + 50;
                        mProgressBar.setVisibility(View.VISIBLE);
                        loadPage(pageIndex);
                    }
                }
            }
        });
    }

    // MARK: - RxJava Page Loading and Callbacks
    public Disposable loadSubscription;
    /**
     * Any earlier subscription is disposed first, so only one page load is active at a time; its
     * result is dropped if it is still running.
     */
    public void loadPage(int page) {
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }
        // fetchPage runs on the io scheduler, and the hideProgress callback and the doOn logging
        // callbacks run on the main thread.
        loadSubscription = Observable.fromCallable(() -> fetchPage(page))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(chartActivity::logNext)
                .doOnComplete(chartActivity::logComplete)
                .doOnError(chartActivity::logError)
                .subscribe(this::hideProgress);
    }

    /**
     * Works off the main thread. It builds the URL for chartCode, downloads and parses the page,
     * and posts one ChartItem per row to the adapter through runOnUiThread. It sets pageIndex to
     * -1 when no further page should be requested. The Boolean result only gives fromCallable a
     * non-null value to emit.
     */
    private Boolean fetchPage(int page) throws JSONException {
        // Ranks are zero-based and continue across pages: page 1 numbers its rows 0 to 49, and
        // page 51 numbers them 50 to 99.
        int index = page - 1;
        String childElements = "";
        String searchUrl = "";
        if(page == 1){
            // Only on the first page, and only when the config's chartlistad entry has gubun "ad",
            // is an empty item with rank 999999 added ahead of the rows.
            JSONObject chartAdModel = App.appConfig.getJSONObject("chartlistad");
            if(chartAdModel.getString("gubun").equals("ad")){
                ChartItem chart = new ChartItem();
                chart.setRank(999999);
                chart.setTitle("");
                chart.setArtist("");
                runOnUiThread(() -> adapter.addChart(chart));
            }
        }

        String[] dailyChartCodes = {"DM0000", "AB0000", "GN0100", "GN0200", "GN0300", "GN0400", "GN0500",  "GN0600", "GN0700",
                "GN0800", "GN0900", "GN1000", "GN1100", "GN1200", "GN1300", "GN1400", "GN1500", "GN1700", "GN1800", "GN1900",
                "GN2000", "GN2100", "GN2200", "GN2300", "GN2400"};
        // binarySearch needs a sorted array, and a hit (pos >= 0) means chartCode is one of the
        // single-page daily codes.
        Arrays.sort(dailyChartCodes);
        int pos = Arrays.binarySearch(dailyChartCodes, chartCode);
        if (pos >= 0) {
            searchUrl = "https://www.melon.com/chart/day/index.htm?classCd="+chartCode;
            childElements = "#tb_list tbody tr";
            // A negative index stops further paging
            pageIndex = -1;
        }else if(chartCode.equals("KOR_NEW")){
            // The two list codes differ only in areaFlg; startIndex is the page value itself, and
            // pageSize 50 matches the +50 step in the scroll listener.
            searchUrl = "https://www.melon.com/new/listPaging.htm?startIndex="+String.valueOf(page)+"&pageSize=50&areaFlg=I&orderBy=";
            childElements = "table tbody tr";
        }else if(chartCode.equals("WORLD_NEW")){
            searchUrl = "https://www.melon.com/new/listPaging.htm?startIndex="+String.valueOf(page)+"&pageSize=50&areaFlg=O&orderBy=";
            childElements = "table tbody tr";
        }
        int pageCount = 0;
        try {
            // Jsoup.connect(...).get() blocks while it downloads, which is why this method runs on
            // the io scheduler.
            document = Jsoup.connect(searchUrl).get();
            Elements rows = document.select(childElements);
            pageCount = rows.size();
            for (org.jsoup.nodes.Element row : rows) {
                // The [class=...] selector matches the whole class attribute exactly, so a cell
                // whose classes differ in any way yields empty text.
                String title = row.select("div[class=ellipsis rank01]").text();
                String subtitle = row.select("div[class=ellipsis rank02] span").text();
                ChartItem chart = new ChartItem();
                chart.setRank(index);
                chart.setTitle(title);
                chart.setArtist(subtitle);
                runOnUiThread(() -> adapter.addChart(chart));
                ++index;
            }
            // Fewer than 50 rows, including none, means this was the last page, so paging stops.
            // The spinner is hidden through post because this runs off the main thread.
            if(pageCount <= 49) {
                Log.i("abc", "break");
                pageIndex = -1;
                mProgressBar.post(() -> mProgressBar.setVisibility(View.INVISIBLE));
            }
        } catch (IOException er) {
            // On IOException no rows are added and pageIndex is left as it is, so a later scroll
            // to the bottom requests the next index.
            er.printStackTrace();
        }
        return false;
    }

    /**
     * The emitted value is ignored. Rows were already posted one by one, so this rebinds the whole
     * list and hides the spinner shown by the scroll listener.
     */
    private void hideProgress(Boolean i) {
        adapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private static void logNext(Boolean track) {
        Log.d("onNext() ", "onNext"); }
    private static void logComplete() {
        Log.d("onComplete()", "onComplete");
    }

    private static void logError(Throwable mThrowable) {
        Log.e("abc", "에러 =>" + mThrowable.getMessage());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // CHART and DOWN clear the task and restart MainActivity as its only activity. Settings
        // and search open on top, and Settings is told which screen opened it.
        switch (v.getId()) {
            case R.id.button_setting:
                intent = new Intent(v.getContext(), SettingActivity.class);
                intent.putExtra("act", "chartActivity");
                v.getContext().startActivity(intent);
                break;
            case R.id.search:
                intent = new Intent(v.getContext(), SearchActivity.class);
                v.getContext().startActivity(intent);
                break;
            case R.id.chart:
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                v.getContext().startActivity(intent);
                break;
            case R.id.down:
                // Differs from the CHART case only by setting App.pendingPageIndex to 1 before the
                // restart.
                App.pendingPageIndex = 1;
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                v.getContext().startActivity(intent);
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("Abc", "MainActivity.showMultiInterstitialAds()");
        // Runs whenever this instance is destroyed, which includes the finish in onResume during a
        // theme rebuild.
        MainActivity.showInterstitialAd();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds when a refresh was requested for this screen or the theme changed. The flags
        // are reset first so the new instance does not restart again. App.screenToRefresh must not be
        // null.
        if ((App.styleChanged && App.screenToRefresh.equals("chartActivity")) || initialTheme != App.theme) {
            App.styleChanged = false;
            App.screenToRefresh = "";
            MediaUtils.setBackground(MainActivity.instance, App.theme, backgroundImage); // Set a colored background based on an index
            // The activity finishes and relaunches with its own Intent, so the same chart extras
            // are reloaded under the new theme. The zero transitions hide the swap.
            finish();
            overridePendingTransition(0, 0);
            startActivity(getIntent());
            overridePendingTransition(0, 0);
        }
    }
}
