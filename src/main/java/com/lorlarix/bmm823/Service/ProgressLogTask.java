/*
 * Turns one ffmpeg log line into a progress update on the main thread. When the line carries a
 * "time=" value, it works out the percentage of the source duration that has been encoded and asks
 * the owning TranscoderService to estimate the time left. For an "mp3_file" job it saves and shows
 * the result through the app's static MP3 entry and file view hooks. Every other type is published
 * through the service's ProgressListener, keyed by downId.
 */
package com.lorlarix.bmm823.Service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

class ProgressLogTask implements Runnable {
    /**
     * Shared per-job context whose durationHolder, mediaType, outputName, downId and transcoder
     * fields are all read when the task runs.
     */
    final TranscodeLogCallback callback;
    final String text;
    ProgressLogTask(TranscodeLogCallback callback, String text){
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void run() {
        if(text.contains("time=")){
            int time_position = text.indexOf("time=");
            int bitrate_position = text.indexOf(" bitrate");
            // Takes the text between "time=" and " bitrate", so "time=00:01:30.50 bitrate=..."
            // yields "00:01:30.50".
            String timeString = text.substring(time_position + 5, bitrate_position);

            String dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long current_time = 0;
            int percent = 0;
            try {
                // Prefixing the epoch date and parsing in UTC makes getTime() the elapsed
                // milliseconds; "00:01:30.50" gives 90050, because the two fraction digits are
                // read as a millisecond count.
                current_time = format.parse("1970-01-01 " + timeString).getTime();
                // With a 180000 ms source, 90050 * 100 / 180000 = 50 percent. If parsing fails,
                // percent stays 0.
                percent = (int) ((current_time * 100) / callback.durationHolder[0]);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String remaining_time = null;

            try {
                // remaining_time stays null when the estimate throws, and "" when the line has no
                // speed figure.
                remaining_time = callback.transcoder.estimateRemaining(text, callback.durationHolder[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                JSONObject json = new JSONObject();

                // The JSON shape depends on the job type: "mp3_file" updates are keyed by
                // filename, and all others by downId with proc "progress".
                if(callback.mediaType.equals("mp3_file")){
                    json.put("filename", callback.outputName);
                    json.put("gubun", "transcoding");
                    json.put("progress", percent);
                    json.put("time", remaining_time);
                    com.lorlarix.bmm823.App.saveMp3Entry(json);
                    com.lorlarix.bmm823.fileViewVideo.onTranscodeUpdate(json);
                }
                else {
                    json.put("proc", "progress");
                    json.put("gubun", "transcoding");
                    json.put("progress", percent);
                    json.put("downId", callback.downId);
                    json.put("time", remaining_time);
                    TranscoderService.getListener(callback.transcoder).publish(json);
                }
            } catch (Exception e) {


            }
        }
    }
}
