/*
 * Runs download jobs in a foreground Android service: it takes JSON job groups from start intents
 * or bound callers, downloads each group's parts into the app's external temp folder, and reports
 * status through one DownloadListener. Groups wait in pendingGroups. enqueueDownload starts the
 * head group only while the downloading flag is clear, and the five-second check timer calls it
 * again with "s" to take the next one. A one-part group other than mp3 is moved to Downloads when
 * done. A two-part group downloads video and audio side by side, records each finished part in
 * pairedDownloads, and merges them with FFmpeg once both are done. Download callbacks, the three
 * monitor timers and the public methods all share the lists, byte counters and flag, and
 * stopIfIdle cancels the timers and stops the service once nothing is queued or running.
 */
package com.lorlarix.bmm823.Service;

import app.core.MediaUtils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.lorlarix.bmm823.MainActivity;
import com.downloader.Progress;

import download.DownloadCancelListener;
import download.DownloadError;
import download.DownloadPauseListener;
import download.DownloadProgressListener;
import download.DownloadResultListener;
import download.DownloadStartListener;
import download.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForegroundService extends Service {
    /**
     * Returned from every onBind, so bound clients reach this instance through
     * LocalBinder.getService.
     */
    private  final IBinder binder = new LocalBinder();
    NotificationManager notificationManager;
    /**
     * Receives every status update and is called without a null check, so setListener must run
     * before any download reports.
     */
    private DownloadListener listener; // 메인에서 받을 콜백
    /**
     * Byte counts kept as text: progress callbacks write currentBytes, and the check timer copies
     * it to previousBytes, so equal values mean no bytes arrived between two ticks five seconds
     * apart.
     */
    private String previousBytes = "0";
    private String currentBytes = "0";
    private Long stepPercent = 0L;
    private Timer checkTimer;

    private Timer cleanupTimer;
    private Long lastStep = 0L;
    /**
     * Set on the first video progress callback of a download and reset to 0 at 100 percent, as is
     * lastProgressTime.
     */
    private long progressStartTime = 0L;
    private long lastProgressTime = 0L;
    private Timer progressTimer;
    /**
     * Set by the video part's start and by any progress callback. Cleared on cancel, on error, on
     * single-part completion and in FFmpeg's callback. enqueueDownload starts nothing while it is
     * true.
     */
    private Boolean downloading = false;
    /**
     * Latest video progress as downid, progress and status. The progress timer forwards it, and
     * pause, cancel, error and 100 percent replace it with an empty object, so the timer then
     * finds no progress key.
     */
    private JSONObject progressJson = new JSONObject();
    /**
     * Progress text last read and last forwarded by the progress timer; a value is sent only when
     * it differs from lastProgress.
     */
    private String currentProgress = "0";
    private String lastProgress = "0";
    Handler handler;
    /**
     * First-in, first-out queue of waiting groups, each a JSON array holding one task object or,
     * for a video-and-audio pair, two.
     */
    ArrayList<JSONArray> pendingGroups = new ArrayList<>();
    /**
     * Task objects whose download has reported its start; later lookups match them by downId and
     * format.
     */
    ArrayList<JSONObject> activeDownloads = new ArrayList<>();
    /**
     * One entry per running pair. The entry is the pair's first task object itself, carrying audio
     * and video done flags and the finished part file names.
     */
    ArrayList<JSONObject> pairedDownloads = new ArrayList<>();
    /**
     * FileDownloader ids of the most recently started video and audio parts; each part's error
     * handler cancels the other part through them.
     */
    public int videoDownloadId = 0;
    public int audioDownloadId = 0;




    /**
     * gubun is "scan" when fileName should be media-scanned. Otherwise gubun is empty, system
     * names the state (downloading, trans, complete, error, cancel or mp3) and val carries the
     * percent.
     */
    public interface DownloadListener {
        void onStatusUpdate(String gubun, int z, String downId, int val, String system, String fileName);
    }

    // "s"는 새 항목 없이 대기열만 다시 확인할 때 사용
    public synchronized void enqueueDownload(String poolcaller)  throws JSONException {
        // Any argument other than "s" must be JSON array text; a parse failure throws
        // JSONException before anything is queued.
        JSONArray videoinfo = new JSONArray();
        if(!poolcaller.equals("s")) {
            videoinfo = new JSONArray(poolcaller);
        }
        if(!poolcaller.equals("s")) {
            pendingGroups.add(videoinfo);
        }

        //다운로드가 중복으로 실행될경우 실행 금지
        if(downloading) return;

        // Groups are taken from the head, so a group added now waits behind older ones; an empty
        // queue ends the call.
        if(pendingGroups.size() == 0) return;



        // The group leaves the queue before its downloads start, so an exception further down
        // drops it instead of leaving it queued.
        JSONArray item = pendingGroups.get(0);
        pendingGroups.remove(0);

        String fileName = "";
        String ext = "";
        int length = item.length();
        Boolean ismission = false;


        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmssSSS");
        String formattedTime = formatter.format(new Date(currentTimeMillis));




        // A two-element group is a pair. Its first object becomes the video part and is registered
        // in pairedDownloads with both flags false. org.json hands back the stored object, so the
        // task later listed in activeDownloads is this same instance.
        if(length == 2) {
            ismission = true;
            JSONObject downloadTask = item.getJSONObject(0);
            downloadTask.put("audio", false);
            downloadTask.put("video", false);
            pairedDownloads.add(downloadTask);
        }


        JSONObject downloadTask = item.getJSONObject(0);
        fileName = downloadTask.getString("fileName");
        ext = downloadTask.getString("ext");

        String tempDir = getExternalFilesDir(null) + "/temp/";
        String outputFile = "";
        File temp;
        // Example: a single part with ext "mp3" and fileName "song.mp3" is saved as "song.mp4".
        // Pair parts and other single parts keep fileName's own extension, so "clip.webm" stays
        // "clip.webm". In each case an older temp file of that name is deleted first.
        if(ismission) {
            String ext2 = FilenameUtils.getExtension(fileName);
            outputFile = FilenameUtils.getBaseName(fileName) + "." + ext2;
            temp = new File(tempDir + outputFile);
            if (temp.exists()) temp.delete();
        }else {
            if (ext.equals("mp3")) {
                outputFile = FilenameUtils.getBaseName(fileName) + ".mp4";
                temp = new File(tempDir + outputFile);
                if (temp.exists()) temp.delete();
            } else {
                String ext2 = FilenameUtils.getExtension(fileName);
                outputFile = FilenameUtils.getBaseName(fileName) + "." + ext2;
                temp = new File(tempDir + outputFile);
                if (temp.exists()) temp.delete();

            }
        }
        // The video part starts first. Its start callback is the one that sets downloading and
        // brings up the notification and timers.
        startVideoDownload(downloadTask, ismission, tempDir, outputFile);

        if(ismission) {
            // The second object is downloaded as the audio part, and its output keeps fileName2's
            // base name and extension.
            JSONObject downloadTask2 = item.getJSONObject(1);
            String fileName2 = downloadTask2.getString("fileName");
            String ext2 = FilenameUtils.getExtension(fileName2);
            String outputFile2 = FilenameUtils.getBaseName(fileName2) + "." + ext2;
            File temp2 = new File(tempDir + fileName2 + "." + ext2);
            if (temp2.exists()) temp2.delete();
            startAudioDownload(downloadTask2, ismission, tempDir, outputFile2);
        }
    }

    /**
     * Called from each part's onComplete. A single part finishes here. A pair part is marked done,
     * and the merge starts once both parts are done. An exception for one entry is logged and the
     * loop continues. A part no longer listed (its pair was dropped when the other part failed, or
     * it was cancelled) ends its group, so the flag is cleared.
     */
    public synchronized void onPartDownloaded(String d, String f, String outputFile, Boolean ismission) {
        // 완료 시 activeDownloads 리스트에서 제거

        boolean listed = false;
        // The loop does not stop at a match, so every active entry with this downId and format is
        // handled.
        Iterator<JSONObject> iterator = activeDownloads.iterator();
        while (iterator.hasNext()){
            try {
                JSONObject downloadItem = iterator.next();
                String did = downloadItem.getString("downId");
                String format = downloadItem.getString("format");
                if (d.equals(did) && format.equals(f)){
                    listed = true;
                    String fileName = downloadItem.getString("fileName");
                    // A single part ends here. Its file goes out for a media scan, and clearing
                    // the flag lets the check timer start the next group.
                    if(!ismission) {
                        listener.onStatusUpdate("scan",0,"",0,"",outputFile);
                        iterator.remove();
                        downloading = false;
                        stopIfIdle();
                    }else {
                        // The active entry is removed only if a pair entry with the same downId
                        // exists, so both parts of a pair must share downId. The part's format
                        // picks the fields to set: format "audio" sets audio true and
                        // audiofilename, and any other format sets video and videofilename.
                        for(JSONObject item : pairedDownloads) {
                            String itemId = item.getString("downId");
                            if(!d.equals(itemId)) continue;
                            iterator.remove();
                            if(f.equals("audio")) {
                                item.put("audio", true);
                                item.put("audiofilename",outputFile);
                            }else {
                                item.put("video", true);
                                item.put("videofilename", outputFile);
                            }
                            break;
                        }
                        // 영상과 음성이 모두 받아지면 병합
                        Iterator<JSONObject> iterator2 = pairedDownloads.iterator();
                        // Only this downId's entry is checked. After the first part finishes, just
                        // one flag is true and nothing happens. The second part's completion sees
                        // both flags and starts the merge.
                        while (iterator2.hasNext()) {
                            JSONObject paired = iterator2.next();
                            String id = paired.getString("downId");
                            Boolean audio = paired.getBoolean("audio");
                            Boolean video = paired.getBoolean("video");
                            if (d.equals(id)) {
                                if (audio && video) {
                                    try {
                                        String tempDir = getExternalFilesDir(null) + "/temp/";
                                        String ext = paired.getString("ext");
                                        String val1 = paired.getString("videofilename");
                                        String val2 = paired.getString("audiofilename");
                                        // fileName comes from the active entry of the part that
                                        // finished second, and ext comes from the pair entry. The
                                        // merge runs asynchronously, so "trans" at 100 is sent
                                        // right away, and downloading stays set until FFmpeg's
                                        // callback clears it.
                                        mergeVideoAudio(val1,val2,fileName, tempDir, id,ext);
                                        listener.onStatusUpdate("",0,did,100,"trans","");
                                        iterator2.remove();
                                    }catch(Exception e) {
                                        // A merge that fails to start drops the pair entry just as
                                        // a started one does.
                                        iterator2.remove();
                                        stopIfIdle();
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        if(!listed) downloading = false;
    }

    /**
     * outputFile arrives as the bare merged file name, not a path, so f.getName() returns it
     * unchanged. videofile and audiofile are the full paths of the two parts.
     */
    private void runFfmpegAsync(String[] command, String outputFile, String did, String videofile, String audiofile) {
        FFmpeg.executeAsync(command, new ExecuteCallback() {

            @Override
            public void apply(long executionId, int rc) {
                // On rc 0 the merged file is moved, announced under its name in Downloads and
                // scanned, and both part files are deleted. A failed move is only logged, and
                // "complete" is still sent, with an empty name. Any other rc sends "error".
                if (rc == 0) {
                    File f = new File(outputFile);
                    String name = "";
                    try {
                        name = MediaUtils.moveTempToDownloads(getApplicationContext(),f.getName());
                    }catch(IOException e) {
                        e.printStackTrace();
                    }
                    listener.onStatusUpdate("",0,did,100,"complete",name);
                    listener.onStatusUpdate("scan",0,"",0,"",f.getName());
                    File v = new File(videofile);
                    File a = new File(audiofile);
                    if(v.exists()) v.delete();
                    if(a.exists()) a.delete();
                    // Clearing the flag lets the next check-timer tick start the next queued
                    // group.
                    downloading = false;
                    try {
                        stopIfIdle();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // On failure the part files stay in the temp folder.
                    listener.onStatusUpdate("",0,did,0,"error","");
                    downloading = false;
                    try {
                        stopIfIdle();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    public class LocalBinder extends Binder {
        public ForegroundService getService() {
            // Return this instance of ForegroundService so clients can call public methods
            return ForegroundService.this;
        }
    };


    /**
     * Used from API 26 on. It registers the channel and then promotes the service with
     * notification id 811673, the same id the older branch uses, so both paths show a single
     * notification.
     */
    private void startForegroundWithChannel() {
        String NOTIFICATION_CHANNEL_ID = "musicdownDownload";
        String channelName = "DownLoad Services";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("파일 다운로드 중입니다....")
                .setPriority(1)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(811673, notification);
    }

    /**
     * Reads the "data" JSON text and the "gubun" command from the start intent's extras. "down"
     * queues a group, "delete" cancels by downId or "all", and anything else is ignored. A missing
     * gubun throws, and onStartCommand catches it.
     */
    @TargetApi(26)
    private void handleCommand(Bundle extra) throws JSONException {
        getApplicationContext();
        String data = (String)extra.get("data");
        String gubun = (String)extra.get("gubun");
        if(gubun.equals("down")) {
            enqueueDownload(data);
        }else if(gubun.equals("delete")) {
            cancelDownload(data);
        }
    }



    /**
     * Starts one part through FileDownloader into tempDir/outputFile and keeps the returned id in
     * videoDownloadId. The listeners attached here handle all bookkeeping, including the group's
     * progress reporting through progressJson and the progress timer.
     */
    public void startVideoDownload(final JSONObject downloadTask, boolean ismission, String tempDir, String outputFile) throws JSONException {
        String videoId = downloadTask.getString("videoId");
        String downUrl = downloadTask.getString("url");
        String f = downloadTask.getString("format");
        String downId = downloadTask.getString("downId");
        String ext = downloadTask.getString("ext");


        File directory2 = new File(this.getExternalFilesDir(null),"temp/");
        // mkdirs also returns false when temp/ already exists, so the "not created" log does not
        // mean the folder is missing.
        boolean success = directory2.mkdirs();
        String msg1 = "";
        if (success) {
            msg1 = "Success";
        }else {
            msg1 = "video Directory not created";
        }
        Log.e("abc",msg1);

        videoDownloadId = FileDownloader.download(downUrl,tempDir,outputFile).build().setOnStartListener(new DownloadStartListener(){

            @Override
            public void onStart() {

                downloading = true;
                //다운로드 시작시 포그라운드 알림을 생성하고 감시용 타이머를 작동
                try {
                    showForegroundNotification();
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    startMonitorTimers();
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Only a started part is listed in activeDownloads. It is tagged with whether it
                // belongs to a pair and with its FileDownloader id, which cancelDownload uses to
                // stop it.
                try {
                    downloadTask.put("mission", ismission);
                    downloadTask.put("downloadId", videoDownloadId);
                    activeDownloads.add(downloadTask);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).setOnPauseListener(new DownloadPauseListener(){
            @Override
            public void onPause() {
                progressJson = new JSONObject();
                Log.i("abc", "다운로드 멈춤 = " + downId);
            }

        }).setOnCancelListener(new DownloadCancelListener(){
            @Override
            public void onCancel() {
                downloading = false;
                progressJson = new JSONObject();

                Log.i("abc", "다운로드 취소 = " + downId);

            }
        }).setOnProgressListener(new DownloadProgressListener(){
            @Override
            public void onProgress(Progress progress) {
                currentBytes = String.valueOf(progress.currentBytes);
                downloading = true;
                // Integer division: 3,400,000 of 10,000,000 bytes gives 34, and its step 34 % 5 =
                // 4 is kept in stepPercent.
                long percent = progress.currentBytes*100/progress.totalBytes;
                int step = (int)(percent % 5);
                stepPercent = (long)step;
                lastProgressTime = System.currentTimeMillis();
                if (progressStartTime == 0) {
                    progressStartTime = System.currentTimeMillis();
                } else {
                    long now = lastProgressTime;
                    long elapsed = (now - progressStartTime) / 1000;
                }

                // Each callback only overwrites progressJson; the progress timer forwards it at
                // most once a second, so the listener is not called on every chunk.
                try {
                    progressJson.put("downid", downId);
                    progressJson.put("progress", percent);
                    progressJson.put("status","downloading");
                }catch(JSONException e) {
                    e.printStackTrace();
                }
                // At 100 the shared progress is emptied, so the timer would never see it. The
                // final update is therefore sent directly here, and the timing fields reset for
                // the next download.
                if(percent == 100) {
                    progressJson = new JSONObject();
                    progressStartTime = 0;
                    lastProgressTime = 0;
                    listener.onStatusUpdate("", 0, downId, (int)percent, "downloading", "");
                }
            }
        }).start(new DownloadResultListener(){
            @Override
            public void onError(DownloadError error) {
                Log.i("abc", "다운로드 에러 => " + error.getMessage());
                Log.i("abc", "다운로드 에러 => " + error.isConnectionError());
                Log.i("abc", "다운로드 에러 => " + error.isServerError());
                downloading = false;
                progressJson = new JSONObject();
                // A pair cannot be merged without this part, so its other part is cancelled too,
                // by its id as well in case its start has not been reported yet.
                if(ismission) { FileDownloader.cancel(audioDownloadId); cancelDownload(downId); }
                // For a pair, cancelDownload has already sent "cancel" for the listed parts with
                // this downId, so the listener receives those before this "error".
                listener.onStatusUpdate("",0,downId,0,"error","");
                // The failed part is removed (a pair's parts are gone already). The service stops
                // once nothing is listed.
                Iterator<JSONObject> iterator = activeDownloads.iterator();
                while(iterator.hasNext()) {
                    JSONObject obj = iterator.next();
                    try{
                        String did = obj.getString("downId");
                        String format = obj.getString("format");
                        if (did.equals(downId) && format.equals(f)) {
                            iterator.remove();
                            break;
                        }
                    }catch(JSONException e) {
                        e.printStackTrace();
                    }
                }

                // With nothing listed, the service leaves the foreground and stops right away,
                // without checking stopIfIdle's conditions.
                if(activeDownloads.size() == 0) {
                    stopDownloadService();
                    stopSelf();
                }

            }

            @Override
            public void onComplete() {
                try {
                    // Bookkeeping runs first, and its exceptions are caught so that the status
                    // update below is still sent.
                    onPartDownloaded(downId, f, outputFile,ismission);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                if(ismission) {
                    listener.onStatusUpdate("", 0, downId, (int) 100, "trans", outputFile);
                }else {
                    // A single mp3 part stays in temp as .mp4. The listener gets the whole task as
                    // JSON text in the id slot instead of downId.
                    if(ext.equals("mp3")) {
                        listener.onStatusUpdate("", 0, String.valueOf(downloadTask), (int) 100, "mp3", outputFile);
                    }else {
                        // For other single parts "complete" is sent before the move to Downloads,
                        // and a failed move is only logged.
                        listener.onStatusUpdate("", 0, downId, (int) 100, "complete", outputFile);
                        try {
                            MediaUtils.moveTempToDownloads(getApplicationContext(), outputFile);
                        }catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        });


    }


    /**
     * Starts a part the way startVideoDownload does, with its id going to audioDownloadId;
     * enqueueDownload uses it for a pair's second part. Its start neither sets downloading nor
     * brings up the notification or timers, and its progress bypasses progressJson.
     */
    public void startAudioDownload(final JSONObject downloadTask, boolean ismission, String tempDir, String outputFile) throws JSONException {
        String fileName = downloadTask.getString("fileName");
        String videoId = downloadTask.getString("videoId");
        String downUrl = downloadTask.getString("url");
        String f = downloadTask.getString("format");
        String downId = downloadTask.getString("downId");


        File directory2 = new File(this.getExternalFilesDir(null),"temp/");
        boolean success = directory2.mkdirs();
        String msg1 = "";
        if (success) {
            msg1 = "Success";
        }else {
            msg1 = "audio Directory not created";
        }
        Log.e("abc",msg1);

        audioDownloadId = FileDownloader.download(downUrl,tempDir,outputFile).build().setOnStartListener(new DownloadStartListener(){
            @Override
            public void onStart() {
                try {
                    downloadTask.put("mission", ismission);
                    downloadTask.put("downloadId", audioDownloadId);
                    activeDownloads.add(downloadTask);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).setOnPauseListener(new DownloadPauseListener(){
            @Override
            public void onPause() {
            }

        }).setOnCancelListener(new DownloadCancelListener(){
            @Override
            public void onCancel() {
                downloading = false;

            }
        }).setOnProgressListener(new DownloadProgressListener(){
            @Override
            public void onProgress(Progress progress) {
                currentBytes = String.valueOf(progress.currentBytes);
                downloading = true;
                // Reports land on multiples of 5: 45 gives step 0 and is sent, while 47 gives step
                // 2 and is skipped. Only single parts report, directly, once per callback on such
                // a step, so the same percent can be sent more than once.
                long percent = progress.currentBytes*100/progress.totalBytes;
                int step = (int)(percent % 5);
                if(step == 0) {
                    lastStep = (long) step;
                    if(!ismission) listener.onStatusUpdate("",0,downId,(int)percent,"downloading","");
                }
            }
        }).start(new DownloadResultListener(){
            @Override
            public void onError(DownloadError error) {
                downloading = false;
                error.getMessage();
                // As in the video error handler, the pair's other part is cancelled through
                // videoDownloadId and also by downId.
                if(ismission) { FileDownloader.cancel(videoDownloadId); cancelDownload(downId); }
                listener.onStatusUpdate("",0,downId,0,"error","");
                Iterator<JSONObject> iterator = activeDownloads.iterator();
                while(iterator.hasNext()) {
                    JSONObject obj = iterator.next();
                    try{
                        String did = obj.getString("downId");
                        String format = obj.getString("format");
                        if (did.equals(downId) && format.equals(f)){
                            iterator.remove();
                            break;
                        }
                    }catch(JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(activeDownloads.size() == 0) {
                    stopDownloadService();
                    stopSelf();
                }
            }

            @Override
            public void onComplete() {
                String audiofile = outputFile;
                try {
                    onPartDownloaded(downId, f, outputFile,ismission);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                // A pair part reports "trans". A single part is moved to Downloads, and "complete"
                // carries the name moveTempToDownloads returns, or an empty name if the move
                // failed.
                if(ismission) {
                    listener.onStatusUpdate("", 0, downId, (int) 100, "trans", outputFile);
                }else {
                    try {
                        audiofile = MediaUtils.moveTempToDownloads(getApplicationContext(), outputFile);

                    }catch (IOException e){
                        e.printStackTrace();
                        audiofile = "";
                    }
                    listener.onStatusUpdate("", 0, downId, (int) 100, "complete", audiofile);
                }



            }

        });
    }

    /**
     * Posts the setup to the main looper one second later, then creates only the timers that are
     * null, so repeated calls from onBind and from each video start leave one of each. The timer
     * tasks run on their own Timer threads, not on the main thread.
     */
    public void startMonitorTimers() {

        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Holds the service's lock, so a stopIfIdle that the cleanup timer runs at once waits
                // until every timer stands, and cancels none that is still being set up.
                synchronized (ForegroundService.this) {
                    if (cleanupTimer == null) {
                        cleanupTimer = new Timer();
                        TimerTask monitorTask = new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    stopIfIdle();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // The first cleanup tick runs at once, then one every 15 seconds, each
                        // stopping the service whenever stopIfIdle's conditions hold.
                        cleanupTimer.schedule(monitorTask, 0, 15 * 1000);
                    }

                    if (checkTimer == null) {
                        checkTimer = new Timer();
                        TimerTask monitorTask = new TimerTask() {
                            @Override
                            public void run() {
                                // 진행이 멈췄으면 대기열의 다음 항목을 시작
                                if (previousBytes.equals(currentBytes) && !downloading) {
                                    downloading = false;
                                    try {
                                        // The next group starts through enqueueDownload, which
                                        // does nothing while a download is flagged or the queue is
                                        // empty; any exception from it is swallowed here.
                                        enqueueDownload("s");
                                    } catch (Exception e) {
                                    }
                                } else {
                                    // The current count becomes the baseline for the next tick.
                                    // For example, 1,000 bytes now and 1,000 again five seconds
                                    // later counts as stalled.
                                    previousBytes = currentBytes;
                                }
                            }
                        };
                        checkTimer.schedule(monitorTask, 0, 5 * 1000);
                    }

                    if (progressTimer == null) {
                        progressTimer = new Timer();
                        TimerTask monitorTask = new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // getString throws while progressJson has no progress key,
                                    // both before the first video progress and after a reset, and
                                    // that tick then sends nothing.
                                    currentProgress = progressJson.getString("progress");
                                    if(!lastProgress.equals(currentProgress)) {
                                        listener.onStatusUpdate("",
                                                0,
                                                progressJson.getString("downid"),
                                                Integer.parseInt(currentProgress),
                                                progressJson.getString("status"),
                                                "");
                                        lastProgress = currentProgress;
                                    }
                                }catch(JSONException e) {
                                    // 아직 진행 정보가 없음
                                }
                            }
                        };
                        progressTimer.schedule(monitorTask, 0, 1000);
                    }
                }
            }
        },1000);


    }

    /**
     * Promotes the service to the foreground on every call. From API 26 this goes through the
     * channel; below that, a builder notification opens MainActivity when tapped.
     */
    public void showForegroundNotification() {
        Notification notification;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        }else{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1"); //빌더 셋팅
            builder.setSmallIcon(android.R.drawable.stat_sys_download); //아이콘 설정
            builder.setContentTitle("파일 다운로드 중입니다...."); //내용 작성
            builder.setOngoing(true);
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),PendingIntent.FLAG_IMMUTABLE));
            builder.setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class),PendingIntent.FLAG_IMMUTABLE));
            notification = builder.build(); //알림 생성
        startForeground(811673, notification);
        }
    }



    /**
     * Binding also shows the notification and starts the timers. If nothing is queued or running,
     * the first cleanup tick, about a second later, takes the notification down again.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // 이 메소드를 통해 Activity에서 Service로 데이터를 전달하거나 할 수 있습니다.
        try {
            showForegroundNotification();
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            startMonitorTimers();
        }catch (Exception e){
            e.printStackTrace();
        }
        return binder;
    }

    /**
     * Action "start" handles the extras, and any other action stops the service. A null intent,
     * which START_STICKY allows on a restart, fails on getAction and falls into the outer catch,
     * so nothing is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if(intent.getAction().equals("start")) {
                try {
                    handleCommand(intent.getExtras());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                stopDownloadService();
                stopSelf();
            }
        }catch(Exception e) {
            Log.i("abc","사용불가");
        }

        return START_STICKY;
    }

    // 이 메소드를 통해 Activity에서 Service의 특정 콜백을 설정합니다.
    public void setListener(DownloadListener listener) {
        // Replaces the single listener; every callback reads this field at the moment it fires.
        this.listener = listener;
    }

    /**
     * Stops only when no group is queued, no download is flagged and the byte count has not
     * changed since the check timer's last tick. Each timer is cancelled in its own try, so a
     * timer that is already null does not keep the others running.
     */
    public synchronized void stopIfIdle() {
        if (pendingGroups.size() == 0 && !downloading && previousBytes.equals(currentBytes)) {
            try {
                checkTimer.cancel();
                checkTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                progressTimer.cancel();
                progressTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                cleanupTimer.cancel();
                cleanupTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.removeMessages(0);

            // Cancels all of the app's notifications, not just id 811673, before leaving the
            // foreground.
            try {
                NotificationManagerCompat.from(getApplicationContext()).cancelAll();
                stopForeground(true);
                stopSelf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With "all", every FileDownloader download is cancelled and each listed part gets a "cancel"
     * update, and a pair part clears every pair entry. Otherwise each listed part with that downId
     * is cancelled by its stored id, which covers both parts of a pair. Queued groups are left
     * alone, and downloading is left to the download's cancel listener.
     */
    public synchronized void cancelDownload(String downId) {
        try {
            if(downId.equals("all"))
            {
                FileDownloader.cancelAll();
                Iterator<JSONObject> iterator = activeDownloads.iterator();
                while (iterator.hasNext()) {
                    try {
                        JSONObject obj = iterator.next();
                        String did = obj.getString("downId");
                        boolean ismission = obj.getBoolean("mission");

                        listener.onStatusUpdate("", 0, did, 0, "cancel", "");
                        iterator.remove();
                        if(ismission) {
                            Iterator<JSONObject> iterator2 = pairedDownloads.iterator();
                            while (iterator2.hasNext()) {
                                JSONObject obj2 = iterator2.next();
                                iterator2.remove();
                            }
                        }
                        // stopIfIdle runs after each removed entry. Both methods lock this object
                        // and Java monitors are reentrant, so the nested call does not block.
                        stopIfIdle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else {
                Iterator<JSONObject> iterator = activeDownloads.iterator();
                while (iterator.hasNext()) {
                    try {
                        JSONObject obj = iterator.next();
                        String did = obj.getString("downId");
                        int downloadId = obj.getInt("downloadId");
                        boolean ismission = obj.getBoolean("mission");
                        if (did.equals(downId)) {
                            FileDownloader.cancel(downloadId);
                            listener.onStatusUpdate("", 0, did, 0, "cancel", "");
                            iterator.remove();
                            if(ismission) {
                                Iterator<JSONObject> iterator2 = pairedDownloads.iterator();
                                while (iterator2.hasNext()) {
                                    JSONObject obj2 = iterator2.next();
                                    String did2 = obj2.getString("downId");
                                    if(did2.equals(downId)) iterator2.remove();
                                }
                            }
                            stopIfIdle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }catch(Exception e) {
            Log.i("abc", e.getMessage());
        }
    }


    /**
     * Leaves the foreground and stops without touching the timers or lists; the error handlers and
     * non-"start" intents call it.
     */
    public void stopDownloadService() {
        stopForeground(true);
        stopSelf();
    }


    /**
     * Builds an FFmpeg stream-copy command from the two part files in tempDir and hands it to
     * runFfmpegAsync with the bare output name.
     */
    public void mergeVideoAudio(String videoFileName, String audioFileName, String fileName, String tempDir, String downId,String ext) {

        // 명령어 문자열 생성
        String ffmpeg = "-i $videofile -i $audiofile -c copy $outputfile";
        // Example: fileName "clip.webm" with ext "webm" gives "ffmpegoutput_clip.mkv", while ext
        // "mp4" gives "ffmpegoutput_clip.mp4". An older file with that name is deleted first.
        String output = "ffmpegoutput_" + FilenameUtils.getBaseName(fileName) + "." + (ext.equals("webm") ? "mkv" : ext);
        String outputtempDir = this.getExternalFilesDir(null) + "/temp/";
        File temp = new File(outputtempDir + output);
        if(temp.exists()) temp.delete();
        // The template is split on spaces before the paths go in, so a path containing spaces
        // stays one argument. FFmpeg's -c copy copies the streams without re-encoding.
        String[] command = ffmpeg.split(" ");
        for(int i = 0 ; i < command.length ; i++) {
            if(command[i].equals("$videofile")) {
                command[i] = tempDir + videoFileName;
            }
            if(command[i].equals("$audiofile")) {
                command[i] = tempDir + audioFileName;
            }
            if(command[i].equals("$outputfile")) {
                command[i] = outputtempDir + output;
            }
        }
        String test1 = tempDir + videoFileName;
        File vtest = new File(test1);
        File atest = new File(tempDir + audioFileName);
        Boolean exists1 = vtest.exists();
        Boolean exists2 = atest.exists();

        runFfmpegAsync(command,output,downId,tempDir + videoFileName, tempDir + audioFileName);

    }

}
