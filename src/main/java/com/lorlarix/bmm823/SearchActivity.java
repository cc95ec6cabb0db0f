/*
 * Takes a typed query and shows live suggestions in a one-column list. Each text change stores the
 * text in App.searchQuery and toggles the placeholder. It also calls subscribeSuggestions, which
 * cancels the previous request and fetches new suggestions on an io thread. A regex scans the
 * response, and the matches replace the adapter's items on the main thread. The keyboard's search
 * action passes the text to MediaUtils.openTubeList. App.refreshPending is true from create and
 * resume until pause or destroy.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lorlarix.bmm823.Util.SearchEditText;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Observable;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.adapter.SearchAdapter;

public class SearchActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so the list from the latest onCreate can be reached without an instance.
     */
    public static RecyclerView resultList;
    InputMethodManager inputManager;
    ImageView backgroundView;
    @SuppressLint("StaticFieldLeak")
    private SearchEditText searchInput;
    @SuppressLint("StaticFieldLeak")
    private HtmlTextView closeText, placeholderText;
    private String searchText = "";
    public int page = 1;

    private SearchAdapter resultAdapter;
    private Disposable disposable = null;

    /**
     * Logging hooks that subscribeSuggestions attaches to the suggestion stream. They do not
     * change the data.
     */
    private static void logNext(Matcher result) {
        Log.d("onNext() ", "onNext");
    }

    private static void logComplete() {
        Log.d("onComplete()", "onComplete");
    }

    private static void logError(Throwable err) {
        Log.e("abc", "에러 search=>" + err.getMessage());
    }

    Document doc = null;

    /**
     * The query is URL-encoded as UTF-8, so "a b" is sent as "a+b". The pattern captures the
     * quoted string that opens each array, and the matcher goes down the stream to
     * showSuggestions, so a disposed older request cannot hand it another response.
     */
    private Matcher fetchSuggestions(String text) throws IOException {

        Connection.Response response = Jsoup.connect("https://clients1.google.com/complete/search?client=youtube&hl=kr&gs_rn=64&gs_ri=youtube&ds=yt&cp=10&gs_id=b2&q="+ URLEncoder.encode(text, "UTF-8")).execute();
        return Pattern.compile("\\[\"(.*?)\",", Pattern.DOTALL).matcher(response.body());
    }

    /**
     * Runs on the main thread and clears first, so each response replaces the list instead of
     * extending it. For a body holding ["cat", and ["cat food", it adds cat then cat food. With no
     * matches the list ends up empty.
     */
    private void showSuggestions(Matcher matcher) {
        resultAdapter.clearItems();
        while (matcher.find()) {
            resultAdapter.addItem(matcher.group(1));
        }
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * Each keystroke replaces the stored subscription, so only the latest text's response reaches
     * the list.
     */
    private void subscribeSuggestions(String text) {
        if (disposable != null) {
            disposable.dispose();
        }
        // fromCallable defers the network call until subscription and emits one matcher.
        // subscribeOn moves the call to the io scheduler, and observeOn brings the result back to
        // the main thread, where the adapter may be changed.
        disposable = Observable.fromCallable(() -> fetchSuggestions(text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result -> logNext(result))
                .doOnComplete(() -> logComplete())
                .doOnError(err -> logError(err))
                .subscribe(value -> showSuggestions(value));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on create and resume, cleared on pause and destroy, so it is true only while this
        // screen is active.
        App.refreshPending = true;
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ignored) {
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_search);

        backgroundView = findViewById(R.id.bg);
        int first, second;

        LinearLayout firstLine, secondLine, thirdLine;
        firstLine = findViewById(R.id.line1);
        secondLine = findViewById(R.id.line2);
        thirdLine = findViewById(R.id.line3);

        // Theme 8 uses the circle_top_pup drawable and #ACACFF for the middle line. Other themes
        // use circle_top_yellow and #c6ff00. The third line reuses the first line's drawable.
        if (App.theme == 8) {
            first = R.drawable.circle_top_pup;
            firstLine.setBackgroundResource(first);
            second = Color.parseColor("#ACACFF");
        } else {
            first = R.drawable.circle_top_yellow;
            firstLine.setBackgroundResource(first);
            second = Color.parseColor("#c6ff00");
        }
        secondLine.setBackgroundColor(second);
        thirdLine.setBackgroundResource(first);

        MediaUtils.setBackground(this, App.theme, backgroundView);

        resultList = findViewById(R.id.recyclerView);
        // A grid with span count 1 lays the suggestions out as a plain vertical list.
        resultList.setLayoutManager(new GridLayoutManager(SearchActivity.this, 1));
        resultList.setNestedScrollingEnabled(false);
        resultList.setHasFixedSize(true);

        page = 1;

        // Turn off change animations
        RecyclerView.ItemAnimator itemAnimator = resultList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        resultAdapter = new SearchAdapter();
        resultList.setAdapter(resultAdapter);

        HtmlTextView searchText = findViewById(R.id.search);
        searchText.setTypeface(App.fontNexa);

        String msg = "<font color='" + App.accentColor1 + "'><b>S</b>EARCH</font>";
        searchText.setHtml(msg, null);

        closeText = findViewById(R.id.close);
        closeText.setTypeface(App.fontNexa);
        msg = "<font color='#ffffff'><b>C</b>LOSE</font>";
        closeText.setHtml(msg, new HtmlResImageGetter(null));

        placeholderText = findViewById(R.id.placeholder);
        msg = "<b><font color='" + App.accentColor1 + "'>검색어</font> 또는 <font color='" + App.accentColor1 + "'>URL</font> 입력</b>";
        placeholderText.setHtml(msg, null);

        searchInput = findViewById(R.id.title);
        searchInput.setTextColor(Color.parseColor(App.accentColor1));
        inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posted so that focus and the soft keyboard are requested after the view is attached. A
        // direct showSoftInput call in onCreate can have no effect.
        searchInput.post(new Runnable() {
            @Override
            public void run() {
                searchInput.setFocusableInTouchMode(true);
                searchInput.requestFocus();
                inputManager.showSoftInput(searchInput, 0);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text shows the placeholder and any text hides it. A suggestion request is
                // still sent for empty text.
                App.searchQuery = String.valueOf(searchInput.getText());
                if (App.searchQuery.equals("")) {
                    placeholderText.setVisibility(View.VISIBLE);
                } else {
                    placeholderText.setVisibility(View.GONE);
                }

                subscribeSuggestions(String.valueOf(searchInput.getText()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for every action, so the editor's default handling is skipped even
                // for actions other than search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    MediaUtils.openTubeList(v.getContext(), String.valueOf(searchInput.getText()));
                }
                return (true);
            }
        });

        closeText.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hides the keyboard, clears the shared query and flag, and disposes any running request
        // so no result reaches the list after the screen is gone.
        inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        App.searchQuery = "";
        App.refreshPending = false;

        resultAdapter.clearItems();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.refreshPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.refreshPending = true;
    }
}
