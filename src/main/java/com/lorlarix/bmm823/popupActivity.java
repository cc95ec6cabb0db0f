/*
 * Shows a fixed notice screen: onCreate fills a title, subtitle, body and button from hard-coded
 * HTML, all HtmlTextView views in App.fontNexa. The button holds one link whose taps the ATag
 * listener leaves to the library's default handling, and back simply finishes.
 */
package com.lorlarix.bmm823;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.OnClickATagListener;

public class popupActivity extends Activity implements View.OnClickListener {
    public Context context;
    HtmlTextView titleView, subtitleView, contentView, buttonView;
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public void onClick(View v){
        v.getId();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same IllegalStateException guard as the other screens lets creation go on in the
        // current orientation.
        try{
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// SCREEN_ORIENTATION_PORTRAIT
        }catch (IllegalStateException i){
        }
        // Keeps the screen on while the notice is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_popup);

        // context refers to this activity itself.
        context = this;

        titleView = findViewById(R.id.title);
        titleView.setTypeface(App.fontNexa);
        // No image getter is passed, as none of this markup has images.
        titleView.setHtml("<h6 color='red'>공지사항</h6>", null);// html code output
        subtitleView = findViewById(R.id.subtitle);
        subtitleView.setTypeface(App.fontNexa);
        subtitleView.setHtml("<h4 color='#000000'><b>유튜브 모듈 변경에따른 업데이트 안내.</b></h4>", null);// html code output
        contentView = findViewById(R.id.content);
        contentView.setTypeface(App.fontNexa);
        contentView.setHtml("<h7 color='#000000'>현재 유튜브 모듈 변경으로 인하여 목록이 안나오는 " +
                "<font color='#3dd8e5'><u>에러 수정 중</u><font/> 입니다.<br><br>" +
                "많이 불편하시더라도 조금만 기다려 주시면 조치 후 업데이트 하겠습니다.</h7>", null);// html code output
        buttonView = findViewById(R.id.btn);
        buttonView.setTypeface(App.fontNexa);
        // The white link colour applies to the anchor text inside the button.
        buttonView.setLinkTextColor(Color.parseColor("#ffffff"));// make link text color
        buttonView.setOnClickATagListener(new OnClickATagListener() {
            @Override
            public boolean onClick(View widget, String spannedText, String href) {
                return false;// false is the default behaviour, so if you don't need custom click handling, just return false
            }
        });
        buttonView.setHtml("<a href='https://onesto.re/YOUR_APP_ID'><h5>자세히보기</h5></a>", null);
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
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
