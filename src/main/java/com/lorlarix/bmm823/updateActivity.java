/*
 * Shows the update-mode screen: a notice layer over a tab pager whose pages come from
 * App.menuArray through ChartPagerAdapter. onCreate records the caller name and calls
 * App.loadMenuData before the pager and the tab titles read App.menuArray. Tapping the notice
 * hides it, and the go-top button scrolls the live CacheRefresher page. onStart starts watching
 * downloads and schedules a refresh through networkerrorActivity.
 */
package com.lorlarix.bmm823;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.fragment.CacheRefresher;
import app.ui.ChartPagerAdapter;

import org.json.JSONException;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Update mode (config "update" other than "N"): the "MenuUpdate" tabs, among them the received
 * files, on the layout of networkerrorActivity, with its notice shown until tapped.
 */
public class updateActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so other classes can reach the button of the screen created most recently; every
     * onCreate replaces it.
     */
    public static ImageButton goTopButton;
    View firstLayout;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.first:
                firstLayout.setVisibility(View.GONE);
                break;
            case R.id.gotop:
                // Scrolls only CacheRefresher's page, and does nothing when no such page has a
                // view.
                CacheRefresher.scrollToTop();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networkerror);
        App.callerName = "updateActivity";
        App.loadMenuData();

        networkerrorActivity.showToday(this);
        HtmlTextView topTitle = findViewById(R.id.toptitle);
        topTitle.setHtml("<font color='" + App.accentColor1 + "'><b>받은파일</b></font>", null);
        firstLayout = findViewById(R.id.first);
        // The notice is shown again on every creation, including after a configuration change.
        firstLayout.setVisibility(View.VISIBLE);
        firstLayout.setOnClickListener(this);
        goTopButton = findViewById(R.id.gotop);
        goTopButton.setOnClickListener(this);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // Unselected tabs are a translucent white and the selected tab takes the accent colour; an
        // invalid accent string makes parseColor throw.
        tabLayout.setTabTextColors(Color.parseColor("#d9ffffff"), Color.parseColor(App.accentColor1));
        ViewPager2 viewPager = findViewById(R.id.viewPager2);
        viewPager.setAdapter(new ChartPagerAdapter(this, App.menuArray));
        // Tab titles are the rows' "name" values, the same field ChartPagerAdapter uses to choose
        // each page, so a tab's label matches its page. A row that cannot be read gets no title.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                try {
                    tab.setText(App.menuArray.getJSONObject(position).getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).attach();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Watching starts again each time the screen becomes visible.
        App.downloadObserver.startWatching();
        networkerrorActivity.scheduleRefresh();
    }
}
