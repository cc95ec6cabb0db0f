/*
 * Holds the app's process-wide state in static fields and connects it to two bound services: a
 * foreground download service and a transcoder service. onCreate restores settings from the
 * "setdata" preferences, opens the download database, loads fonts and starts a FileObserver on the
 * public Downloads folder. That observer records change times, and checkFileChanges compares them
 * to decide when the list screens refresh. Download and transcode events arrive through the two
 * listeners, which update the in-memory activeDownloads and activeTranscodes arrays through the
 * upsert methods and write status to DownloadDatabase. The setters write preference keys with
 * commit, and most also copy the values into static fields, so onCreate must set prefs before any
 * setter runs.
 */
package com.lorlarix.bmm823;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.core.DownloadDatabase;
import app.core.MediaUtils;
import app.ui.DownloadListFragment;

import com.lorlarix.bmm823.Service.ForegroundService;
import com.lorlarix.bmm823.Service.TranscoderService;

import app.fragment.CacheRefresher;
import app.fragment.ItemFragment;

import download.DownloaderConfig;
import download.FileDownloader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.DownloadEntry;

public class App extends Application {

    /**
     * Media files from downloadDirPath, newest first. listDownloadFiles replaces the whole array
     * on each load, so the field stays null until the first load has run.
     */
    public static File[] downloadFiles;
    /**
     * Holds the file-list load that is running now. loadFileListAsync disposes it before it starts
     * another, so an older load cannot deliver its result after a newer one.
     */
    public static Disposable loadSubscription;
    public static FileObserver downloadObserver;
    public static Context appContext;
    public static boolean initialized;
    public static App instance;
    /**
     * Both are opened in onCreate. insertDownloadRecord, updateDownloadState,
     * removeDownloadRecord, updateDownloadRecord and getDownloadRows delegate to dbHelper, so they
     * need onCreate to have run first.
     */
    public static DownloadDatabase dbHelper;
    public static SQLiteDatabase database;
    /**
     * Every persisting setter calls prefs.edit(). Calling one before onCreate assigns prefs ends
     * in a NullPointerException.
     */
    public static SharedPreferences prefs;
    /**
     * foregroundConnection sets this when the bind completes and sets it back to null on
     * disconnect. It is therefore null from the time bindForegroundService is called until the
     * connection callback arrives.
     */
    private static ForegroundService foregroundService;
    private static TranscoderService transcoderService;
    public static boolean gestureEnabled;
    public static boolean gestureSet;
    public static int gestureCount;
    public static boolean gestureFullEnabled;
    public static Fragment currentFragment;
    public static int gestureFullCount;
    public static boolean autoPipEnabled;
    public static JSONArray spareArrayU = new JSONArray();
    public static JSONArray spareArrayV = new JSONArray();
    public static JSONArray spareArrayW = new JSONArray();
    public static JSONObject spareObjectX = new JSONObject();
    public static JSONArray spareArrayY = new JSONArray();
    public static JSONObject appConfig = new JSONObject();
    /**
     * These defaults match the defaults onCreate passes to prefs.getInt, so a fresh install sees
     * style 1 and theme 8 both before and after onCreate.
     */
    public static int style = 1;
    public static boolean styleChanged = false;
    public static int theme = 8;
    public static boolean themeChanged = false;
    public static boolean flagE = false;
    public static Typeface fontDsDigi;
    public static Typeface fontScDream3;
    public static Typeface fontScDream5;
    public static Typeface fontScDream6;
    public static Typeface fontScDream7;
    public static Typeface fontScDream8;
    public static Typeface fontNexa;
    public static Typeface fontSpare;
    public static String screenToRefresh = "";
    public static String accentColor1 = "#ACACFF";
    public static String accentColor2 = "#83d6ee";
    public static int counterI = 0;
    public static JSONArray menuArray = new JSONArray();
    public static JSONArray musicChannels = new JSONArray();
    public static JSONObject spareObjectL = new JSONObject();
    public static Boolean appMoabarSetFlag = null;
    public static Boolean appMoabarSetValue = null;
    public static long rebootDate = 0L;
    public static int appMoabarRebootDays = 0;
    public static int pendingPageIndex = -1;
    public static JSONObject popupConfig = new JSONObject();
    public static JSONObject downloadPopConfig = new JSONObject();
    public static int firstLaunchCount = 0;
    public static int openCount = 0;
    /**
     * Starts at 3, the same default onCreate uses for "refresh_info_count". decrementRefreshCount
     * lowers it by one per call.
     */
    public static int refreshInfoCount = 3;
    public static int closeCount = 0;
    public static int downloadPopOpenCount = 0;
    public static int downloadPopCloseCount = 0;
    public static int spareCounterQ0 = 0;
    public static int spareCounterS0 = 0;
    public static boolean spareFlagY0 = false;
    public static boolean autoStartFlag = false;
    public static boolean fillScreen = false;
    public static boolean fullScreen = false;
    public static String spareStringT0 = "";
    /**
     * A Handler built with no argument binds to the looper of the thread that initializes the App
     * class. startDownloadService posts its work here, so that work runs on that looper.
     */
    public static Handler mainHandler = new Handler();
    /**
     * Each entry holds downid, gubun (the status), progress and filename. upsertActiveDownload
     * updates an entry with a matching downid in place and does not add a second one.
     */
    public static JSONArray activeDownloads = new JSONArray();
    /**
     * Entries have the same shape as activeDownloads, but with time in place of filename.
     * upsertActiveTranscode maintains them.
     */
    public static JSONArray activeTranscodes = new JSONArray();
    public static String searchQuery = "";
    public static boolean spareFlagZ0 = false;
    public static boolean spareFlagA0 = false;
    public static String currentFileName = "";
    public static int spareIndexC0 = -1;
    public static int spareIndexD0 = -1;
    public static boolean spareFlagE0 = false;
    public static Bitmap albumArtBitmap = null;
    public static Bitmap thumbnailBitmap = null;
    public static boolean spareFlagH0 = false;
    public static boolean spareFlagI0 = false;
    /**
     * checkFileChanges sets this when the change time has moved forward. refreshAfterDelay clears
     * it.
     */
    public static boolean refreshScheduled = false;
    public static boolean spareFlagK0 = false;
    public static ArrayList<DownloadEntry> downloadItems = new ArrayList<>();
    public static ArrayList<DownloadEntry> transcodeItems = new ArrayList<>();
    public static boolean spareFlagO0 = false;
    public static boolean spareFlagP0 = false;
    /**
     * Evaluated once, when the class is initialized. listDownloadFiles reads this field on every
     * load, so giving it another path redirects later loads. The FileObserver in onCreate still
     * watches the public Downloads folder.
     */
    public static String downloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    public static boolean spareFlagR0 = false;
    public static boolean spareFlagS0 = false;
    public static boolean spareFlagT0 = false;
    public static boolean spareFlagU0 = false;
    /** 호출 액티비티 이름 */
    public static String callerName = "";

