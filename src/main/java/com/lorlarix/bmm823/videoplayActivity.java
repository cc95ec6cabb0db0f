/*
 * Builds a VideoView in code as the whole content of the screen, points it at the chosen source
 * and starts it right away.
 */
package com.lorlarix.bmm823;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays the "filename" extra full screen: a file name in the Downloads folder, or a stream URL.
 * The screen closes when playback ends.
 */
public class videoplayActivity extends Activity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "filename" extra is required; a screen started without extras has nothing to play.
        String fileName = getIntent().getExtras().getString("filename");
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // Text containing "://" is parsed as a URI as it is, such as a stream link. A bare name
        // such as "clip.mp4" becomes a file URI inside the public Downloads folder.
        videoView.setVideoURI(fileName.contains("://") ? Uri.parse(fileName) : Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        // Finishes right away, so playback ends with the screen.
        finish();
    }
}
