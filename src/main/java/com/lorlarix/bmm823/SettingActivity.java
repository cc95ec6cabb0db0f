/*
 * Settings screen that lets the user pick one of eight background themes and one of two corner
 * styles, toggle the quick bar, clear the stored file list, and open the mail, share, notice and
 * guide actions whose targets come from App.appConfig. onCreate binds the views and registers this
 * activity as their click listener. onClick dispatches on the view id: theme buttons go to
 * applyTheme, which moves the selection marker through showSelector before App.theme changes, and
 * the two style areas go to selectAngle. Both write through to App and raise App.themeChanged or
 * App.styleChanged only when the value differs. onCreate ends by re-applying the current theme and
 * style, which draws the initial state.
 */
package com.lorlarix.bmm823;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class SettingActivity extends Activity implements View.OnClickListener {
    private LinearLayout noticeWrap;
    private LinearLayout shareWrap;
    private LinearLayout deskWrap;
    private LinearLayout helpWrap;
    private LinearLayout reloadWrap;
    /**
     * Backgrounds that show which of the two styles is selected; the clickable areas are the wrap
     * views declared next.
     */
    private LinearLayout themeAngle1;
    private LinearLayout themeAngle2;
    private LinearLayout themeAngleWrap1;
    private LinearLayout themeAngleWrap2;
    private HtmlTextView titleView;
    private ImageView reloadIcon;
    private ImageView backgroundView;
    /**
     * Shown in place of reloadIcon while a file-list reload is pending.
     */
    ProgressBar   progressBar;
    JSONArray jsonArray = new JSONArray();
    /**
     * One marker per theme; showSelector keeps only the current theme's marker visible.
     */
    private RelativeLayout themeSelector1;
    private RelativeLayout themeSelector2;
    private RelativeLayout themeSelector3;
    private RelativeLayout themeSelector4;
    private RelativeLayout themeSelector5;
    private RelativeLayout themeSelector6;
    private RelativeLayout themeSelector7;
    private RelativeLayout themeSelector8;
    /**
     * Theme buttons, each handled in onClick by its view id and mapped to theme number 1 to 8.
     */
    private ShapedImageView themeButton1;
    private ShapedImageView themeButton2;
    private ShapedImageView themeButton3;
    private ShapedImageView themeButton4;
    private ShapedImageView themeButton5;
    private ShapedImageView themeButton6;
    private ShapedImageView themeButton7;
    private ShapedImageView themeButton8;

    HtmlTextView closeView;
    /**
     * Result of the last clearFileList call; set back to false once the spinner has been hidden.
     */
    boolean ready = false;
    private Switch quickBarSwitch;
    public Context context;
    /**
     * Any style other than 1 applies style 2. App.styleChanged is raised only when byUser is true
     * and the style actually changes; the call from onCreate passes false. Exceptions from the
     * views or App.setStyle are swallowed, and the flag is already set by the time they could
     * occur.
     */
    private void selectAngle(int style, boolean byUser)
    {
        if( App.style != style && byUser ) App.styleChanged = true;
        try{
            if( style == 1)
            {
                // The two backgrounds are always set as an on/off pair, so exactly one style
                // appears selected.
                themeAngle1.setBackgroundResource(R.drawable.theme_circle_on);
                themeAngle2.setBackgroundResource(R.drawable.theme_rect_off);
                App.setStyle(1);
            }
            else
            {
                themeAngle1.setBackgroundResource(R.drawable.theme_circle_off);
                themeAngle2.setBackgroundResource(R.drawable.theme_rect_on);
                App.setStyle(2);
            }
        } catch( Exception e) {

        }
    }
    /**
     * App.themeChanged is raised only when theme differs from the current theme, so the re-apply
     * from onCreate never sets it.
     */
    public void applyTheme(int theme){
        if( App.theme != theme ) App.themeChanged = true;
        try{
            // showSelector must run before App.theme is reassigned in the switch below, because it
            // reads App.theme to find the marker to hide; if it ran afterwards, App.theme would
            // already equal theme and the old marker would stay visible.
            this.showSelector(theme);
            App.setThemeIndex(theme);
            // Sets the default accent pair before the switch; only case 8 overrides it, so themes
            // 1 to 7 share the same accent colors.
            App.setAccentColors("#c6ff00", "#83d6ee");
            switch(theme){
                case 1:
                    App.theme = 1;
                    // Glide.with(this) ties the image load to this activity's lifecycle; the
                    // background appears asynchronously after applyTheme returns.
                    Glide.with(this).load(R.drawable.bg_01).into(backgroundView);
                    break;
                case 2:
                    App.theme = 2;
                    Glide.with(this).load(R.drawable.bg_02).into(backgroundView);
                    break;
                case 3:
                    App.theme = 3;
                    Glide.with(this).load(R.drawable.bg_03).into(backgroundView);
                    break;
                case 4:
                    App.theme = 4;
                    Glide.with(this).load(R.drawable.bg_04).into(backgroundView);
                    break;
                case 5:
                    App.theme = 5;
                    Glide.with(this).load(R.drawable.bg_05).into(backgroundView);
                    break;
                case 6:
                    App.theme = 6;
                    Glide.with(this).load(R.drawable.bg_06).into(backgroundView);
                    break;
                case 7:
                    App.theme = 7;
                    Glide.with(this).load(R.drawable.bg_07).into(backgroundView);
                    break;
                case 8:
                    App.theme = 8;
                    // Replaces only the first accent color set above, so theme 8 gets #ACACFF
                    // while the second color stays #83d6ee as for every other theme.
                    App.setAccentColors("#ACACFF", "#83d6ee");
                    Glide.with(this).load(R.drawable.bg_08_1).into(backgroundView);
                    break;
                // For a theme outside 1–8 this switch neither sets App.theme nor loads a background.
                // Any exception, including one from Glide, is swallowed.
                default:
                    break;
            }
        }
        catch( Exception e ){

        }
    }
    /**
     * Hides the marker of the theme currently in App.theme, then shows the one for theme. When
     * both are equal the marker ends up visible. A value outside 1–8 matches no case and changes
     * nothing.
     */
    public void showSelector(int theme){
        try {
            switch (App.theme) {
                case 1:
                    this.themeSelector1.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    this.themeSelector2.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    this.themeSelector3.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    this.themeSelector4.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    this.themeSelector5.setVisibility(View.INVISIBLE);
                    break;
                case 6:
                    this.themeSelector6.setVisibility(View.INVISIBLE);
                    break;
                case 7:
                    this.themeSelector7.setVisibility(View.INVISIBLE);
                    break;
                case 8:
                    this.themeSelector8.setVisibility(View.INVISIBLE);
                    break;
            }
            switch (theme) {
                case 1:
                    this.themeSelector1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    this.themeSelector2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    this.themeSelector3.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    this.themeSelector4.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    this.themeSelector5.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    this.themeSelector6.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    this.themeSelector7.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    this.themeSelector8.setVisibility(View.VISIBLE);
                    break;
            }
        }
        catch( Exception e ){

        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.reloadwrap:

                    // Swaps the reload icon for the spinner before the list is cleared.
                    reloadIcon.setVisibility(ImageView.GONE);
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    // A Handler built here uses the main looper, so clearFileList runs on the UI
                    // thread 1000 ms after the spinner is shown, which gives the spinner time to
                    // draw.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            // clearFileList runs on the UI thread; its boolean result alone
                            // decides whether the spinner is put away.
                            ready = App.dbHelper.clearFileList();

                            // When clearFileList returns false, the spinner stays visible and the
                            // icon stays hidden for as long as this screen is open.
                            if( ready == true )
                            {
                                reloadIcon.setVisibility(ImageView.VISIBLE);
                                progressBar.setVisibility(ProgressBar.GONE);
                                ready = false;
                            }

                        }
                    }, 1000);
                    break;
                case R.id.deskwrap:
                    // App.appConfig is read as a JSON object; a missing key throws JSONException,
                    // which is caught at the end of this method, so the tap then only prints a
                    // stack trace.
                    App.sendEmail(v, App.appConfig.getString("email"));
                    break;
                case R.id.sharewrap:
                    // Both values come from the nested share object; if that object or either key
                    // is missing, JSONException skips the share entirely.
                    String type   = App.appConfig.getJSONObject("share").getString("gubun");
                    String msg = App.appConfig.getJSONObject("share").getString("url");

                    App.shareApp(v, type, msg);
                    break;
                case R.id.noticewrap:
                    App.openInChrome(v, App.appConfig.getString("notice"));
                    break;
                case R.id.helpwrap:
                    App.openInChrome(v, App.appConfig.getString("guide"));

                    break;
                case R.id.close:
                    finish();
                    break;
                case R.id.button_theme_01:
                    this.applyTheme(1);
                    break;
                case R.id.button_theme_02:
                    this.applyTheme(2);
                    break;
                case R.id.button_theme_03:
                    this.applyTheme(3);
                    break;
                case R.id.button_theme_04:
                    this.applyTheme(4);
                    break;
                case R.id.button_theme_05:
                    this.applyTheme(5);
                    break;
                case R.id.button_theme_06:
                    this.applyTheme(6);
                    break;
                case R.id.button_theme_07:
                    this.applyTheme(7);
                    break;
                case R.id.button_theme_08:
                    this.applyTheme(8);
                    break;
                case R.id.themeangleWrap1:
                    // Passing true marks the change as made by the user, which is what allows
                    // selectAngle to raise App.styleChanged.
                    this.selectAngle(1 ,true);
                    break;
                case R.id.themeangleWrap2:
                    this.selectAngle(2, true);
                    break;
            }
        }
        catch( JSONException e ){
            // Only JSONException is caught here; any other exception thrown by these handlers
            // propagates out of onClick.
            e.printStackTrace();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The orientation request comes before super.onCreate in this activity; an
            // IllegalStateException from it is ignored so that setup continues.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ise) {      }
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);
        this.context = this;
        this.titleView = this.findViewById(R.id.toptitle);
        this.titleView.setTypeface(App.fontNexa);
        this.titleView.setHtml("<b>MY</b> Setting", null);
        this.reloadIcon = this.findViewById(R.id.reloadicon);
        this.progressBar = this.findViewById(R.id.progress_bar);
        // MULTIPLY with 0xCCFFFFFF keeps the drawable's colors, because the color channels are
        // white, and scales its alpha by 0xCC/0xFF, about 80 percent, so the spinner is drawn
        // slightly translucent.
        this.progressBar.getIndeterminateDrawable().setColorFilter(0xCCFFFFFF, PorterDuff.Mode.MULTIPLY);
        this.closeView = this.findViewById(R.id.close);
        this.closeView.setTypeface(App.fontNexa);
        this.closeView.setHtml("<font color='#c6ff00'><b>C</b></font>LOSE", null);
        this.closeView.setOnClickListener(this);
        // A tap on the title reaches onClick but matches no case, so it has no effect.
        this.titleView.setOnClickListener(this);
        this.backgroundView = this.findViewById(R.id.bg);
        this.noticeWrap = this.findViewById(R.id.noticewrap);
        this.noticeWrap.setOnClickListener(this);
        this.shareWrap = this.findViewById(R.id.sharewrap);
        this.shareWrap.setOnClickListener(this);
        this.deskWrap = this.findViewById(R.id.deskwrap);
        this.deskWrap.setOnClickListener(this);
        this.helpWrap = this.findViewById(R.id.helpwrap);
        this.helpWrap.setOnClickListener(this);
        this.reloadWrap = this.findViewById(R.id.reloadwrap);
        this.reloadWrap.setOnClickListener(this);
        this.themeButton1 = this.findViewById(R.id.button_theme_01);
        this.themeButton1.setOnClickListener(this);
        this.themeButton2 = this.findViewById(R.id.button_theme_02);
        this.themeButton2.setOnClickListener(this);
        this.themeButton3 = this.findViewById(R.id.button_theme_03);
        this.themeButton3.setOnClickListener(this);
        this.themeButton4 = this.findViewById(R.id.button_theme_04);
        this.themeButton4.setOnClickListener(this);
        this.themeButton5 = this.findViewById(R.id.button_theme_05);
        this.themeButton5.setOnClickListener(this);
        this.themeButton6 = this.findViewById(R.id.button_theme_06);
        this.themeButton6.setOnClickListener(this);
        this.themeButton7 = this.findViewById(R.id.button_theme_07);
        this.themeButton7.setOnClickListener(this);
        this.themeButton8 = this.findViewById(R.id.button_theme_08);
        this.themeButton8.setOnClickListener(this);
        this.themeAngle1 = this.findViewById(R.id.themeangle1);
        this.themeAngle2 = this.findViewById(R.id.themeangle2);
        this.themeAngleWrap1 = this.findViewById(R.id.themeangleWrap1);
        this.themeAngleWrap1.setOnClickListener(this);
        this.themeAngleWrap2 = this.findViewById(R.id.themeangleWrap2);
        this.themeAngleWrap2.setOnClickListener(this);
        // The markers must be bound before applyTheme runs at the end of onCreate, because
        // showSelector toggles them.
        this.themeSelector1 = this.findViewById(R.id.sel1);
        this.themeSelector2 = this.findViewById(R.id.sel2);
        this.themeSelector3 = this.findViewById(R.id.sel3);
        this.themeSelector4 = this.findViewById(R.id.sel4);
        this.themeSelector5 = this.findViewById(R.id.sel5);
        this.themeSelector6 = this.findViewById(R.id.sel6);
        this.themeSelector7 = this.findViewById(R.id.sel7);
        this.themeSelector8 = this.findViewById(R.id.sel8);
        this.quickBarSwitch = this.findViewById(R.id.quickbar);
        // The initial state is set before the listener is attached, so opening the screen does not
        // call App.setAppMoabarSet.
        this.quickBarSwitch.setChecked(App.appMoabarSetValue);
        this.quickBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean enabled;
                if (isChecked) {
                    enabled = true;
                    App.setAppMoabarSet(true);
                } else {
                    enabled = false;
                    App.setAppMoabarSet(false);
                    // remember when the quick bar was switched off
                    App.setRebootDate(System.currentTimeMillis());
                }
                // Applies the change to MainActivity immediately, on top of storing it through
                // App.setAppMoabarSet.
                MainActivity.applyNotibarSetting(enabled);
            }
        });
        // Draws the saved theme's background and marker as the initial state; it runs last because
        // applyTheme needs backgroundView and the theme markers bound above.
        this.applyTheme(App.theme);
        // Restores the style backgrounds from App.style; it needs themeAngle1 and themeAngle2 to
        // be bound, and passing false keeps this from counting as a change made by the user.
        this.selectAngle(App.style, false);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
    }
}