    /** The config server's address: the system property "config.server", else the fixed one. */
    public static String configServer() {
        // System.getProperty reads the properties of this process, so the fixed default applies
        // unless code in the process has called System.setProperty for "config.server".
        return System.getProperty("config.server", "http://203.0.113.10");
    }
    /** 최근 파일 변경 시간(ms) */
    public static long lastFileChangeTime = 0L;
    /** 이전 파일 변경 시간(ms) */
    public static long previousFileChangeTime = 0L;
    /**
     * onCreate restores this from the "SongSort" preference, with "date" as the default.
     */
    public static String songSortOrder = "date";
    public static boolean spareFlagB1 = false;
    public static boolean spareFlagC1 = false;
    /**
     * Entries are matched by their "filename" key. saveMp3Entry persists the whole array as JSON
     * text under "mp3ConvertList", and onCreate reads it back.
     */
    public static JSONArray mp3ConvertList = new JSONArray();
    public static boolean previewPlaying = false;
    public static boolean downloadPopShown = false;
    public static boolean promoChecked = false;
    public static boolean popupShown = false;
    public static boolean refreshPending = false;
    public static boolean launchFlag = false;
    public static boolean mainDestroyed = false;
    public static boolean activityRunning = false;
    public static boolean downFileResumed = false;
    public static int selectedPage = 0;
    public static int interstitialShowCount = 0;
    public static int editedSongIndex = 0;
    /** 파일 목록에서 연 파일의 위치, id, 경로 (-1: 없음) */
    public static int currentFileIndex = -1;
    public static long currentFileId = 0L;
    public static String currentFilePath = "";
    public static String tubeListFilter = "";
    private static BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
            }
        }
    };
    /**
     * bindForegroundService uses this connection. On connect it stores the service and attaches
     * downloadListener; on disconnect it clears the stored service.
     */
    private static ServiceConnection foregroundConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is stored before the listener is attached, so getForegroundService() is
            // non-null when setListener runs.
            setForegroundService(((ForegroundService.LocalBinder) binder).getService());
            try {
                getForegroundService().setListener(getDownloadListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setForegroundService(null);
        }
    };
    /** 다운로드 서비스의 진행 상태를 목록과 DB 에 반영합니다. */
    private static ForegroundService.DownloadListener downloadListener = new ForegroundService.DownloadListener() {
        @Override
        public void onStatusUpdate(String type, int index, String downId, int progress, String status, String fileName) {
            // Events of type "scan" or "downloadId" return at once and leave the list and the
            // database untouched. Every other type is handled by its status alone.
            if (type.equals("scan") || type.equals("downloadId")) {
                return;
            }
            JSONObject state = new JSONObject();
            // Only the "downloading" and "complete" branches reach the database write at the end
            // of the method, and finalStatus changes only in the complete branch. Every other
            // status returns before that write.
            String finalStatus = "downloading";
            if (status.equals("downloading")) {
                try {
                    state.put("downid", downId);
                    state.put("gubun", "downloading");
                    // Progress goes in as an int here. upsertActiveDownload reads it back with
                    // getString, which Android's org.json coerces to text, so a matched entry
                    // stores 42 as "42".
                    state.put("progress", progress);
                    state.put("filename", fileName);
                    upsertActiveDownload(state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (status.equals("complete")) {
                finalStatus = "complete";
                try {
                    state.put("downid", downId);
                    state.put("gubun", "complete");
                    // The list gets progress "100" on completion, while the database write at the
                    // end passes the progress argument that came with the event.
                    state.put("progress", "100");
                    state.put("filename", fileName);
                    upsertActiveDownload(state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    new DownloadEntry();
                    try {
                        // Only files whose extension is MP3, in any letter case, get the MP3
                        // steps. A failure there is logged and does not undo the list update
                        // above.
                        if (FilenameUtils.getExtension(fileName).toUpperCase().equals("MP3")) {
                            MediaUtils.processMp3(fileName);
                            MediaUtils.registerMp3(fileName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (status.equals("mp3")) {
                    // 이 경우 downId 에는 변환 요청 JSON 이 담겨 옵니다.
                    try {
                        // downId is parsed twice. request becomes the transcoder request and gets
                        // new keys, while source stays as received, so its "thumb" and "downId"
                        // values are read from the original text.
                        final JSONObject request = new JSONObject(downId);
                        JSONObject source = new JSONObject(downId);
                        // For example, fileName "clip.mp4" gives mp3Name "clip.mp3". The list
                        // entry shows this name, but the request keeps the original fileName.
                        String mp3Name = FilenameUtils.getBaseName(fileName) + ".mp3";
                        request.put("filename", fileName);
                        request.put("url", source.getString("thumb"));
                        request.put("gubun", "direct");
                        request.put("del", "Y");
                        // The list is keyed by the "downId" value inside the JSON, not by the
                        // downId argument, which here holds the whole JSON text.
                        state.put("downid", source.getString("downId"));
                        state.put("gubun", "complete");
                        state.put("progress", "100");
                        state.put("filename", mp3Name);
                        upsertActiveDownload(state);
                        // new Handler() binds to the looper of the thread that delivers this
                        // event, and the transcode starts 1000 ms later. This branch returns
                        // without writing a status to the database.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startTranscoding(String.valueOf(request));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1000L);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (status.equals("error")) {
                    try {
                        state.put("downid", downId);
                        state.put("gubun", "error");
                        state.put("progress", "0");
                        state.put("filename", fileName);
                        upsertActiveDownload(state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Errors go to the database with progress 0, whatever progress the event
                    // carried.
                    updateDownloadState(downId, "error", 0);
                    return;
                }
                // Cancel blanks the entry's filename in the list and returns without a database
                // write. Any status not handled above returns with no change at all.
                if (status.equals("cancel")) {
                    try {
                        state.put("downid", downId);
                        state.put("gubun", "cancel");
                        state.put("progress", "0");
                        state.put("filename", "");
                        upsertActiveDownload(state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            updateDownloadState(downId, finalStatus, progress);
        }
    };
    private static ServiceConnection transcoderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Works like foregroundConnection: it stores the transcoder service first, then
            // attaches transcodeListener to it.
            setTranscoderService(((TranscoderService.LocalBinder) binder).getService());
            try {
                getTranscoderService().setListener(getTranscodeListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setTranscoderService(null);
        }
    };
    /** 변환 서비스의 이벤트("proc")를 처리합니다. */
    private static TranscoderService.ProgressListener transcodeListener = new TranscoderService.ProgressListener() {
        @Override
        public void publish(JSONObject event) throws JSONException {
            // "proc" selects the branch. If the key is missing, getString throws a JSONException
            // out of publish, which declares it.
            String proc = event.getString("proc");
            Context context;
            String message;
            // Only "dup" and "notfile" reach the toast at the end of the method. The other procs
            // that are handled return after updating the transcode list.
            if (proc.equals("dup")) {
                context = appContext;
                message = "변환중인 파일입니다..";
            } else {
                if (proc.equals("progress")) {
                    // All three values are read before any change, so a missing key throws and
                    // leaves both the list and the database untouched.
                    long progress = event.getLong("progress");
                    String downId = event.getString("downId");
                    String time = event.getString("time");
                    JSONObject state = new JSONObject();
                    try {
                        state.put("downid", downId);
                        state.put("gubun", "transcoding");
                        state.put("progress", progress);
                        state.put("time", time);
                        upsertActiveTranscode(state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The database gets the progress narrowed to int, together with the time
                    // string from the event.
                    dbHelper.updateTranscodeState(downId, "transcoding", (int) progress, time);
                    return;
                }
                if (proc.equals("albumart")) {
                    // These reads throw a JSONException if any key is missing, which ends publish
                    // before the entry is marked complete.
                    event.getString("filepath");
                    event.getString("file");
                    event.getString("imgurl");
                    String downId = event.getString("downId");
                    new JSONObject();
                    JSONObject state = new JSONObject();
                    try {
                        state.put("downid", downId);
                        // "transcomplete" with progress 100 marks the transcode as finished in the
                        // list only. This branch writes nothing to the database.
                        state.put("gubun", "transcomplete");
                        state.put("progress", 100);
                        state.put("time", "");
                        upsertActiveTranscode(state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (proc.equals("cancel")) {
                    String downId = event.getString("downId");
                    String finalFileName = event.getString("finalfilename");
                    JSONObject state = new JSONObject();
                    try {
                        state.put("downid", downId);
                        // Cancel keeps the entry and blanks its gubun and time.
                        // upsertActiveTranscode drops only entries whose downid is empty, not
                        // those whose gubun is empty.
                        state.put("gubun", "");
                        state.put("progress", 0);
                        state.put("time", "");
                        upsertActiveTranscode(state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Deletes the file named by "finalfilename" when it exists, after the list
                    // entry has been reset.
                    File file = new File(finalFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    return;
                }
                // Any proc other than dup, progress, albumart, cancel and notfile returns here
                // with no change.
                if (!proc.equals("notfile")) {
                    return;
                }
                String downId = event.getString("downId");
                JSONObject state = new JSONObject();
                try {
                    state.put("downid", downId);
                    state.put("gubun", "error");
                    state.put("progress", 0);
                    state.put("time", "");
                    upsertActiveTranscode(state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                context = appContext;
                message = "파일이 없습니다. 영상 재다운로드 후 시도해 주세요";
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    };

    /** downloadDirPath 폴더의 파일 목록을 downloadFiles 에 정렬해 저장합니다. */
    private static Boolean listDownloadFiles() {
        new ArrayList();
        // Only entries that DownloadFileFilter accepts are kept. The array is stored first and
        // then sorted in place, so downloadFiles ends up in the sorted order.
        File[] files = new File(downloadDirPath).listFiles(new DownloadFileFilter());
        downloadFiles = files;
        Arrays.sort(files, new DownloadFileComparator());
        // The result is always FALSE; the subscribers log it, and the last one shows the list.
        return Boolean.FALSE;
    }

    /** 받은 폴더의 미디어 파일만 고릅니다. */
    static class DownloadFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // The extension is lower-cased before the comparison, so "Song.MP3" gives "mp3" and
            // passes. isFile rejects folders, whatever their name.
            String ext = FilenameUtils.getExtension(file.getName()).toLowerCase();
            return file.isFile() && (ext.equals("mp3") || ext.equals("m4a") || ext.equals("webm") || ext.equals("mp4"));
        }
    }

    /** 최신 파일이 먼저 오도록 정렬합니다 (songSortOrder "date"). */
    static class DownloadFileComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            // Worked example: a modified at 1000 and b at 2000 gives Long.compare(2000, 1000) = 1,
            // so a sorts after b. Equal times give 0, and Arrays.sort is stable for objects, so
            // those files keep their listed order.
            return Long.compare(b.lastModified(), a.lastModified());
        }
    }

    /** 파일 목록 로드의 onNext 처리. 로그에 기록한다. */
    private static void logOnNext(Boolean result) {
        // Runs on the main thread, because observeOn comes before this operator in the chain.
        Log.d("onNext() ", "onNext");
    }

    /** 파일 목록 로드의 완료 처리 */
    private static void logOnComplete() {
        Log.d("onComplete()", "onComplete");
    }

    /** 파일 목록 로드의 오류 처리 */
    private static void logListError(Throwable error) {
        // Called on the main thread when listing or sorting throws. The subscriber has no error
        // consumer, so the error also goes on to the global handler.
        Log.e("abc", "에러 getFileList =>" + error.getMessage());
    }

    /** 파일 목록 로드의 결과 처리: 열린 파일 목록 화면에 보여 줍니다. */
    private static void logListLoaded(Boolean result) {
        Log.i("Abc", "파일 목록 가져오기 완료!!!!!!");
        // The two checks are independent: when both instances are set, both showFiles calls run in
        // turn.
        if (CacheRefresher.instance != null) CacheRefresher.instance.showFiles();
        if (ItemFragment.instance != null) ItemFragment.instance.showFiles();
    }

    /** RxJava 전역 오류 처리기. 전달된 예외는 모두 무시한다. */
    private static void handleRxError(Throwable error) {
        if (error instanceof UndeliverableException) {
            // Only one level of wrapping is removed, so the checks below test the cause of an
            // UndeliverableException rather than the wrapper.
            error = error.getCause();
        }
        if ((error instanceof IOException) || (error instanceof SocketException) || (error instanceof InterruptedException)) {
            return;
        }
        if ((error instanceof NullPointerException) || (error instanceof IllegalArgumentException)) {
            return;
        }
        if (error instanceof IllegalStateException) {
            return;
        }
    }

    /**
     * The first entry with the same "filename" is replaced by item; if there is none, item is
     * appended, so saving {"filename":"a.mp3"} twice leaves one entry. The whole list is then
     * written under "mp3ConvertList" with commit, which writes synchronously. If item or a stored
     * entry lacks "filename", a JSONException is printed and both the list and the preferences
     * keep their previous state.
     */
    public static void saveMp3Entry(JSONObject item) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            boolean isExisted = false;
            String filename = item.getString("filename");
            int index = 0;
            while (true) {
                if (index >= mp3ConvertList.length()) {
                    break;
                }
                if (filename.equals(mp3ConvertList.getJSONObject(index).getString("filename"))) {
                    mp3ConvertList.put(index, item);
                    isExisted = true;
                    break;
                }
                index++;
            }
            if (!isExisted) {
                mp3ConvertList.put(item);
            }
            editor.putString("mp3ConvertList", String.valueOf(mp3ConvertList));
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens url with a VIEW intent. When MainActivity.isPackageInstalled reports the browser
     * package named here as installed, the intent is pinned to that package; otherwise the system
     * picks a handler. The activity starts from the view's context.
     */
    public static void openInChrome(View v, String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        if (MainActivity.isPackageInstalled("com.android.chrome")) {
            intent.setPackage("com.android.chrome");
        }
        v.getContext().startActivity(intent);
    }

    /**
     * Clears refreshScheduled first, so checkFileChanges schedules no further refresh until it
     * sees a new change. After 1000 ms on the main looper, it refreshes CacheRefresher and then
     * ItemFragment where their instances are set. Each refresh swallows its own exception, so a
     * failure in the first does not stop the second.
     */
    public static void refreshAfterDelay() {
        refreshScheduled = false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (CacheRefresher.instance != null) {
                        try {
                            CacheRefresher.refresh();
                        } catch (Exception e) {
                        }
                    }
                    if (ItemFragment.instance == null) {
                        return;
                    }
                    try {
                        ItemFragment.refresh();
                    } catch (Exception e2) {
                    }
                } catch (Exception e3) {
                    Log.i("abc", "refresh error => " + e3.getMessage());
                }
            }
        }, 1000L);
    }

    /**
     * Worked example: refreshInfoCount 3 becomes 2 in both the preference and the field. There is
     * no lower bound, so 0 becomes -1.
     */
    public static void decrementRefreshCount() {
        SharedPreferences.Editor editor = prefs.edit();
        int remaining = refreshInfoCount - 1;
        editor.putInt("refresh_info_count", remaining);
        refreshInfoCount = remaining;
        editor.commit();
    }

    /**
     * Builds a SEND intent with the single address as EXTRA_EMAIL and an empty subject and body,
     * then shows a chooser with an empty title.
     */
    public static void sendEmail(View v, String email) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("plain/text");
        intent.putExtra("android.intent.extra.EMAIL", new String[]{email});
        intent.putExtra("android.intent.extra.SUBJECT", "");
        intent.putExtra("android.intent.extra.TEXT", "");
        v.getContext().startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * Replaces the in-memory config before persisting it under "appconfig". loadMenuData reads the
     * "update" key of this object to choose which menu to use.
     */
    public static void setAppConfig(JSONObject config) {
        appConfig = config;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appconfig", config.toString());
        editor.commit();
    }

    public static void setFirstCount(int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("first_count", count);
        editor.commit();
        firstLaunchCount = count;
    }

    /**
     * The raw string is committed before it is parsed. An invalid string is therefore stored while
     * popupConfig keeps its previous object, and at the next onCreate that string fails to parse
     * there too.
     */
    public static void setPopupConfig(String json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("popup", json);
        editor.commit();
        try {
            popupConfig = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setOpenCloseCounts(int open, int close) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("openCount", open);
        editor.putInt("closeCount", close);
        editor.commit();
        openCount = open;
        closeCount = close;
    }

    /**
     * Both fields take the same value here. onCreate restores only appMoabarSetValue from
     * "appmoabarSet".
     */
    public static void setAppMoabarSet(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appmoabarSet", enabled);
        editor.commit();
        appMoabarSetFlag = Boolean.valueOf(enabled);
        appMoabarSetValue = Boolean.valueOf(enabled);
    }

    /**
     * Same order as setPopupConfig: the string is stored first, and downloadPopConfig changes only
     * if the string parses.
     */
    public static void setDownloadPopConfig(String json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("downloadpop", json);
        editor.commit();
        try {
            downloadPopConfig = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setDownloadPopCounts(int open, int close) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("downloadpopOpenCount", open);
        editor.putInt("downloadpopCloseCount", close);
        editor.commit();
        downloadPopOpenCount = open;
        downloadPopCloseCount = close;
    }

    public static void setStyle(int newStyle) {
        style = newStyle;
        MainActivity.noOp();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("style", newStyle);
        editor.commit();
    }

    /**
     * Writes only the "theme" preference. The static theme field is not changed here; onCreate
     * reads the stored value at the next start.
     */
    public static void setThemeIndex(int newTheme) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("theme", newTheme);
        editor.commit();
    }

    /**
     * Type "store" sends a store listing link built from packageName, followed by two newlines.
     * Any other type sends packageName itself as the text. Any exception, for example from
     * startActivity, is swallowed.
     */
    public static void shareApp(View v, String type, String packageName) {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.SUBJECT", "");
            String text = packageName;
            if (type.equals("store")) {
                text = "https://play.google.com/store/apps/details?id=" + packageName + "\n\n";
            }
            intent.putExtra("android.intent.extra.TEXT", text);
            v.getContext().startActivity(Intent.createChooser(intent, "choose one"));
        } catch (Exception e) {
        }
    }

    /** 포그라운드 다운로드 서비스를 바인딩하고 시작합니다. */
    public static void startDownloadService(final String downId) {
        // The intent, the bind and the start are posted to mainHandler, so they run on that
        // handler's looper. The bind is requested before the start, with downId passed in the
        // "data" extra.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent service = new Intent(appContext, ForegroundService.class);
                service.setAction("start");
                service.putExtra("title", "파일 다운로드 중입니다....")
                        .putExtra("text", "터치해서 앱 실행하기")
                        .putExtra("icon", "")
                        .putExtra("importance", "1")
                        .putExtra("id", "0")
                        .putExtra("gubun", "down")
                        .putExtra("data", downId);
                bindForegroundService();
                // From Android O on, starting a service from the background needs
                // startForegroundService, and the service must then call startForeground within
                // the platform's time limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(service);
                } else {
                    appContext.startService(service);
                }
                // Both branches make the same call and differ only in the text they log on
                // failure.
                if (callerName.equals("DownFileActivity")) {
                    try {
                        DownloadListFragment.scheduleProgressCheck();
                    } catch (Exception e) {
                        Log.i("abc", "startDownload1 error => " + e.getMessage());
                    }
                } else {
                    try {
                        DownloadListFragment.scheduleProgressCheck();
                    } catch (Exception e2) {
                        Log.i("abc", "startDownload2 error => " + e2.getMessage());
                    }
                }
            }
        });
    }

    /** 다운로드 포그라운드 서비스 바인딩 */
    public static void bindForegroundService() {
        Intent intent = new Intent(appContext, ForegroundService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The bound service reaches
        // foregroundConnection asynchronously, not before bindService returns.
        appContext.bindService(intent, foregroundConnection, BIND_AUTO_CREATE);
    }

    public static void bindTranscoderService() {
        Intent intent = new Intent(appContext, TranscoderService.class);
        appContext.bindService(intent, transcoderConnection, BIND_AUTO_CREATE);
    }

    /**
     * Writes through to DownloadDatabase.updateTranscodeState, the same call that the transcode
     * listener's progress branch makes.
     */
    public static void updateDownloadRecord(String downId, String status, int progress, String time) {
        dbHelper.updateTranscodeState(downId, status, progress, time);
    }

    static ForegroundService.DownloadListener getDownloadListener() {
        return downloadListener;
    }

    static TranscoderService.ProgressListener getTranscodeListener() {
        return transcodeListener;
    }

    static ForegroundService getForegroundService() {
        return foregroundService;
    }

    static TranscoderService getTranscoderService() {
        return transcoderService;
    }

    /**
     * Only the connection callbacks call this, with the bound service on connect and null on
     * disconnect.
     */
    static void setForegroundService(ForegroundService svc) {
        foregroundService = svc;
    }

    static void setTranscoderService(TranscoderService svc) {
        transcoderService = svc;
    }

    /**
     * The fields are updated before commit, so they change even if the commit fails. onCreate
     * reads both keys back with the same defaults as the field initializers.
     */
    public static void setAccentColors(String primary, String secondary) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accentcolor", primary);
        editor.putString("accentcolor2", secondary);
        accentColor1 = primary;
        accentColor2 = secondary;
        editor.commit();
    }

    public static void setRebootDate(long date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("appmoabarRebootDate", date);
        editor.commit();
        rebootDate = date;
    }

    /**
     * Passes every argument unchanged and in the same order to DownloadDatabase.saveDownload.
     */
    public static void insertDownloadRecord(String downid, String imgurl, String addUrl, int progress, String filePath, int counter, String title, String filename, String ext, String size, String playTime, String referer) {
        dbHelper.saveDownload(downid, imgurl, addUrl, progress, filePath, counter, title, filename, ext, size, playTime, referer);
    }

    /**
     * downloadListener calls this for downloading, complete and error events.
     */
    public static void updateDownloadState(String downid, String status, int progress) {
        dbHelper.updateDownloadState(downid, status, progress);
    }

    public static void removeDownloadRecord(String downid) {
        dbHelper.removeDownload(downid);
    }

    public static void startTranscoding(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
        // jsonData must contain "filename" and "gubun". If either is missing, a JSONException
        // reaches the caller before any file check.
        String fileName = jsonObject.getString("filename");
        // "direct" requests, such as the one built by the download listener's mp3 branch, read
        // their source from the temp folder under the app's external files directory, using the
        // base name with ".mp4" appended. All other requests read the named file from public
        // Downloads.
        if (jsonObject.getString("gubun").equals("direct")) {
            File dir = appContext.getExternalFilesDir(null);
            downloadPath = dir + "/temp/";
            // Worked example: filename "clip.webm" with gubun "direct" is looked up as
            // temp/clip.mp4 under the app's external files directory.
            fileName = FilenameUtils.getBaseName(fileName) + ".mp4";
        }
        File file = new File(downloadPath + fileName);
        // When the source file is missing, a toast is shown and the method returns before any
        // service is bound or started.
        if (!file.exists()) {
            Toast.makeText(appContext, "파일이 없습니다. 해당 영상 재다운로드 후 시도해 주세요", Toast.LENGTH_LONG).show();
            return;
        }
        if (callerName.equals("DownFileActivity")) {
            try {
                DownloadListFragment.scheduleProgressCheck();
            } catch (Exception e) {
                Log.i("abc", "startDownload1 error => " + e.getMessage());
            }
        } else {
            try {
                DownloadListFragment.scheduleProgressCheck();
            } catch (Exception e2) {
                Log.i("abc", "startDownload2 error => " + e2.getMessage());
            }
        }
        // The request JSON is passed unchanged in the "data" extra. As in startDownloadService,
        // the bind is requested before the start.
        Intent service = new Intent(appContext, TranscoderService.class);
        service.setAction("start");
        service.putExtra("data", jsonData);
        bindTranscoderService();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(service);
        } else {
            appContext.startService(service);
        }
    }

    public static void checkFileChanges() {
        // Worked example: previous 1000 and last 1500 give delta 500, which sets refreshScheduled.
        // On the next call with no new event, delta is 0 and the flag is set, so refreshAfterDelay
        // runs and clears the flag. The refresh therefore comes one call after changes stop.
        long deltaTime = lastFileChangeTime - previousFileChangeTime;
        if (deltaTime > 0) {
            refreshScheduled = true;
        }
        if (deltaTime == 0 && refreshScheduled) {
            refreshAfterDelay();
        }
        previousFileChangeTime = lastFileChangeTime;
    }

    public static void removeActiveDownload(JSONObject item) throws JSONException {
        // Scans activeDownloads and removes entries whose downid equals the one in item. A missing
        // "downid" in item or in any scanned entry throws a JSONException to the caller.
        String downid = item.getString("downid");
        for (int i = 0; i < activeDownloads.length(); i++) {
            if (downid.equals(activeDownloads.getJSONObject(i).getString("downid"))) {
                activeDownloads.remove(i);
            }
        }
    }

    /**
     * Matching is by downid only. A match has its gubun, progress and filename overwritten from
     * item and the method returns; with no match, item itself is appended. All four keys are read
     * with getString before the scan, so a missing key throws before the list changes, and numbers
     * are stored as text.
     */
    public static void upsertActiveDownload(JSONObject item) throws JSONException {
        String downid = item.getString("downid");
        String status = item.getString("gubun");
        String progress = item.getString("progress");
        String fileName = item.getString("filename");
        for (int i = 0; i < activeDownloads.length(); i++) {
            boolean found = false;
            String existingDownid = activeDownloads.getJSONObject(i).getString("downid");
            // Entries with an empty downid are dropped as the scan reaches them; the scan goes on at
            // the same index, where the next entry now is.
            if (existingDownid.equals("")) {
                activeDownloads.remove(i--);
                continue;
            }
            if (downid.equals(existingDownid)) {
                found = true;
            }
            if (found) {
                activeDownloads.getJSONObject(i).put("gubun", status);
                activeDownloads.getJSONObject(i).put("progress", progress);
                activeDownloads.getJSONObject(i).put("filename", fileName);
                return;
            }
        }
        activeDownloads.put(item);
    }

    /**
     * Same scan as removeActiveDownload, applied to activeTranscodes.
     */
    public static void removeActiveTranscode(JSONObject item) throws JSONException {
        String downid = item.getString("downid");
        for (int i = 0; i < activeTranscodes.length(); i++) {
            if (downid.equals(activeTranscodes.getJSONObject(i).getString("downid"))) {
                activeTranscodes.remove(i);
            }
        }
    }

    /**
     * Works like upsertActiveDownload, but overwrites time in place of filename. It likewise drops
     * entries with an empty downid as the scan reaches them.
     */
    public static void upsertActiveTranscode(JSONObject item) throws JSONException {
        String downid = item.getString("downid");
        String status = item.getString("gubun");
        String progress = item.getString("progress");
        String time = item.getString("time");
        for (int i = 0; i < activeTranscodes.length(); i++) {
            boolean found = false;
            String existingDownid = activeTranscodes.getJSONObject(i).getString("downid");
            if (existingDownid.equals("")) {
                activeTranscodes.remove(i--);
                continue;
            }
            if (downid.equals(existingDownid)) {
                found = true;
            }
            if (found) {
                activeTranscodes.getJSONObject(i).put("gubun", status);
                activeTranscodes.getJSONObject(i).put("progress", progress);
                activeTranscodes.getJSONObject(i).put("time", time);
                return;
            }
        }
        activeTranscodes.put(item);
    }

    public static void loadMenuData() {
        try {
            InputStream input = appContext.getAssets().open("data.json");
            // The asset is read with a single read call into a buffer sized by available(), then
            // decoded as UTF-8.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            JSONObject dataObject = new JSONObject(new String(buffer, "UTF-8"));
            // When appConfig's "update" is "N", the "Menu" array is used; any other value picks
            // "MenuUpdate". A missing "update" key throws a JSONException, caught below, which
            // leaves menuArray and musicChannels as they were.
            menuArray = appConfig.getString("update").equals("N") ? dataObject.getJSONArray("Menu") : dataObject.getJSONArray("MenuUpdate");
            musicChannels = dataObject.getJSONArray("MusicCh");
            for (int i = 0; i < menuArray.length(); i++) {
                JSONObject item = menuArray.getJSONObject(i);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Returns whatever DownloadDatabase.getDownloads builds, with no further change.
     */
    public static JSONArray getDownloadRows() {
        return dbHelper.getDownloads();
    }

    /**
     * 다운로드 폴더의 파일 목록을 백그라운드에서 읽어 옵니다.
     * 진행 중인 이전 로드가 있으면 먼저 해제합니다.
     */
    public static void loadFileListAsync(boolean isInit) {
        Disposable subscription = loadSubscription;
        if (subscription != null) {
            subscription.dispose();
        }
        Log.i("Abc", "파일 목록 가져오기 시작!!!!!!");

        // fromCallable runs listDownloadFiles on an io thread and delivers the result on the main
        // thread. subscribe gets only a success consumer, so an error, after doOnError logs it,
        // goes to the global error handler set in onCreate.
        loadSubscription = Observable.fromCallable(() -> listDownloadFiles())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result -> logOnNext(result))
                .doOnComplete(() -> logOnComplete())
                .doOnError(error -> logListError(error))
                .subscribe(result -> logListLoaded(result));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static helpers use appContext for bindService, startService and toasts, so it is
        // assigned before anything else here.
        appContext = getBaseContext();
        instance = this;
        // Registered early, so errors that RxJava cannot deliver reach handleRxError rather than
        // RxJava's default handling, which passes them to the thread's uncaught exception handler.
        RxJavaPlugins.setErrorHandler(error -> handleRxError(error));
        FileDownloader.initialize(getApplicationContext());
        FileDownloader.initialize(this, DownloaderConfig.newBuilder().setDatabaseEnabled(true).build());
        fontDsDigi = ResourcesCompat.getFont(instance, R.font.dsdigib);
        fontScDream3 = ResourcesCompat.getFont(instance, R.font.scdream3);
        fontScDream5 = ResourcesCompat.getFont(instance, R.font.scdream5);
        fontScDream6 = ResourcesCompat.getFont(instance, R.font.scdream6);
        fontScDream7 = ResourcesCompat.getFont(instance, R.font.scdream7);
        fontScDream8 = ResourcesCompat.getFont(instance, R.font.scdream8);
        fontNexa = ResourcesCompat.getFont(instance, R.font.nexa);
        // Opens "app.db" at schema version 13. The helper's onCreate is then called directly on
        // the writable database.
        dbHelper = new DownloadDatabase(this, "app.db", null, 13);
        database = dbHelper.getWritableDatabase();
        dbHelper.onCreate(database);
        initialized = false;
        // The "setdata" file holds every setting the setters write.
        prefs = instance.getSharedPreferences("setdata", MODE_PRIVATE);
        // Each read uses the same default as the field initializer, so a missing key keeps the
        // initial value, for example theme 8, style 1 and refresh_info_count 3.
        theme = prefs.getInt("theme", 8);
        style = prefs.getInt("style", 1);
        accentColor1 = prefs.getString("accentcolor", "#ACACFF");
        accentColor2 = prefs.getString("accentcolor2", "#83d6ee");
        openCount = prefs.getInt("openCount", 0);
        closeCount = prefs.getInt("closeCount", 0);
        downloadPopOpenCount = prefs.getInt("downloadpopOpenCount", 0);
        downloadPopCloseCount = prefs.getInt("downloadpopCloseCount", 0);
        firstLaunchCount = prefs.getInt("first_count", 0);
        gestureEnabled = prefs.getBoolean("gesture", false);
        gestureCount = prefs.getInt("gesture_count", 0);
        gestureFullEnabled = prefs.getBoolean("gesturefull", false);
        gestureFullCount = prefs.getInt("gesturefull_count", 0);
        autoPipEnabled = prefs.getBoolean("autopip", false);
        fillScreen = prefs.getBoolean("Fillscreen", false);
        fullScreen = prefs.getBoolean("fullscreen", false);
        gestureSet = prefs.getBoolean("gestureset", false);
        songSortOrder = prefs.getString("SongSort", "date");
        rebootDate = prefs.getLong("appmoabarRebootDate", 0L);
        refreshInfoCount = prefs.getInt("refresh_info_count", 3);
        try {
            // If the stored list is not valid JSON, mp3ConvertList stays the empty array it was
            // initialized with.
            mp3ConvertList = new JSONArray(prefs.getString("mp3ConvertList", String.valueOf(new JSONArray())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only appMoabarSetValue is restored here. appMoabarSetFlag stays null until
        // setAppMoabarSet runs.
        appMoabarSetValue = Boolean.valueOf(prefs.getBoolean("appmoabarSet", false));
        try {
            // Both configs share one try block. If "popup" fails to parse, "downloadpop" is never
            // read, and downloadPopConfig stays an empty object.
            popupConfig = new JSONObject(prefs.getString("popup", String.valueOf(new JSONObject())));
            downloadPopConfig = new JSONObject(prefs.getString("downloadpop", String.valueOf(new JSONObject())));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // Watches the public Downloads folder itself. FileObserver does not report events from
        // that folder's subfolders.
        FileObserver fileObserver = new FileObserver(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()) {
            @Override
            public void onEvent(int event, String path) {
                // Any of these events stamps the time that checkFileChanges compares.
                if (event == DELETE || event == MODIFY || event == MOVED_TO || event == CLOSE_WRITE) {
                    lastFileChangeTime = System.currentTimeMillis();
                }
            }
        };
        // Kept in a static field because a FileObserver that is garbage collected stops sending
        // events.
        downloadObserver = fileObserver;
        fileObserver.startWatching();
    }

}
