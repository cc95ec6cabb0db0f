/*
 * Shows live search suggestions while the user types and hands a submitted query to another
 * screen. Each text change calls search, which cancels the previous request and runs
 * fetchSuggestions on the io scheduler. The resulting regex matcher is delivered to showResults on
 * the main thread, which rebuilds the adapter's list from the captured groups. The keyboard's
 * search action passes the typed text to MediaUtils.openTubeList. The lifecycle callbacks raise
 * App.refreshPending while the screen is between resume and pause, and onDestroy resets it along
 * with App.searchQuery.
 */
package com.lorlarix.bmm823;

import app.adapter.SearchAdapter;
import app.core.MediaUtils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lorlarix.bmm823.Util.SearchEditText;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

public class SearchResultActivity extends Activity implements View.OnClickListener {
    /**
     * Public and static, so it can be reached without an instance; each onCreate reassigns it to
     * the newly inflated view.
     */
    public static RecyclerView resultList;
    /**
     * Holds the in-flight suggestion request so the next search call can dispose it; a disposed
     * request no longer emits to showResults, so an older, slower response cannot overwrite newer
     * results.
     */
    private Disposable searchDisposable;
    private SearchAdapter resultAdapter;
    private HtmlTextView closeView;
    private SearchEditText searchInput;
    ImageView backgroundView;
    private String query = "";
    public int page = 1;
    Document document = null;
    /**
     * Runs on the io scheduler. The returned matcher goes down the stream for showResults to read
     * on the main thread. An IOException from the request goes down the stream's error path.
     */
    private Matcher fetchSuggestions(String keyWord) throws IOException {
        // Percent-encodes the keyword so spaces and non-ASCII characters survive in the q
        // parameter; for example "a b" becomes "a+b".
        String query = URLEncoder.encode(keyWord, "UTF-8");
        String search = "https://clients1.google.com/complete/search?client=youtube&hl=kr&gs_rn=64&gs_ri=youtube&ds=yt&cp=10&gs_id=b2&q="+query;

        // Blocking network call; the io scheduler in search keeps it off the main thread.
        Connection.Response doc = Jsoup.connect(search).execute();
        String html2 = doc.body();
        // Lazily captures the text between an opening [" and the next ", sequence; for a body like
        // [["abc",0],["abd",0]] the groups found are abc and then abd.
        Pattern pattern = Pattern.compile("\\[\"(.*?)\",", Pattern.DOTALL);
        // The matcher is returned unconsumed; find() is first called in showResults.
        return pattern.matcher(html2);
    }
    private static void logNext(Matcher o) {
        Log.d("onNext() ", "onNext");
    }

    private static void logComplete() {
        Log.d("onComplete()", "onComplete");
    }
    private static void logError(Throwable throwable) {
        Log.e("abc", "에러 search=>" + throwable.getMessage());
    }
    /**
     * Replaces the whole list with the matches from the latest fetch, so a body with no match
     * leaves the list empty.
     */
    private void showResults(Matcher matcher) {
        resultAdapter.clearItems();
        while (matcher.find()) {
            resultAdapter.addItem(matcher.group(1));
        }
        // A full refresh is used because items were both removed and added without per-item
        // notifications.
        resultAdapter.notifyDataSetChanged();
    }
    private void search(String query) {
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        // fromCallable runs fetchSuggestions once per subscription, so each text change makes one
        // request; subscribeOn moves the request to the io pool, and observeOn returns the matcher
        // to the main thread, where the adapter may be touched.
        searchDisposable = Observable
                .fromCallable(() -> fetchSuggestions(query))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(SearchResultActivity::logNext)
                .doOnComplete(SearchResultActivity::logComplete)
                .doOnError(SearchResultActivity::logError)
                .subscribe(this::showResults);
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    public void onClick(View view) {
        if (view.getId() == R.id.close) {
            // Hides the soft keyboard that onCreate opened before the screen closes.
            MediaUtils.toggleKeyboard(false);
            finish();
        }
    }
    protected void onCreate(Bundle savedInstanceState) {
        HtmlTextView titleView;
        super.onCreate(savedInstanceState);
        // Raised here and in onResume and cleared in onPause and onDestroy, so it tracks whether
        // this screen is active.
        App.refreshPending = true;
        try {
            // Locks the screen to portrait; if the call throws IllegalStateException, the
            // exception is ignored and creation continues.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ise) {      }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_search);
        this.backgroundView = this.findViewById(R.id.bg);
        MediaUtils.setBackground(this, App.theme, backgroundView);
        resultList = findViewById(R.id.recyclerView);
        resultList.setLayoutManager(new GridLayoutManager(this, 1));
        resultList.setNestedScrollingEnabled(false);
        resultList.setHasFixedSize(true);
        this.page = 1;
        RecyclerView.ItemAnimator itemAnimator = resultList.getItemAnimator();
        // Turns off change animations only when the default animator is a SimpleItemAnimator; any
        // other animator is left as it is.
        if ( itemAnimator instanceof SimpleItemAnimator)
        {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }
        this.resultAdapter = new SearchAdapter();
        this.resultList.setAdapter(resultAdapter);
        titleView=this.findViewById(R.id.search);
        titleView.setTypeface(App.fontNexa);
        // The S is bold, and the whole word is tinted with App.accentColor1 through a font color
        // attribute.
        titleView.setHtml("<font color='" + App.accentColor1 + "'><b>S</b>EARCH</font>", new HtmlResImageGetter(null));
        this.closeView=this.findViewById(R.id.close);
        this.closeView.setTypeface(App.fontNexa);
        this.closeView.setHtml("<font color='#ffffff'><b>C</b>LOSE</font>", new HtmlResImageGetter(null));
        this.searchInput=this.findViewById(R.id.title);
        this.searchInput.setHintTextColor(Color.parseColor("#4dffffff"));
        // Focus is requested before the keyboard is shown so that typing goes into the search
        // field.
        this.searchInput.requestFocus();
        MediaUtils.toggleKeyboard(true);
        this.searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Every edit stores the text in App.searchQuery and starts a new request. This
            // includes an edit that empties the field, which sends an empty q.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                App.searchQuery = String.valueOf(SearchResultActivity.this.searchInput.getText());
                SearchResultActivity.this.search(String.valueOf(SearchResultActivity.this.searchInput.getText()));
            }
        });
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true consumes every editor action, so the keyboard's default handling
                // never runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    MediaUtils.openTubeList(textView.getContext(), String.valueOf(SearchResultActivity.this.searchInput.getText()));
                }
                return true;
            }
        });
        this.closeView.setOnClickListener(this);
    }
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared query and flag that this screen set while it was open.
        App.searchQuery = "";
        App.refreshPending = false;
        this.resultAdapter.clearItems();
        this.resultAdapter.notifyDataSetChanged();
    }
    protected void onPause() {
        super.onPause();
        App.refreshPending = false;
    }
    protected void onResume() {
        super.onResume();
        App.refreshPending = true;
    }
    protected void onStop() {
        super.onStop();
    }

}
