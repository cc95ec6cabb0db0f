/*
 * Searches a remote album catalogue for a song title and shows the returned cover image URLs in a
 * grid. onCreate fills the search box from the "q" extra and starts page 1. search runs
 * fetchAlbums on an IO thread, which stores the parsed response in the shared document field.
 * showResults then reads that field on the main thread and switches between the grid and the
 * empty-result panel. Scrolling to the last item loads the next page of 20, while the keyboard
 * search action, or confirm on an empty result, restarts from page 1. currentPage, totalCount,
 * hasMore and subscription link these paths, and hasMore false blocks both search and showResults
 * until a restart sets it again.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.adapter.AlbumArtAdapter;
import app.model.AlbumArtItem;

import com.lorlarix.bmm823.Util.ClearEditText;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import io.reactivex.disposables.Disposable;

/**
 * 음악 제목으로 AlbumArt 검색해 보여줌
 */
public class editSongImgSearchResult extends Activity implements View.OnClickListener {

    private HtmlTextView backButton;
    private ClearEditText titleInput;

    ImageView bgImage;
    LinearLayout confirmButton, cancelButton, searchLayout;
    private TextView confirmText;
    private TextView cancelText;
    ProgressBar progressBar;

    /**
     * Holds the raw "q" extra; only the first search uses it, and later searches read the text box
     * instead.
     */
    private String query = "";

