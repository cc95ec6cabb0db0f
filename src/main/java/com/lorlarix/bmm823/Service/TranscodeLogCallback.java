/*
 * Receives each mobile-ffmpeg log line and, only while the service reports an active transcode,
 * posts a ProgressLogTask to the main looper. Its fields hold the per-job context that the task
 * reads.
 */
package com.lorlarix.bmm823.Service;

import android.os.Handler;
import android.os.Looper;

import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;

class TranscodeLogCallback implements LogCallback {
    final TranscoderService transcoder;
    /**
     * This one-element array is the same instance transcode creates, so the task divides by that
     * job's duration.
     */
    final long[] durationHolder;
    final String mediaType;
    final String outputName;
    final String downId;
    TranscodeLogCallback(TranscoderService transcoder, long[] duration, String type, String filename, String downId){
        this.transcoder = transcoder;
        this.durationHolder = duration;
        this.mediaType = type;
        this.outputName = filename;
        this.downId = downId;
    }

    @Override
    public void apply(LogMessage logMessage) {
        String line = logMessage.getText();
        if(TranscoderService.getTranscoding(this.transcoder)) {

            // Posting to the main looper runs the UI update and listener publish on the main
            // thread rather than on ffmpeg's log thread.
            new Handler(Looper.getMainLooper()).post(new ProgressLogTask(this, line));
        }
    }
}
