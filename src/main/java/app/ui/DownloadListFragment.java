/*
 * Shows one list page whose type comes from the "name" field of the JSON string passed as the
 * "data" argument. CHART fills a chart adapter from App.musicChannels, DOWN fills the download
 * adapter from App.getDownloadRows, and FILE only gets an adapter. The list view, inflater,
 * container, download adapter and progress timer are static, so the page created or resumed last
 * owns them, and the one-second timer refreshes that download adapter. loadItems uses the adapters
 * without null checks, so onCreateView or onResume must attach them first.
 */
package app.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

public class DownloadListFragment  extends Fragment {

    /**
     * Static, so it holds the list of the page that set it last; onResume reassigns it on DOWN
     * pages.
     */
    public static RecyclerView recyclerView;
    /**
     * Shared with the static timer; it is set only for DOWN pages, in onCreateView and again on
     * every resume.
     */
    public static DownloadListAdapter downloadAdapter;

    private MainChartAdapter chartAdapter;
    private FileListAdapter fileAdapter;
    public static LayoutInflater inflater;
    public static ViewGroup container;

    public View rootView;
    public static FrameLayout popupBackground;

    public static Activity hostActivity;
    /**
     * 1 for portrait, 2 for landscape.
     */
    public int layoutMode = 1;
    /**
     * One timer at a time: scheduleProgressCheck disposes the previous one before subscribing a
     * new one.
     */
    public static Disposable progressTimer;

    /**
     * Theme and style seen at creation or at the last reload; onResume compares them with App's
     * current values.
     */
    public int savedTheme = App.theme;
    public int savedStyle = App.style;
    /**
     * Stays empty if the argument JSON can't be read, so no list type matches and no adapter is
     * set.
     */
    public String listType = "";
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Polls once a second on the main thread and refreshes the download list from the server while
     * any download or transcode is active. The first tick that finds both empty disposes the
     * timer, so polling resumes only through another call.
     */
    public static void scheduleProgressCheck() {
        if(progressTimer != null) progressTimer.dispose();
        progressTimer = Observable.interval(1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long dummy) {
                        // downloadAdapter is only assigned for DOWN pages, so until one has been
                        // set up a tick that finds active work updates no list.
                        if (downloadAdapter != null && (App.activeDownloads.length() > 0 || App.activeTranscodes.length() > 0)) downloadAdapter.updateFromServer();
                        // Checked on every tick, including the first, so with nothing active the
                        // timer stops after one second.
                        if (App.activeDownloads.length() == 0 && App.activeTranscodes.length() == 0) {
                            progressTimer.dispose();
                            // The exit check is posted only while App.initialized is true;
                            // onCreateView and onResume set it to false.
                            if (App.initialized) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.exitIfLauncherTop();
                                    }
                                }, 30000);
                            }
                        }
                    }
                });
    }

    /**
     * Rebuilds the current adapter's rows from App data and notifies once at the end. A row
     * missing a key throws JSONException, leaving the rows added so far in the adapter without a
     * notify. FILE pages add nothing here.
     */
    public void loadItems() throws JSONException {
        if (listType.equals("CHART")) {
            // mainlistad.gubun from the app config decides whether a placeholder row follows the
            // first channel.
            JSONObject adInfo = App.appConfig.getJSONObject("mainlistad");
            String gubun = adInfo.getString("gubun");

            chartAdapter.clearItems();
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

                // With three channels and gubun "ad", the adapter holds channel 0, the
                // placeholder, channel 1 and channel 2, four rows in all.
                if(i==0 && gubun.equals("ad")) {
                    MainChartItem adAitem = new MainChartItem();
                    // The placeholder takes index 999999 and empty strings, so the channel rows
                    // keep their own indexes 0, 1, 2.
                    adAitem.setIndex(999999);
                    adAitem.setTitle("");
                    adAitem.setNo("");
                    adAitem.setCate("");
                    adAitem.setSubtitle("");
                    adAitem.setGubun("");
                    chartAdapter.addItem(adAitem);
                }
            }
            chartAdapter.notifyDataSetChanged();
        } else if (listType.equals("DOWN")) {
            downloadAdapter.clearItems();
            // Each row must carry every key read below; _id, progress and transprogress are read
            // as ints.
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

    /**
     * Keeps the shown root view (see inflateRootView), then refills the existing adapters; JSON
     * errors are only logged.
     */
    public void reloadItems() {
        inflateRootView();
        try {
            loadItems();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the root view only while the page shows none yet; later calls keep the shown one,
     * so the lists found in rootView are the ones on screen.
     */
    public void inflateRootView() {
        rootView = getView() != null ? getView() : inflater.inflate(R.layout.fragment_blank, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads first, then records the orientation; any orientation other than portrait or
        // landscape leaves layoutMode as it was.
        super.onConfigurationChanged(newConfig);
        reloadItems();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            layoutMode = 1;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            layoutMode = 2;
        inflateRootView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Static, so it holds the activity of the page created last.
        hostActivity = getActivity();
        // Kept static so inflateRootView can inflate later, outside this callback.
        DownloadListFragment.inflater = inflater;
        DownloadListFragment.container = container;
        Resources.getSystem().getConfiguration();
        layoutMode = 1;
        // If the "data" string isn't valid JSON, the empty object is kept and listType stays
        // empty.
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

        // The page has no view yet during onCreateView, so this inflates fragment_blank.
        inflateRootView();

        recyclerView = rootView.findViewById(R.id.fragment_recyclerView);
        popupBackground = rootView.findViewById(R.id.popbg);
        recyclerView.setNestedScrollingEnabled(true);

        // 아이템 뷰 애니메이션 효과 제거
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // FILE gets an adapter, but loadItems fills nothing for it.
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

        // App.initialized is cleared only when loading succeeds. The timer starts for every list
        // type because it only touches the download adapter.
        try {
            loadItems();
            App.initialized = false;
            scheduleProgressCheck();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each resume, so an idle tick posts no exit check until something sets the
        // flag again.
        App.initialized = false;
        // Both are stored again after the reload, so one change reloads once.
        if (savedTheme != App.theme || savedStyle != App.style) {
            reloadItems();
            savedTheme = App.theme;
            savedStyle = App.style;
        }
        // DOWN pages attach a new adapter on each resume, making the static downloadAdapter this
        // page's, then reload it and restart polling. Other types refill their existing adapters
        // through reloadItems.
        if (listType.equals("DOWN")) {

            recyclerView = rootView.findViewById(R.id.fragment_recyclerView);
            recyclerView.setNestedScrollingEnabled(true);

            // 아이템 뷰 애니메이션 효과 제거
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            downloadAdapter = new DownloadListAdapter();
            downloadAdapter.setHasStableIds(true);
            recyclerView.setAdapter(downloadAdapter);

            try {
                loadItems();
                scheduleProgressCheck();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            reloadItems();
        }
    }
}