    InputMethodManager inputMethodManager;
    Context context;
    /**
     * Static; onDestroy clears it while it still holds this instance's view. updateLayout sets it
     * up through this field.
     */
    public static RecyclerView recyclerView;
    private AlbumArtAdapter adapter = new AlbumArtAdapter();
    /**
     * 1-index 페이지, startPage 기본값 1
     */
    public int startPage = 1;
    /**
     * Page the scroll listener asks for next; the keyboard search action and confirm reset it to
     * 1.
     */
    private int currentPage = 1;
    /**
     * Album total from the latest response; it stays 0 until an answer arrives, and confirm treats
     * 0 as "search again".
     */
    private int totalCount = 0;
    /**
     * Cleared by showResults when a page starts past the total; search and showResults both return
     * at once while it is false.
     */
    private boolean hasMore = true;
    /**
     * Latest request; search disposes it before starting another, and the scroll listener treats a
     * finished (disposed) request as idle.
     */
    private Disposable subscription;
    /**
     * Confirm label used once page 1 has results; confirm then closes the screen instead of
     * searching.
     */
    String retryHint = "노래 이미지 다시 검색";
    /**
     * Hand-off between the IO thread that fills it in fetchAlbums and showResults, which reads it
     * on the main thread.
     */
    Document document = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the platform rejects the orientation request with IllegalStateException, the
            // screen carries on in its current orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ignored) {}

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_song_search_img);

        context = this;

        bgImage = findViewById(R.id.bg);
        confirmButton = findViewById(R.id.confirm);
        cancelButton = findViewById(R.id.cancel);
        searchLayout = findViewById(R.id.searchinput);
        MediaUtils.setBackground(this, App.theme, bgImage);

        confirmText = findViewById(R.id.confirmText);
        try {
            // The two-character label gets its first character bold in the accent color and its
            // second character in the accent color with an alpha byte inserted after '#'. A color
            // that fails to parse is logged, and the layout's own text stays.
            SpannableString ss=  new SpannableString("검색");
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1.replace("#", "#e6"))), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            confirmText.setText(ss);
        } catch(Exception e){ e.printStackTrace(); }
        cancelText = findViewById(R.id.cancelText);
        try {
            SpannableString ss=  new SpannableString("취소");
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Same two-span styling for the cancel label, with two translucent whites.
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#8cffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#73ffffff")), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cancelText.setText(ss);
        } catch(Exception e){ e.printStackTrace(); }

        progressBar = findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(0x8E8FFF, PorterDuff.Mode.MULTIPLY);

        // updateLayout gives this view its layout manager and adapter later, on window focus, so
        // the scroll listener only fires after that.
        recyclerView = findViewById(R.id.recyclerView);

        HtmlTextView titleText = findViewById(R.id.menutitle);
        titleText.setTypeface(App.fontNexa);
        titleText.setHtml("<font color='#ffffff'><b>\uB178</b></font>래 이미지 자동검색", null);

        backButton = findViewById(R.id.back);
        backButton.setTypeface(App.fontNexa);
        backButton.setHtml("<font color='"+App.accentColor1+"'><b>B</b>ACK</font>", null);

        titleInput = findViewById(R.id.title);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        Bundle extras = getIntent().getExtras();
        query = extras.getString("q");
        // Shows only the base name, e.g. "/music/song.mp3" becomes "song", while the first search
        // below still uses the unmodified extra.
        titleInput.setText(org.apache.commons.io.FilenameUtils.getBaseName(query));
        titleInput.setTypeface(App.fontNexa);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // updateLayout installs a GridLayoutManager, which extends LinearLayoutManager, so
                // this cast holds.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires when the last item is on screen, e.g. 20 items with last visible index 19.
                if (layoutManager.findLastVisibleItemPosition()+1 == adapter.getItemCount()) {
                    // currentPage is incremented even when no request follows. While a page is
                    // still loading, further callbacks wait for it.
                    if (currentPage >= 1 && subscription.isDisposed()) {
                        currentPage++;
                        // A total of 21 or more means a second page of 20 exists. The check uses
                        // the server total, not the remaining count, so later pages are stopped by
                        // hasMore in showResults.
                        if(totalCount >= 21) {
                            progressBar.setVisibility(View.VISIBLE);
                            search(String.valueOf(titleInput.getText()), currentPage);
                        }
                    }
                }
            }
        });
        titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other editor action is also consumed, because the listener returns true for
                // all of them.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    adapter.clearAlbums();
                    currentPage = 1;
                    hasMore = true;
                    search(String.valueOf(titleInput.getText()), 1);
                }
                return true;
            }
        });
        // Initial search with the full extra, before any adapter is attached to the view.
        search(query, 1);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Page size is 20 and start is 1-based: page 1 gives start 1, page 3 gives start 41. The
     * keyword is URL-encoded into the query.
     */
    private Boolean fetchAlbums(int page, String searchKeywordString) throws IOException {
        // Stores the response in document; the constant false is only the item carried through the
        // stream.
        int albumOffset = (page - 1) * 20 + 1;

        document = Jsoup.connect("https://apis.naver.com/vibeWeb/musicapiweb/v3/search/album?query=" + java.net.URLEncoder.encode(searchKeywordString, "UTF-8") + "&start=" + albumOffset +"&display=20&sort=RELEVANCE").get();
        return false;
    }

    private static void logNext(Boolean s) {
        Log.d("onNext() ", "onNext");
    }

    /**
     * Builds the grid from document for the given page; the stream item s is not read.
     */
    private void showResults(int page, Boolean s) {
        if(!hasMore) return;
        if(page == 1) {
            adapter.clearAlbums();
        }

        // Turns the 1-based start into a 0-based offset: page 3 gives 41, then 40. It serves as
        // the first item id and as the bound checked against totalCount.
        int albumOffset = (page - 1) * 20 + 1;
        albumOffset = albumOffset - 1;
        // Jsoup's HTML parser keeps unknown tag names, so the response fields can be selected by
        // name.
        totalCount = Integer.parseInt(document.select("albumTotalCount").text());
        // Only page 1 changes the panel and the confirm label.
        if(albumOffset == 0) {
            // No albums: the search panel is shown, the grid hidden, and confirm gets the search
            // label back, so pressing it reruns the search.
            if(totalCount == 0) {
                searchLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                try {
                    SpannableString ss=  new SpannableString("검색");
                    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1.replace("#", "#e6"))), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    confirmText.setText(ss);
                } catch(Exception e){ e.printStackTrace(); }
            }
            else {
                // Albums found: the grid is shown, confirm switches to the styled retryHint, and
                // the keyboard is hidden.
                searchLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                try {
                    SpannableString ss=  new SpannableString(retryHint);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1.replace("#", "#e6"))), 1, retryHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    confirmText.setText(ss);
                } catch(Exception e){ e.printStackTrace(); }
                inputMethodManager.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
            }
            confirmText.setMovementMethod(null);
        }
        // Example: totalCount 15 with page 2 gives offset 20, and 15 < 21 ends paging; page 1 with
        // total 0 also lands here.
        if(totalCount < (albumOffset + 1)) {
            hasMore = false;
            return;
        }
        // Keeps only URLs containing "/album/" after position 0, cuts each one just after ".jpg"
        // and appends a size query. Ids continue from the offset (page 2 gives 20, 21, …), so they
        // stay distinct across pages for the stable-id adapter.
        Elements e = document.select("imageUrl");
        String imageUrl2 = "";
        for (Element imageUrl : e) {
            imageUrl2 = imageUrl.text();
            if(imageUrl2.lastIndexOf("/album/") > 0){
                imageUrl2 = imageUrl2.substring(0, imageUrl2.lastIndexOf(".jpg")+4) + "?type=r480Fll";
                AlbumArtItem newAlbum = new AlbumArtItem();
                newAlbum.setId(albumOffset++);
                newAlbum.setUrl(imageUrl2);
                adapter.addAlbum(newAlbum);
            }
        }
        // A full refresh; the progress bar is hidden here or on error.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    private static void logError(Throwable error) {
        Log.e("abc", "에러 =>" + error.getMessage());
    }

    private static void logComplete() {
        Log.d("onComplete()", "onComplete");
    }

    /**
     * Disposing the previous request means only the latest page's answer reaches showResults; page
     * is captured for that call.
     */
    private void search(String searchKeywordString, int page) {
        if(!hasMore) return;
        if (subscription != null) {
            subscription.dispose();
        }
        // The fetch runs on an IO thread and its result is delivered on the main thread. A failure
        // such as an IOException is logged and only hides the progress bar, leaving currentPage
        // already advanced.
        subscription = Observable.fromCallable(() -> fetchAlbums(page, searchKeywordString))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(editSongImgSearchResult::logNext)
                .doOnComplete(editSongImgSearchResult::logComplete)
                .doOnError(editSongImgSearchResult::logError)
                .subscribe(s -> showResults(page, s), e -> progressBar.setVisibility(View.GONE));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
            case R.id.cancel:
                finish();
                break;
            case R.id.confirm:
                // Zero results means confirm currently shows the search label, so it restarts from
                // page 1 with the edited text; otherwise it closes the screen.
                if(totalCount == 0){
                    adapter.clearAlbums();
                    currentPage = 1;
                    hasMore = true;
                    search(String.valueOf(titleInput.getText()), 1);
                }
                else finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides any keyboard the search box still holds.
        inputMethodManager.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        // A search still in flight delivers nothing to the closed screen.
        if (subscription != null) subscription.dispose();
        if (recyclerView == findViewById(R.id.recyclerView)) recyclerView = null;
    }

    public void onWindowFocusChanged(boolean hasFocus){
        // Rebuilds the grid on both gaining and losing focus.
        updateLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // The Handler is created on the main thread, so updateLayout runs there two seconds later
        // and reads the width the view has at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() { // This method will be executed once the timer is over
                updateLayout();
            }
        }, 2000);
    }

    /**
     * Runs on every window focus change. It creates a new adapter each time; AlbumArtAdapter keeps
     * one static album list, so the albums loaded earlier stay. The screen's first adapter exists
     * from the start, so an answer that arrives before the window has focus is kept as well.
     */
    public void updateLayout(){
        // This local view shadows the static field; only its width is used here.
        View recyclerView = findViewById(R.id.recyclerView);
        int width = recyclerView.getWidth();
        recyclerView.getHeight();
        int widthP = MediaUtils.pxToDp(context, width);
        // Integer division by 160 dp per column: 400 dp gives 2 columns, 479 still 2, and 480
        // gives 3.
        int columnNumber = widthP / 160;
        editSongImgSearchResult.recyclerView.setLayoutManager(new GridLayoutManager(this, columnNumber));
        editSongImgSearchResult.recyclerView.setNestedScrollingEnabled(false);
        editSongImgSearchResult.recyclerView.setHasFixedSize(true);
        startPage = 1;
        RecyclerView.ItemAnimator itemAnimator = editSongImgSearchResult.recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
        }
        adapter = new AlbumArtAdapter();
        adapter.setHasStableIds(true);
        // Keeps 20 off-screen item views, matching one page of results.
        editSongImgSearchResult.recyclerView.setItemViewCacheSize(20);
        editSongImgSearchResult.recyclerView.setAdapter(adapter);
    }
}
