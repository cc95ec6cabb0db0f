/*
 * An Android service that queues JSON conversion requests and turns one file at a time into an MP3
 * with mobile-ffmpeg, reporting progress and completion. A start intent or a bound client calls
 * processQueue, which enqueues the request and, when no job is active, takes the head job, builds
 * the ffmpeg argument array and calls transcode. transcode registers a TranscodeLogCallback so log
 * lines become progress updates, then runs ffmpeg asynchronously. Its completion callback embeds
 * cover art, publishes a "complete" message and clears the transcoding flag. A 5-second queue
 * timer retries processQueue, and a 15-second idle timer stops the service once nothing is queued
 * or running.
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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorlarix.bmm823.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TranscoderService extends Service {
    private Context appContext;
    /**
     * Returned from onBind, so clients in the same process get the service instance itself and can
     * call setListener and processQueue.
     */
    public class LocalBinder extends Binder {
        public TranscoderService getService() {
            return TranscoderService.this;
        }
    }

    /**
     * Binder
     */
    private final IBinder binder = new LocalBinder();
    /**
     * The listener.
     */
    private ProgressListener listener;
    private String latestTime = "0";
    private String previousTime = "0";
    /**
     * Set while an ffmpeg run is in flight. It blocks processQueue from starting a second job,
     * keeps stopIfIdle from stopping, and gates the forwarding of log lines.
     */
    private Boolean transcoding = false;
    /**
     * A null timer means it is not scheduled. startTimers creates a timer only when it is null,
     * and stopIfIdle sets it back to null.
     */
    private Timer queueTimer;
    private Timer idleTimer;
    /**
     * Pending requests in arrival order; processQueue always takes index 0.
     */
    ArrayList<JSONObject> queue = new ArrayList<JSONObject>();
    /**
     * Requests handed to ffmpeg. A successful run removes its entry by downId.
     */
    ArrayList<JSONObject> running = new ArrayList<JSONObject>();
    Handler handler;

    public interface ProgressListener {
        void publish(JSONObject json) throws JSONException;
    }

    /**
     * The JSON in requestJson must hold filename, url and downId, or getString throws before ffmpeg
     * starts. The source duration in milliseconds is the denominator for every progress
     * percentage.
     */
    private void transcode (final String[] cmd, final String source, final String dest, String requestJson, final String filename, final String type) throws JSONException {
        // The source duration is read as a millisecond string and becomes the denominator of every
        // progress percentage.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(TranscoderService.this, Uri.parse(source));
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        JSONObject json = new JSONObject(requestJson);
        final String jobFileName = json.getString("filename");

        // Removes a leftover file with the same output name from an earlier run before ffmpeg
        // writes it.
        final File f = new File(getExternalFilesDir(null) + "/temp/" + dest);
        if(f.exists())
            f.delete();

        final String directory_path  = Environment.getExternalStorageDirectory().getPath() + "/Download";
        String url_ = json.getString("url");
        final String downId = json.getString("downId");

        // This array is shared with the log callback, so the completion path and ProgressLogTask
        // see the same duration.
        final long[] duration = {Long.parseLong(time)};
        transcoding = true;
        // The log callback is a global mobile-ffmpeg setting, so each new job replaces the
        // previous job's callback.
        com.arthenica.mobileffmpeg.Config.enableLogCallback(new TranscodeLogCallback(this, duration, type, jobFileName, downId));
        // executeAsync returns at once. apply runs later with the return code, and the lines after
        // this call run before it.
        com.arthenica.mobileffmpeg.FFmpeg.executeAsync(cmd, new com.arthenica.mobileffmpeg.ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {

                if (returnCode == com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS) {
                    // Removes only the first running entry whose downId matches the finished job.
                    Iterator<JSONObject> iterator = running.iterator();
                    while (iterator.hasNext()){
                        JSONObject next = iterator.next();
                        try {
                            if(next.getString("downId").equals(downId)){
                                iterator.remove();
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // mp3_file jobs are saved and shown under jobFileName. Other types only get a
                        // cover embedded with "auto".
                        if(type.equals("mp3_file")) {
                            // The "mp3file_" name prefix and the follow-up filename-keyed update
                            // are used only for mp3_file jobs.
                            MediaUtils.embedCoverAndSave(getApplicationContext(), dest, "mp3file_" + jobFileName, url_, "");
                            JSONObject json1 = new JSONObject();
                            json1.put("filename", jobFileName);
                            json1.put("gubun", "complete");
                            json1.put("progress", 100);
                            json1.put("time", "");
                            com.lorlarix.bmm823.App.saveMp3Entry(json1);
                            com.lorlarix.bmm823.fileViewVideo.onTranscodeUpdate(json1);
                        }
                        else
                            MediaUtils.embedCoverAndSave(getApplicationContext(), dest, "auto", url_, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Cleared before publishing so the next queue tick can start a job, even
                        // if publish throws.
                        transcoding = false;
                        JSONObject json = new JSONObject();
                        json.put("proc", "albumart");
                        json.put("gubun", "complete");
                        json.put("filepath", directory_path);
                        json.put("file", "");
                        json.put("downId", downId);
                        json.put("progress", 100);
                        json.put("time", "");
                        json.put("imgurl", url_);

                        listener.publish(json);
                        // Strips the prefix for display: dest "mp3convert_song.mp3" is shown as
                        // "song.mp3".
                        Toast.makeText(getApplicationContext(), (dest.replaceAll("mp3convert_", "") + " 변환완료 됐습니다."), Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        transcoding = false;
                        e.printStackTrace();
                    }
                } else if (returnCode == com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL) {
                    Log.i(com.arthenica.mobileffmpeg.Config.TAG, "Async command execution cancelled by user.");
                } else {
                    Log.i(com.arthenica.mobileffmpeg.Config.TAG, String.format("Async command execution failed with returnCode=%d.", returnCode));
                    com.arthenica.mobileffmpeg.Config.printLastCommandOutput(Log.INFO);
                }
                // Reached on success, cancel and failure, so every outcome frees the queue for the
                // next job.
                transcoding = false;
            }
        });
        transcoding = true;

        // The full request JSON is tracked here until the success branch removes it by downId.
        running.add(json);
        showForegroundNotification();
        startTimers();
    }

    /**
     * API 26 and above need a notification channel. Older versions build the notification directly
     * with a tap action that opens MainActivity.
     */
    private void showForegroundNotification(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotificationO();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "musicdowntranscode");

            final Intent emptyIntent = new Intent(this, com.lorlarix.bmm823.MainActivity.class);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setContentTitle("MP3 변환중 입니다...");
            builder.setContentText("터치해서 앱 실행하기");
            builder.setOngoing(true);
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setContentIntent(
                    PendingIntent.getActivity(
                            this, 0, emptyIntent,
                            PendingIntent.FLAG_IMMUTABLE
                    )
            );

            Intent notificationIntent = new Intent(this, com.lorlarix.bmm823.MainActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            // This replaces the content intent set above, so a tap uses this request-code-1
            // intent.
            builder.setContentIntent(resultPendingIntent);

            // Uses the same id as the API 26+ path, so repeated calls update one foreground
            // notification.
            startForeground(811674, builder.build());
        }
    }

    private void showForegroundNotificationO() {
        String channelId =  "musicdowntranscode";
        String channelName = "Transcoding Service";
        // IMPORTANCE_NONE makes the channel silent while still allowing the foreground
        // notification that startForeground requires.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        int icon = android.R.drawable.stat_sys_download;
        Intent intent = new Intent(this, MainActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        Notification notification = builder.setOngoing(true).setSmallIcon(icon).setContentTitle("MP3 변환중 입니다...").setPriority(1).setCategory("service").build();

        startForeground(811674, notification);
    }

    /**
     * Static accessors like this one let same-package classes such as TranscodeLogCallback read
     * and change private state through a service reference.
     */
    static Boolean getTranscoding(TranscoderService v)
    {
        return v.transcoding;
    }

    static ProgressListener getListener(TranscoderService v)
    {
        return v.listener;
    }

    static String getPreviousTime(TranscoderService v)
    {
        return v.previousTime;
    }
    static String getLatestTime(TranscoderService v)
    {
        return v.latestTime;
    }

    static Timer getIdleTimer(TranscoderService v)
    {
        return v.idleTimer;
    }

    static Timer getQueueTimer(TranscoderService v)
    {
        return v.queueTimer;
    }

    static void setTranscoding(TranscoderService v, Boolean b)
    {
        v.transcoding = b;
    }

    static void setPreviousTime(TranscoderService v, String s)
    {
        v.previousTime = s;
    }

    static void setIdleTimer(TranscoderService v, Timer t)
    {
        v.idleTimer = t;
    }

    static void setQueueTimer(TranscoderService v, Timer t)
    {
        v.queueTimer = t;
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds and drops the hour part when it is
     * zero. For example, 3725000 gives "01:02:05" and 65000 gives "01:05".
     */
    private String formatDuration(long millis) {
        String result = "";
        long  hour    = TimeUnit.MILLISECONDS.toHours(millis);
        long  min     = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long  sec     = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

        if(hour == 0 || hour <= 0)
        {
            result = String.format(Locale.getDefault(),"%02d:%02d", min, sec);
        }
        else
        {
            result = String.format(Locale.getDefault(),"%02d:%02d:%02d", hour, min, sec);
        }
        return result;
    }

    /**
     * "t" is the timer's tick marker: it adds nothing and only tries to start the next job. Being
     * synchronized with stopIfIdle keeps the queue checks from interleaving.
     */
    public synchronized void processQueue(String v) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        if(!v.equals("t"))
            json = new JSONObject(v);

        if(!v.equals("t"))
            queue.add(json);

        if(transcoding)
            return;

        if(queue.size() == 0)
            return;

        JSONObject info = queue.get(0);
        // The job leaves the queue before its fields are read, so a missing filename, gubun or del
        // key throws here and drops the job.
        queue.remove(0);
        String filename = info.getString("filename");
        String gubun = info.getString("gubun");
        String del = info.getString("del");

        String downId;
        try {
            downId = info.getString("downId");
        }
        catch (Exception e)
        {

        }

        // The base name without extension becomes both the title and the album tag.
        String file = FilenameUtils.getBaseName(filename);
        String outdir = getExternalFilesDir(null) + "/temp/";
        File f1 = new File(getExternalFilesDir(null), "temp/");
        // mkdirs returns false when the directory already exists, so "not created" in the log does
        // not mean failure.
        boolean result = f1.mkdirs();

        Log.e("abc", result ? "Success" : "temp Directory not created");

        // For mp3 jobs the source is copied into temp, and ffmpeg reads from the
        // "convertTemp_"-prefixed path; "a.m4a" is read as ".../temp/convertTemp_a.m4a".
        if(gubun.contains("mp3")) {
            MediaUtils.copyToTemp(getApplicationContext(), filename);
            outdir = outdir + "convertTemp_";
        }
        String orifile = outdir + filename;

        // For "a.m4a" this is ".../temp/mp3convert_a.mp3", and dest is "mp3convert_a.mp3".
        String outfile  = getExternalFilesDir(null) + "/temp/mp3convert_" + FilenameUtils.getBaseName(filename) + ".mp3";
        String dest = FilenameUtils.getName(outfile);
        String cmd = "-i $orifile -acodec libmp3lame -metadata title=$title -metadata album=$album -metadata artist=Artist -acodec libmp3lame -q:a 1 -id3v2_version 4 $outfile";
        // The template is split on spaces before the placeholders are replaced, so paths or titles
        // with spaces stay single arguments.
        String[] commands = cmd.split(" ");
        for(int i = 0; i < commands.length; i++){
            if(commands[i].equals("$orifile"))
                commands[i] = orifile;
            if(commands[i].equals("$outfile"))
                commands[i] = outfile;
            if(commands[i].equals("title=$title"))
                commands[i] = "title=" + file;
            if(commands[i].equals("album=$album"))
                commands[i] = "album=" + file;
        }

        File orf = new File(orifile);
        // If the source file is absent, the job has already left the queue and is dropped without
        // any message.
        if(orf.exists()) {
            try {
                // gubun is passed as the type, so it decides between mp3_file handling and "auto"
                // cover handling.
                transcode(commands, orifile, dest, String.valueOf(info), del, gubun);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start timers.
     */
    public void startTimers() {
        // Timer creation is deferred by one second on the main looper. The null checks stop
        // repeated calls from onBind and transcode from stacking timers.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                try {
                    if (queueTimer == null) {
                        queueTimer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // A tick starts the next job only when the times match and nothing
                                // is running. Otherwise it copies latestTime into previousTime, so
                                // a later tick can proceed.
                                if (previousTime.equals(latestTime) && !transcoding) {
                                    transcoding = false;
                                    try {
                                        processQueue("t");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    previousTime = latestTime;
                                }
                            }
                        };
                        // Runs immediately and then every 5 seconds on the Timer's own thread.
                        queueTimer.schedule(timerTask, 0, 5000);
                    }
                    if (idleTimer == null) {
                        idleTimer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    stopIfIdle();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // Checks every 15 seconds whether the service can shut itself down.
                        idleTimer.schedule(timerTask, 0, 15000);
                    }
                }
                catch (Exception e)
                {
                }
            }
        },1000);

    }

    /**
     * Estimates the remaining time from an ffmpeg stats line. It needs a "speed" field and a time
     * in the form "hh:mm:ss.xx", and returns "" otherwise. For "time=00:01:30.50 ... speed=2.0x"
     * with a 180000 ms source, 90050 ms is done and 89950 remain. At 2.0x this gives 44975 ms,
     * which formats as "00:44".
     */
    public String estimateRemaining(String statistics, long duration) {
        String mediaLength = "";
        Long timeInMilliseconds = 0L;
        Pattern timePattern = Pattern.compile("time=([\\d\\w:]{8}[\\w.][\\d]+)");
        if(statistics.contains("speed")) {
            Matcher m = timePattern.matcher(statistics);
            if (m.find()) {
                mediaLength = String.valueOf(m.group(1));
                // Splitting on ':', '|' or '.' gives hours, minutes, seconds and fraction; the
                // fraction is added as raw milliseconds, which matches ProgressLogTask.
                String[] hms = mediaLength.split("[:|.]");

                timeInMilliseconds += TimeUnit.HOURS.toMillis(Long.parseLong(hms[0]));
                timeInMilliseconds += TimeUnit.MINUTES.toMillis(Long.parseLong(hms[1]));
                timeInMilliseconds += TimeUnit.SECONDS.toMillis(Long.parseLong(hms[2]));
                timeInMilliseconds += Math.round(Long.parseLong(hms[3]));

                duration = Math.round(duration);

                long duration_remaining = Math.round(duration) - timeInMilliseconds;

                // The slice starts one character after "speed", giving "peed=2.0", so the split on
                // "=" below yields "2.0".
                String m1 = statistics.substring(statistics.indexOf("speed=") + 1, statistics.indexOf("x"));
                String m2 = m1.split("=")[1];

                long time_remaining = Math.round(duration_remaining / Float.valueOf(m2));

                String formattedDuration = formatDuration(time_remaining);

                return formattedDuration;
            }
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also enters the foreground and starts the timers, so a bound client's queued
        // jobs are picked up by the ticks.
        try {
            showForegroundNotification();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try {
            startTimers();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        try {
            // Only the "start" action enqueues anything. After a START_STICKY restart the intent
            // can be null, and the outer catch absorbs that exception.
            if(intent.getAction().equals("start")){
                try {
                    handleStartIntent(intent.getExtras());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void handleStartIntent(Bundle extras) throws IOException, JSONException {
        this.appContext = getApplicationContext();
        // The "data" extra is the request JSON string handed straight to processQueue.
        processQueue((String) extras.get("data"));
    }

    public void setListener (ProgressListener l) {
        this.listener = l;
    }

    /**
     * Stops only when the queue is empty, no job is running and the two time markers agree. It
     * cancels and clears both timers so startTimers can create them again, clears all
     * notifications, leaves the foreground and stops the service.
     */
    public synchronized void stopIfIdle () {
        if (queue.size() == 0 && !transcoding) {
            if (previousTime.equals(latestTime)) {
                try {
                    this.queueTimer.cancel();
                    this.idleTimer.cancel();
                    this.queueTimer = null;
                    this.idleTimer = null;
                    this.handler.removeMessages(0);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                NotificationManagerCompat.from(this.getApplicationContext()).cancelAll();
                this.stopForeground(true);
                this.stopSelf();
            }
        }
    }
}
