/*
 * Shows the popular songs of one artist, scraped 50 rows at a time from a web page; the artist's
 * id and title arrive as intent extras. onCreate builds the header, then calls loadPage at start
 * index 1. loadPage runs fetchSongPage on an RxJava io thread, which parses the table with Jsoup
 * and posts each row to the adapter on the UI thread; the main-thread subscriber then refreshes
 * the list and hides the spinner. The scroll listener and the fetch share songPage: the listener
 * advances it by 50, and the fetch sets it to -1 when a page returns fewer than 50 rows. onResume
 * restarts the screen after a theme or style change.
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

import app.model.ArtistSongItem;

import io.reactivex.Observable;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

import app.adapter.ArtistSongAdapter;

public class artistSongActivity extends Activity implements View.OnClickListener {
    public LinearLayout settingButton;
    public RecyclerView recyclerView;
    public NestedScrollView scrollView;
    public Document document = null;
    public Disposable disposable;
    /**
     * Artist id from the id extra, appended to every request.
     */
    public String artistId = "";
    /**
     * Title from the title extra; it may hold markup, which onCreate strips before display.
     */
    public String chartTitle = "";

    private ArtistSongAdapter adapter;

    private HtmlTextView chartButton;
    private HtmlTextView backButton;
    private HtmlTextView downButton;
    private ImageView backgroundView;

    RelativeLayout searchButton;
    LinearLayout circleTop;
    ProgressBar progressBar;
    
    /**
     * 1-based start index of the next request: 50 more per scroll-triggered load, and -1 once a
     * short page has been seen.
     */
    int songPage = 1;
    /**
     * Theme at creation; onResume compares it with App.theme.
     */
    int themeId = App.theme;

    /**
     * Runs on the io thread and requests 50 rows starting at page. Ranks start at page - 1, so
     * page 1 yields ranks 0 to 49 and page 51 yields 50 to 99. It returns false as the single
     * non-null item that fromCallable emits.
     */
    private Boolean fetchSongPage(int page) throws JSONException{
        // Placeholder entry for the ad slot when the config enables it
        if (page == 1) {
            JSONObject advertisementObject = App.appConfig.getJSONObject("chartlistad");
            if (advertisementObject.getString("gubun").equals("ad")) {
                // Rank 999999 with an empty title and album marks this row; it is added only for
                // page 1, ahead of the songs.
                ArtistSongItem artistSongItem = new ArtistSongItem();
                artistSongItem.setRank(999999);
                artistSongItem.setTitle("");
                artistSongItem.setAlbum("");
                runOnUiThread(() -> this.adapter.addSong(artistSongItem));
            }
        }
        int rank = page - 1;
        
        String url = "https://www.melon.com/artist/songPaging.htm?startIndex=" + page + "&pageSize=50&listType=A&orderBy=POPULAR_SONG_LIST&artistId=" + this.artistId;
        try
        {
            this.document = Jsoup.connect(url).get();
            Elements rows = this.document.select("tbody tr");
            // From here on, page holds the number of rows rather than the start index.
            page = rows.size();
            for (Element row: rows ) {
                // Within each row the title comes from the first t_left cell and the album from
                // the third; a row whose selectors match nothing is still added, with empty text.
                Elements cells = row.select("td[class=t_left]");
                String title = cells.eq(0).select("a[class=btn btn_icon_detail]").text();
                String album = cells.eq(2).select("div[class=ellipsis] a[class=fc_mgray]").text();  
                ArtistSongItem songItem = new ArtistSongItem();
                songItem.setRank(rank);
                songItem.setTitle(title);
                songItem.setAlbum(album);
                // runOnUiThread is needed because the adapter is changed from the io thread.
                runOnUiThread(() -> this.adapter.addSong(songItem));
                ++rank;
            }
            // 49 rows or fewer means the list has ended: songPage becomes -1 so scrolling loads
            // nothing more, and the spinner is hidden.
            if (page <= 49) {
                this.songPage = -1;
                this.progressBar.post(() -> this.progressBar.setVisibility(View.INVISIBLE));
            }
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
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
     * Main-thread end of each load: rebinds the whole list and hides the spinner that the scroll
     * listener showed.
     */
    private void onSongsLoaded(Boolean value) {
        this.adapter.notifyDataSetChanged();
        this.progressBar.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Disposes any earlier subscription before subscribing; the fetch runs on the io scheduler,
     * its result is handled on the main thread, and the doOn hooks only log.
     */
    public void loadPage(int page) {
        if (disposable != null) {
            disposable.dispose();
        }
        this.disposable = Observable.fromCallable(() -> this.fetchSongPage(page))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(value -> logNext(value))
            .doOnComplete(() -> logComplete())
            .doOnError(throwable -> logError(throwable))
            .subscribe(value -> this.onSongsLoaded(value));
    }
    
    @Override
    public void onBackPressed() {
        this.finish();
    }
    
    @Override
    public void onClick(View view) {
        Intent intent;
        // back finishes this screen; chart and down restart MainActivity in a fresh, cleared task;
        // other ids are ignored.
        switch (view.getId()) {
            case R.id.back :
                this.finish();
                return;
            case R.id.chart :
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case R.id.down:
                // Set before the intent is built, so the value is in place when MainActivity
                // starts.
                App.pendingPageIndex = 1;
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case R.id.button_setting :
                intent = new Intent(view.getContext(), SettingActivity.class);
                // Names this screen, so onResume rebuilds only when App.screenToRefresh matches
                // it.
                intent.putExtra("act", "artistSongActivity");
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
        // An IllegalStateException from locking the orientation is ignored, so setup continues.
        try{ this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch(IllegalStateException ignored){}
        // keep the screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_chart);
        Intent intent = this.getIntent();
        // Both extras are read from the launching intent; artistId must be set before loadPage
        // builds its request.
        this.artistId = intent.getExtras().getString("id");
        this.chartTitle = intent.getExtras().getString("title");
        this.circleTop = this.findViewById(R.id.circle_top);
        // Theme 8 gets circle_top_pup and every other theme gets circle_top_yellow.
        this.circleTop.setBackgroundResource(App.theme == 8 ? R.drawable.circle_top_pup : R.drawable.circle_top_yellow);
        
        this.backgroundView = this.findViewById(R.id.bg);
        MediaUtils.setBackground(this, App.theme, this.backgroundView);
        this.scrollView = this.findViewById(R.id.scroll_view);
        this.progressBar = this.findViewById(R.id.progress_bar);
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

        htmlTextView = this.findViewById(R.id.catetitle);
        htmlTextView.setTypeface(App.fontNexa);
        htmlTextView.setHtml(" <font color='#ffffff'><b>A</b>RTIST.</font><font color='#d9ffffff'>CHART</font>", new HtmlResImageGetter(htmlTextView));
        // Html.fromHtml turns the title's tags and entities into plain text, which is then wrapped
        // in bold accent-colour markup.
        String plainTitle = Html.fromHtml(this.chartTitle).toString();
        htmlTextView = this.findViewById(R.id.title);
        htmlTextView.setHtml("<font color='" + App.accentColor1 + "'>" + "<b>" + plainTitle + "</b>" + "</font>", new HtmlResImageGetter(htmlTextView));
        this.recyclerView = this.findViewById(R.id.recyclerView);
        this.recyclerView.setNestedScrollingEnabled(true);
        
        // Disabling change animations lets notifyDataSetChanged rebind rows without a cross-fade.
        final RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        this.adapter = new ArtistSongAdapter();
        // Stable ids go before setAdapter, because RecyclerView refuses the change once the
        // adapter has observers.
        this.adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.clearSongs();
        
        // The first load starts at index 1, the only request that can add the ad row.
        this.loadPage(this.songPage);
        this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(final NestedScrollView nestedScrollView, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
                // True only at the very bottom, where scrollY equals content height minus viewport
                // height.
                if (scrollY == nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight()) {
                    // A negative index means the last page was already reached; a load still
                    // running is left to finish.
                    if (songPage < 0 || !disposable.isDisposed()) {
                        return;
                    }
                    // Steps by 50 to match pageSize, so after the first load the next request
                    // starts at 51; the check above passes only once the previous subscription has
                    // completed and reports itself disposed.
                    songPage += 50;
                    progressBar.setVisibility(View.VISIBLE);
                    loadPage(songPage);
                }
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Rebuilds when a style change targets this screen or when the theme differs from the one
    	// captured at creation.
    	if ((App.styleChanged && App.screenToRefresh.equals("artistSongActivity")) || themeId != App.theme) 
        {
        	// Flags are cleared first so that the restarted instance does not restart again.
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
