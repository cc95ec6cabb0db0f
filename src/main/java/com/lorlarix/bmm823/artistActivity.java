/*
 * Shows a ranked artist chart scraped from web pages, and loads two pages at a time as the user
 * scrolls to the bottom. onCreate builds the header and buttons, then calls loadPage with offset
 * 0. loadPage runs fetchPageData on an RxJava io thread, which parses each page with Jsoup and
 * posts every artist row to the adapter on the UI thread; the main-thread subscriber then
 * refreshes the list. The scroll listener and the fetch share pageOffset: the listener advances it
 * by 2, and the fetch sets it to -1 once a short page shows the chart has ended. onResume restarts
 * the screen when the theme or style changes.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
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

import app.adapter.ArtistAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.model.ArtistChartItem;

import io.reactivex.Observable;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

public class artistActivity extends Activity implements View.OnClickListener {
    public LinearLayout settingButton;
    public RecyclerView recyclerView;
    public NestedScrollView scrollView;
    /**
     * Holds the page parsed most recently; fetchPageData writes and reads it on the io thread.
     */
    public Document document = null;
    /**
     * Subscription of the latest load, null until the first loadPage call in onCreate; the scroll
     * listener checks isDisposed to tell whether a load is still running.
     */
    public Disposable disposable;
    private HtmlTextView chartButton;
    private HtmlTextView downButton;
    private HtmlTextView backButton;
    private ArtistAdapter adapter;
    private ImageView backgroundView;
    
    RelativeLayout searchButton;
    ProgressBar progressBar;
    
    /**
     * Index of the first of the two pages the next fetch requests: 0 at start, 2 more per
     * scroll-triggered load, and -1 once the last page has been seen, which stops further loads.
     */
    int pageOffset = 0;
    /**
     * Theme at the time the activity was created; onResume compares it with App.theme to decide
     * whether to rebuild the screen.
     */
    int themeId = App.theme;
    
    /**
     * Runs off the main thread and fetches pages page and page + 1, numbering artists from page *
     * 10; for page 2 it requests pageIndex 2 and 3, and the first artist gets rank 20. It always
     * returns false, a non-null value that fromCallable emits as the single item that triggers
     * onPageLoaded.
     */
    private Boolean fetchPageData(int page) throws JSONException {
        int rank = page * 10;
        int lastPage = page + 2;
        // Placeholder entry for the ad slot when the config enables it
        if (page == 0 && App.appConfig.getJSONObject("chartlistad").getString("gubun").equals("ad")) {
            // Rank 999999 with an empty name and category and id "0" marks this row; it is added
            // only on the first load, before any artist rows.
            ArtistChartItem adItem = new ArtistChartItem();
            adItem.setRank(999999);
            adItem.setName("");
            adItem.setArtistId("0");
            adItem.setCategory("");
            runOnUiThread(() -> this.adapter.addArtist(adItem));
        }
        for (; page < lastPage; page++) {
            String url = "https://www.melon.com/artistplus/artistchart/artistchartTotal.htm?chartGubunCode=DP0000&pageIndex=" + page;
            try {
                // A failed connection throws IOException, which the catch below only logs, and the
                // loop then moves on to the next page.
                this.document = Jsoup.connect(url).get();
                // Every li element is counted, so the size checked below also includes list items
                // that are skipped as non-artists.
                Elements items = this.document.select("li");
                int size = items.size();
                for (Element element : items) {
                    String name = element.select("a[class=ellipsis]").text();
                    String href = element.select("a[class=ellipsis]").attr("href");
                    String category = element.select("dd[class=gubun]").text();
                    ArtistChartItem artistChartItem = new ArtistChartItem();
                    // The artist id is the text between the first two single quotes of href. For
                    // example, fn('123') splits into "fn(", "123" and ")". An entry whose href
                    // holds no quoted value, such as a navigation link, is no artist and is skipped.
                    String[] hrefParts = href.split("'");
                    if (hrefParts.length < 2) continue;
                    artistChartItem.setRank(rank);
                    artistChartItem.setName(name);
                    artistChartItem.setArtistId(hrefParts[1]);
                    artistChartItem.setCategory(category);
                    // The adapter is changed through runOnUiThread because this method runs on an
                    // io thread.
                    runOnUiThread(() -> this.adapter.addArtist(artistChartItem));
                    ++rank;
                }
                // Fewer than 10 li elements means the chart has ended: pageOffset becomes -1 so
                // the scroll listener stops loading, the spinner is hidden, and the break skips
                // the second page of the pair.
                if (size <= 9) {
                    this.pageOffset = -1;
                    this.progressBar.post(() -> this.progressBar.setVisibility(View.GONE));
                    break;
                }
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        return false;
    }
    
    private static void logNext(Boolean value) {
        Log.d("onNext() ", "onNext");
    }
    
    private static void logComplete() {
        Log.d("onComplete()", "onComplete");
    }
    
    private static void logError(Throwable throwable) {
        Log.e("abc", "\uc5d0\ub7ec =>" + throwable.getMessage());
    }
    
    /**
     * Runs on the main thread after fetchPageData returns; the boolean is ignored and the whole
     * list is rebound.
     */
    private void onPageLoaded(Boolean value) {
        this.adapter.notifyDataSetChanged();
    }
    
    /**
     * Disposes any earlier subscription first, so only the newest fetch delivers to onPageLoaded;
     * the fetch then runs on the io scheduler and its result is handled on the main thread, while
     * the doOn hooks only log.
     */
    public void loadPage(int page) {
        if (disposable != null) {
            disposable.dispose();
        }
        this.disposable = Observable.fromCallable(() -> this.fetchPageData(page))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(value -> logNext(value))
            .doOnComplete(() -> logComplete())
            .doOnError(throwable -> logError(throwable))
            .subscribe(value -> this.onPageLoaded(value));
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }
    
    @Override
    public void onClick(View view) {
        Intent intent;
        // back closes this screen without starting anything; chart and down restart MainActivity
        // as the only activity of a fresh task; any other id does nothing.
        switch (view.getId()) {
            case R.id.back :
                this.finish();
                return;
            case R.id.chart :
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case R.id.down:
                // Set before the intent is built, so the value is already in place when
                // MainActivity starts.
                App.pendingPageIndex = 1;
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case R.id.button_setting :
                intent = new Intent(view.getContext(), SettingActivity.class);
                // The extra names this screen; onResume rebuilds only when App.screenToRefresh
                // holds this same name.
                intent.putExtra("act", "artistActivity");
                break;
            case R.id.search :
                intent = new Intent(view.getContext(), SearchActivity.class);
                break;
            default:
                return;
        }
        view.getContext().startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An IllegalStateException from locking the orientation is ignored, so the rest of setup
        // still runs.
        try{ this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch(IllegalStateException ignored){}
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_artist);
        this.backgroundView = this.findViewById(R.id.bg);
        MediaUtils.setBackground(this, App.theme, this.backgroundView);
        this.scrollView = this.findViewById(R.id.scroll_view);
        this.progressBar = this.findViewById(R.id.progress_bar);
        // Tints the spinner with the accent colour; parseColor needs App.accentColor1 in a form
        // such as #RRGGBB.
        this.progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(App.accentColor1), android.graphics.PorterDuff.Mode.MULTIPLY);
        this.settingButton = this.findViewById(R.id.button_setting);
        this.settingButton.setOnClickListener(this);
        this.searchButton = this.findViewById(R.id.search);
        this.searchButton.setOnClickListener(this);
        this.chartButton = this.findViewById(R.id.chart);
        this.chartButton.setOnClickListener(this);
        HtmlTextView htmlTextView = this.chartButton;
        htmlTextView.setTypeface(App.fontNexa, Typeface.NORMAL);
        htmlTextView.setHtml("<font color='#FFFFFF'><b>C</b>HART</font>", null);
        this.downButton = this.findViewById(R.id.down);
        this.downButton.setOnClickListener(this);
        htmlTextView = this.downButton;
        htmlTextView.setTypeface(App.fontNexa, Typeface.NORMAL);
        htmlTextView.setHtml("<font color='#FFFFFF'><b>D</b>OWN</font>", null);
        this.backButton = this.findViewById(R.id.back);
        this.backButton.setOnClickListener(this);
        htmlTextView = this.backButton;
        htmlTextView.setTypeface(App.fontNexa, Typeface.NORMAL);
        htmlTextView.setHtml("<font color='" + App.accentColor1 + "'><b>B</b>ACK</font>", null);
        Date date = Calendar.getInstance().getTime();
        // The weekday name is always formatted in English, whatever the device locale, while the
        // numeric parts use the default locale.
        SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM", Locale.getDefault());
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        String dayName = dayNameFormat.format(date);
        String year = yearFormat.format(date);
        String month = monthFormat.format(date);
        String day = dayFormat.format(date);
        // Builds yyyy. MM. dd. EEEE, with the day in bold and both the day and the weekday in the
        // accent colour.
        String todayHtml = year + ". " + month + ". <font color='" + App.accentColor1 + "'><b>" + day + "</b>. " + dayName + "</font>";
        HtmlTextView todayView = this.findViewById(R.id.today);
        todayView.setTypeface(App.fontNexa);
        todayView.setHtml(todayHtml, new HtmlResImageGetter(todayView));
        HtmlTextView topTitleView = this.findViewById(R.id.toptitle);
        topTitleView.setHtml("<font color='" + App.accentColor1 + "'>" + "<b>" + "RANKING" + "</b>" + "</font>", new HtmlResImageGetter(topTitleView));
        this.recyclerView = this.findViewById(R.id.recyclerView);
        this.recyclerView.setNestedScrollingEnabled(true);
        
        // Turning off change animations lets notifyDataSetChanged rebind rows without a
        // cross-fade.
        final RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        this.adapter = new ArtistAdapter();
        // Stable ids must be set before setAdapter, because RecyclerView refuses the change once
        // the adapter has observers.
        this.adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.clearArtists();
        // The first load starts at offset 0, so it requests pages 0 and 1 and may add the ad row.
        this.loadPage(this.pageOffset);
        this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(final NestedScrollView nestedScrollView, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
                // Equality holds only at the very bottom, since content height minus viewport
                // height is the largest scrollY.
                if (scrollY == nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight()) {
                    // A negative offset means the last page was already reached; a load still
                    // running is left to finish.
                    if (pageOffset < 0 || !disposable.isDisposed()) {
                        return;
                    }
                    // The check above passes only once the previous subscription has completed and
                    // reports itself disposed. The offset steps by two because each fetch covers
                    // two pages, so after the first load the next call requests pages 2 and 3.
                    pageOffset += 2;
                    progressBar.setVisibility(View.VISIBLE);
                    loadPage(pageOffset);
                }
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy each time this screen is destroyed, including when onResume
        // finishes it to restart.
        MainActivity.showInterstitialAd();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Rebuilds the screen when a style change targets this screen or when the theme differs
    	// from the one it was created with.
    	if ((App.styleChanged && App.screenToRefresh.equals("artistActivity")) || themeId != App.theme) 
        {
        	// The flags are cleared before the restart so that the new instance does not restart
        	// again.
        	App.styleChanged = false;
        	App.screenToRefresh = "";
        	MediaUtils.setBackground(MainActivity.appContext, App.theme, this.backgroundView);
    		this.finish();
    		// Zero transitions on both finish and start hide the restart from the user.
    		this.overridePendingTransition(0, 0);
    		this.startActivity(this.getIntent());
    		this.overridePendingTransition(0, 0);
    	}
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}
