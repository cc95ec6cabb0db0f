/*
 * Shows one list page whose type comes from the "name" field of the "data" argument JSON: CHART
 * rows from App.musicChannels, DOWN rows from App.getDownloadRows, and FILE with an adapter only.
 * The list view, inflater, container, download adapter and progress timer are static, so the page
 * created last owns them. The one-second timer refreshes that download adapter while downloads or
 * transcodes are active. Reloads inflate a fresh view each time but refill data through the
 * adapters attached in onCreateView.
 */
package app.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.adapter.DownloadListAdapter;
import app.adapter.FileListAdapter;
import app.adapter.MainChartAdapter;
import app.model.MainChartItem;
import app.model.DownloadItem;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.MainActivity;
import com.lorlarix.bmm823.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacyListFragment extends Fragment {

    /**
     * Set only in onCreateView, so it stays the list from the view that was returned there.
     */
    public static RecyclerView recyclerView;
    /**
     * Used by the static timer; it is set only when a DOWN page is created.
     */
    public static DownloadListAdapter downloadAdapter;

    private MainChartAdapter chartAdapter;
    private FileListAdapter fileAdapter;
    public static LayoutInflater inflater;
    public static ViewGroup container;

    public View rootView;
    public static FrameLayout popupBackground;

    public int layoutMode = 1;
    public static Disposable progressTimer;

    /**
     * Only the theme is tracked; a style change alone triggers no extra reload.
     */
    public int savedTheme = App.theme;
    public String listType = "";
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void scheduleProgressCheck() {
        // Disposing first keeps a single timer alive across the restarts that every resume
        // triggers.
        if(progressTimer != null) progressTimer.dispose();
        progressTimer = Observable.interval(1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long dummy) {
                        // Any exception a tick throws, such as calling updateFromServer before any
                        // DOWN page has set downloadAdapter, is printed, and the subscription
                        // keeps ticking.
                        try {
                            Log.i("Abc", "progress check downfileblankfragment=> " + App.activeDownloads.length() + " / " + App.activeTranscodes.length() );
                            if (App.activeDownloads.length() > 0 || App.activeTranscodes.length() > 0) downloadAdapter.updateFromServer();
                            // The first tick that finds both lists empty disposes the timer; the
                            // next resume starts a new one.
                            if (App.activeDownloads.length() == 0 && App.activeTranscodes.length() == 0) {
                                progressTimer.dispose();
                                // This class never sets App.initialized; the exit check is posted
                                // only while the flag is true.
                                if (App.initialized) {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.exitIfLauncherTop();
                                        }
                                    }, 30000);
                                }
                            }
                        } catch(Exception e) { e.printStackTrace(); }
                    }
                });
    }

    /**
     * Adds rows for the current type and notifies once at the end; a missing key throws
     * JSONException and leaves the earlier rows in place.
     */
    public void loadItems() throws JSONException {
        if (listType.equals("CHART")) {
            // CHART rows are appended without clearing the adapter; reloadItems skips CHART, so
            // rows are added only from onCreateView.
            for (int i = 0; i < App.musicChannels.length(); i++) {
                JSONObject row = App.musicChannels.getJSONObject(i);
                MainChartItem mitem = new MainChartItem();
                mitem.setIndex(i);
                mitem.setTitle(row.getString("title"));
                mitem.setNo(row.getString("no"));
                mitem.setCate(row.getString("cate"));
                mitem.setSubtitle(row.getString("subtitle"));
                mitem.setGubun(row.getString("gubun"));
                chartAdapter.addItem(mitem);
            }
            chartAdapter.notifyDataSetChanged();
        } else if (listType.equals("DOWN")) {
            // DOWN rows are cleared first, so repeated reloads show each current row once.
            downloadAdapter.clearItems();
            JSONArray activeRows = App.getDownloadRows();
            for (int i = 0; i < activeRows.length(); i++) {
                JSONObject row = activeRows.getJSONObject(i);
                DownloadItem mitem = new DownloadItem();
                mitem.setId(row.getInt("_id"));
                mitem.setDownId(row.getString("downId"));
                mitem.setDownProgressId(row.getString("downProgressId"));
                mitem.setStatus(row.getString("downstate"));
                mitem.setProgress(row.getInt("progress"));
                mitem.setTransStatus(row.getString("transstate"));
                mitem.setTransProgress(row.getInt("transprogress"));
                mitem.setTransTime(row.getString("transtime"));
                mitem.setFormat(row.getString("format"));
                mitem.setFilename(row.getString("filename"));
                mitem.setVideoId(row.getString("videoId"));
                mitem.setTitle(row.getString("title"));
                mitem.setThumb(row.getString("thumb"));
                downloadAdapter.addItem(mitem);
            }
            downloadAdapter.notifyDataSetChanged();
        }
    }

    public void reloadItems() {
        inflateRootView();
        try {
            // FILE adds nothing in loadItems, so in effect only DOWN lists are refilled here.
            if(listType.equals("DOWN") || listType.equals("FILE")) loadItems();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public void inflateRootView() {
        // Returns a fresh view on every call; the list shown stays the one found in onCreateView.
        rootView = inflater.inflate(R.layout.fragment_blank, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // layoutMode is set after reloading: 1 for portrait, 2 for landscape, unchanged otherwise.
        reloadItems();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            layoutMode = 1;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            layoutMode = 2;
        inflateRootView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LegacyListFragment.inflater = inflater;
        LegacyListFragment.container = container;
        Resources.getSystem().getConfiguration();
        layoutMode = 1;
        Bundle dataBundle = getArguments();
        JSONObject data = new JSONObject();
        try {
            data = new JSONObject(dataBundle.getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            listType = data.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is the view that gets returned; its list receives the adapter chosen below.
        inflateRootView();

        recyclerView = rootView.findViewById(R.id.fragment_recyclerView);
        popupBackground = rootView.findViewById(R.id.popbg);
        recyclerView.setNestedScrollingEnabled(true);

        // 아이템 뷰 애니메이션 효과 제거
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        if (listType.equals("CHART")) {
            chartAdapter = new MainChartAdapter();
            chartAdapter.setHasStableIds(true);
            recyclerView.setAdapter(chartAdapter);
        } else if (listType.equals("DOWN")) {
            downloadAdapter = new DownloadListAdapter();
            downloadAdapter.setHasStableIds(true);
            recyclerView.setAdapter(downloadAdapter);
        } else if (listType.equals("FILE")) {
            fileAdapter = new FileListAdapter();
            fileAdapter.setHasStableIds(true);
            recyclerView.setAdapter(fileAdapter);
        }

        // If loadItems throws, the timer isn't started here, but onResume starts it anyway.
        try {
            loadItems();
            scheduleProgressCheck();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // A theme change adds one reload before the reload below, which runs on every resume.
        if (savedTheme != App.theme) {
            reloadItems();
            savedTheme = App.theme;
        }

        // Each resume restarts the one-second poll and refills DOWN lists.
        scheduleProgressCheck();
        reloadItems();
    }
}
