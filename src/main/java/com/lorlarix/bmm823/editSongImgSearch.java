/*
 * Collects a search query for cover images, starting from the base name in the "filename" extra,
 * and passes it on as the extra "q" to editSongImgSearchResult. The query can be sent with the
 * confirm button or the keyboard's search action, and both send the current input text unchanged.
 * Back, cancel and the cancel label only finish the screen. The keyboard is opened after creation
 * and hidden again in onDestroy.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlarix.bmm823.Util.ClearEditText;

import org.apache.commons.io.FilenameUtils;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

public class editSongImgSearch extends Activity implements View.OnClickListener {
    /**
     * Set to the newest instance in onCreate and not cleared in this class.
     */
    public static Activity currentActivity;
    private HtmlTextView backButton;

    private ClearEditText searchInput;
    private LinearLayout confirmButton, cancelButton;
    private TextView confirmText, cancelText;
    ImageView backgroundView;
    private String fileName = "", title = "", extension = "";
    InputMethodManager inputMethodManager;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm:
                Intent intent = new Intent(v.getContext(), editSongImgSearchResult.class);
                // The raw input text is sent as it stands, so an empty query is passed on too.
                intent.putExtra("q",String.valueOf(searchInput.getText()));
                v.getContext().startActivity(intent);
                break;
            case R.id.back:
            // The cancel label has no listener registered in onCreate, so only back and the cancel
            // button reach this branch.
            case R.id.cancel:
            case R.id.cancelText:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }catch (java.lang.IllegalStateException ie) {}
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_albumart_search);
        currentActivity = this;
        fileName = this.getIntent().getExtras().getString("filename");
        title = FilenameUtils.getBaseName(fileName);
        extension = FilenameUtils.getExtension(fileName);
        backgroundView = findViewById(R.id.bg);
        confirmButton = findViewById(R.id.confirm);
        cancelButton = findViewById(R.id.cancel);
        MediaUtils.setBackground(this,App.theme,backgroundView);
        HtmlTextView textView = findViewById(R.id.menutitle);
        textView.setTypeface(App.fontNexa);
        textView.setHtml("<font color='#ffffff'><b>노</b></font>래 이미지 자동검색", new HtmlResImageGetter(null));
        backButton = findViewById(R.id.back);
        backButton.setTypeface(App.fontNexa);
        backButton.setHtml("<font color='" + App.accentColor1 + "'><b>B</b>ACK</font>", new HtmlResImageGetter(null));
        searchInput = findViewById(R.id.title) ;
        confirmText = findViewById(R.id.confirmText);
        // Color.parseColor throws on a malformed accent color. The catch lets the screen open with
        // the layout's own label text.
        try {
            SpannableString str1 = new SpannableString("검색");
            str1.setSpan(new StyleSpan(Typeface.BOLD), 0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str1.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Replacing "#" with "#e6" adds an alpha byte, so "#ff8800" becomes "#e6ff8800",
            // drawing the second character slightly transparent. An accent color that already has
            // eight digits fails to parse and is caught below.
            str1.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1.replace("#","#e6"))),1,2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            confirmText.setText(str1);
        }catch (Exception e){
            e.printStackTrace();
        }
        cancelText = findViewById(R.id.cancelText);
        try {
            SpannableString str1 = new SpannableString("취소");
            str1.setSpan(new StyleSpan(Typeface.BOLD), 0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The cancel label uses fixed semi-transparent white instead of the accent color.
            str1.setSpan(new ForegroundColorSpan(Color.parseColor("#8cffffff")), 0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str1.setSpan(new ForegroundColorSpan(Color.parseColor("#73ffffff")),1,2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cancelText.setText(str1);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Prefills the query with the file name without its extension.
        searchInput.setText(FilenameUtils.getBaseName(fileName));
        searchInput.setTypeface(App.fontNexa);
        searchInput.requestFocus();
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posting to the view's queue lets the focus and keyboard request run after onCreate
        // returns.
        searchInput.post(new Runnable() {
            @Override
            public void run() {
                searchInput.setFocusableInTouchMode(true);
                searchInput.requestFocus();
                inputMethodManager.showSoftInput(searchInput, 0);
            }
        });
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    MediaUtils.toggleKeyboard(false);
                    Intent intent = new Intent(v.getContext(), editSongImgSearchResult.class);
                    intent.putExtra("q",String.valueOf(searchInput.getText()));
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the input's window token to close the keyboard that onCreate opened.
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
