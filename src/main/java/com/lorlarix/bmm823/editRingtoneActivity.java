/*
 * Lets the user preview a downloaded audio file and set it as the ringtone, either whole or
 * trimmed to a range chosen on a RangeSeekBar. onCreate finds the file in the public Downloads
 * directory, reads its duration and wires the radio group and seek bar. Those controls update
 * startSeconds, endSeconds and rangeSelected. onClick toggles the preview through playPreview and
 * stopPreview, which share the mediaPlayer, the polling subscription and the App.previewPlaying
 * flag. saveRingtone enforces a 600-second limit, then either passes the original file to
 * MediaUtils.setAsRingtone or calls cutRingtone. cutRingtone trims the file with FFmpeg into a
 * temp directory and sets that copy instead.
 */
package com.lorlarix.bmm823;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import app.core.MediaUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

public class editRingtoneActivity extends Activity implements View.OnClickListener {
    public Context context;
    public static Activity currentActivity = null;
    private TextView playLabel;
    private TextView playStatusLabel;
    private TextView saveLabel;
    private TextView saveStatusLabel;
    private RadioGroup rangeRadioGroup;
    private RadioButton firstRadioButton;
    private RadioButton secondRadioButton;
    private HtmlTextView closeButton;
    private Disposable playbackSubscription;
    private MediaPlayer mediaPlayer;
    private int durationSeconds;
    private LinearLayout playButton;
    private LinearLayout saveButton;
    private String fileName;
    /**
     * Source directory: the file named by the "filename" extra is read from here for duration,
     * preview, trimming and whole-file saving.
     */
    private String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    /**
     * Trimmed copies go to a temp folder under the app's external files directory, set in
     * onCreate.
     */
    private String outputDir = "";
    private String lastPath = "";
    /**
     * Selected range in whole seconds. endSeconds starts at the full duration, so an untouched
     * seek bar covers the whole file.
     */
    int startSeconds = 0, endSeconds = 0;
    private int playbackOffset = 0;
    /**
     * Decides whether saving trims the range (true) or uses the whole file (false). It is changed
     * only by the radio listener, so it stays false until the user changes the selection.
     */
    private boolean rangeSelected = false;
    private File ringtoneFile = null;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) { }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_edit_ringtone);
        context = this;
        currentActivity = this;
        outputDir = getExternalFilesDir(null) +"/temp";
        Objects.toString(this.getExternalFilesDir(null));

        boolean tempDirCreated = true;
        File tempDir = new File(outputDir);
        // mkdirs also returns false when the folder already exists, so the "not created" log
        // appears on every later launch too.
        if (!tempDir.mkdirs()){
            tempDirCreated = false;
        }
        Log.e("abc", ( !tempDirCreated ) ? "video Directory not created" : "Success" );

        Intent intent = getIntent();
        fileName = intent.getExtras().getString("filename");
        String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName);
        ringtoneFile = new File(downloadDir+"/"+fileName);
        // A missing source file ends the screen before any view is wired, so the rest of onCreate
        // assumes the file exists.
        if(!ringtoneFile.exists()){
            Toast.makeText(this, "파일이 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        closeButton = findViewById(R.id.close);
        closeButton.setTypeface(App.fontNexa);
        closeButton.setHtml("<b>C</b>LOSE", new HtmlResImageGetter(null));

        playLabel = findViewById(R.id.bell_playText1);
        playStatusLabel = findViewById(R.id.bell_playText2);
        saveLabel = findViewById(R.id.bell_saveText1);
        saveStatusLabel = findViewById(R.id.bell_saveText2);

        playButton = findViewById(R.id.bellplay);
        saveButton = findViewById(R.id.bellsave);

        playButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        rangeRadioGroup = findViewById(R.id.radioGroup);
        firstRadioButton = findViewById(R.id.rg_btn1);
        secondRadioButton = findViewById(R.id.rg_btn2);

        playLabel.setTypeface(App.fontNexa, Typeface.BOLD);
        playStatusLabel.setTypeface(App.fontNexa, Typeface.BOLD);
        saveLabel.setTypeface(App.fontNexa, Typeface.BOLD);
        saveStatusLabel.setTypeface(App.fontNexa, Typeface.BOLD);
        closeButton.setOnClickListener(this);

        durationSeconds = 0;
        // An mp3's duration comes from its frames, with or without an ID3v2 tag. If the file
        // can't be read, durationSeconds stays 0.
        if(extension.equals("mp3")){
            try {
                Mp3File mp3file = new Mp3File(downloadDir+"/"+fileName);
                durationSeconds = (int) mp3file.getLengthInSeconds();
                if (mp3file.hasId3v2Tag()) {
                    ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
             try {
                // A null result from MediaPlayer.create throws on getDuration, and that exception
                // is swallowed, so durationSeconds stays 0.
                Uri myUri = Uri.parse(downloadDir+"/"+fileName);
                MediaPlayer mpp = MediaPlayer.create(this, myUri);
                durationSeconds =  mpp.getDuration() / 1000;
                mpp.release();
            } catch (Exception e) { }
        }

        endSeconds = durationSeconds;
        // Final copy so the anonymous radio listener can read the duration.
        final int duration = durationSeconds;
        int selectedId = rangeRadioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = findViewById(selectedId);
        String text = radioButton.getText().toString();
        rangeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rg_btn1:
                        // 600 seconds is the limit that saveRingtone also enforces for whole-file
                        // and range saves.
                        if (duration > 600) {
                            Toast.makeText(getBaseContext(), "벨소리는 10분 이내로 설정해주세요.", Toast.LENGTH_SHORT).show();
                            // Too long to use whole: fall back to saving the selected range
                            rangeSelected = true;
                        }else{
                            rangeSelected = false;
                        }
                        break;
                    case  R.id.rg_btn2:
                        rangeSelected = true;
                        break;
                }
            }
        });
        final RangeSeekBar rangeSeekBar = new RangeSeekBar(this);
        // The bar spans 0 to the file length in seconds; with a duration of 0 both thumbs sit at
        // 0.
        rangeSeekBar.setRangeValues(0, durationSeconds);
        rangeSeekBar.setTextAboveThumbsColor(Color.parseColor("#000000"));
        LinearLayout seekbarWrap = findViewById(R.id.seekbarWrap);
        seekbarWrap.addView(rangeSeekBar);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer newStart, Integer newEnd) {
                // The preview restarts only when the start thumb moved during playback. The
                // running poll keeps the end value it was started with, so moving only the end
                // thumb does not change the current preview.
                if(App.previewPlaying && startSeconds != newStart){
                    stopPreview();
                    playPreview(context, ringtoneFile.getAbsolutePath(), newStart, newEnd);
                }
                startSeconds = newStart;
                endSeconds = newEnd;
            }
        });
        rangeSeekBar.setNotifyWhileDragging(true);
    }

    /**
     * Turns a second count into HH:mm:ss by treating it as an offset from the epoch in UTC, so no
     * local time-zone shift is added. For example, 75 gives "00:01:15". Because HH is an hour of
     * the day, 86400 seconds or more wrap back to 00.
     */
    public static String formatTime(long startTime) {
        // Format the seconds into hours, minutes,
        // and seconds.
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(timeZone);

        // Pass the seconds to Date constructor
        // and format method to display the seconds
        // in hours:minutes:seconds
        return formatter.format(new Date(startTime * 1000));
    }

    @Override
    public void onBackPressed() {
        finish();
        return;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // App.previewPlaying makes this button a toggle: one press starts the preview of the
            // current range, the next press stops it.
            case R.id.bellplay:
                Log.i("Abc", "bellplay");
                try {
                    if(App.previewPlaying) {
                        stopPreview();
                    }else{
                        playPreview(v.getContext(), ringtoneFile.getAbsolutePath(), startSeconds, endSeconds);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.bellsave:
                saveRingtone(fileName);
                break;
            case R.id.close:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The 600-second limit is checked on the range length when rangeSelected is set, and on the
     * whole file otherwise. For example, a range from 30 to 700 is 670 seconds, so only the toast
     * is shown and nothing is saved.
     */
    public void saveRingtone(String fileName){
        try {
            if(rangeSelected) {
                if(endSeconds - startSeconds > 600){
                    Toast.makeText(getBaseContext(), "벨소리는 10분 이내로 설정해주세요.", Toast.LENGTH_SHORT).show();
                }else {
                    cutRingtone(fileName);
                }
            }else{
                if(durationSeconds > 600){
                    Toast.makeText(getBaseContext(), "벨소리는 10분 이내로 설정해주세요.", Toast.LENGTH_SHORT).show();
                }else {
                    MediaUtils.setAsRingtone(getBaseContext(), downloadDir, fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cutRingtone(String fileName){
        String basename = org.apache.commons.io.FilenameUtils.getBaseName(fileName);
        String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName);

        // Any existing file under the chosen output name is deleted before FFmpeg runs, and -y
        // also lets FFmpeg overwrite it.
        String outName = MediaUtils.uniqueFileName(outputDir, fileName);

        File outFile = new File(outputDir+"/"+outName);
        if(outFile.exists()){
           outFile.delete();
        }
        // -ss takes the start as HH:mm:ss and -t takes the length in seconds, and -c:a copy copies
        // the audio without re-encoding. For example, a range of 30 to 75 gives "-ss 00:00:30 -t
        // 45".
        String cmd = "-y -i $file -ss "+formatTime(startSeconds)+" -t "+(endSeconds - startSeconds)+" -c:a copy $out";
        // The command is split on spaces before the placeholders are swapped for paths, so a path
        // containing spaces stays one argument.
        String[] arr = cmd.split(" ");
        for (int i = 0; i < arr.length; i++) {
            if(arr[i].equals("$file")){
                arr[i] = downloadDir+"/"+fileName;
            }
            if(arr[i].equals("$out")){
                arr[i] = outputDir+"/"+outName;
            }
        }
        FFmpeg.executeAsync(arr, new ExecuteCallback() {
            @Override
            public void apply(final long executionId, final int returnCode) {
                // Only a successful run sets the trimmed copy, read from outputDir under outName,
                // as the ringtone; cancel and failure are only logged.
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i("abc", "Async command execution completed successfully.");
                    try {
                        MediaUtils.setAsRingtone(getBaseContext(), getOutputDir(editRingtoneActivity.this), outName);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i("abc", "Async command execution cancelled by user.");
                } else {
                    Log.i("abc", String.format("Async command execution failed with returnCode=%d.", returnCode));
                }
            }
        });
    }

    /**
     * The parameters shadow the fields of the same names. The final endSeconds passed in is what
     * the poll below compares against for this whole preview. The player is prepared
     * synchronously, then seeks to the start in milliseconds and plays.
     */
    public void playPreview(Context context, final String path, int startSeconds, final int endSeconds) {
        try {
            // Releases any player and poll left from an earlier preview, so only one MediaPlayer
            // exists at a time.
            stopPreview();

            playLabel.setText("벨소리 미리듣기 중지");
            playStatusLabel.setText("Bell Play Stop");

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);

            mediaPlayer.prepare();
            mediaPlayer.seekTo(startSeconds * 1000);
            mediaPlayer.start();

            App.previewPlaying = true;

            if(playbackSubscription != null) {
                playbackSubscription.dispose();
            }
            // Poll the playback position and stop at the range end
            playbackSubscription = Observable.interval(1L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {

                            if(getMediaPlayer(editRingtoneActivity.this).getCurrentPosition() >= endSeconds * 1000) {
                                stopPreview();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists, so repeated calls, including the one in onDestroy, are
     * harmless. Otherwise it resets the labels and releases the player, clears App.previewPlaying
     * and disposes the poll.
     */
    public void stopPreview() {
        try {
            if (mediaPlayer != null) {
                playLabel.setText("벨소리 미리듣기");
                playStatusLabel.setText("Bell Play");

                mediaPlayer.release();
                mediaPlayer = null;

                App.previewPlaying = false;
                playbackSubscription.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases any preview still playing when the screen goes away.
        stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    static File getRingtoneFile(editRingtoneActivity activity){
         return activity.ringtoneFile;
    }

    /**
     * Used by the polling consumer to read the current player.
     */
    static MediaPlayer getMediaPlayer(editRingtoneActivity activity){
        return activity.mediaPlayer;
    }
    static String getOutputDir(editRingtoneActivity activity){ return activity.outputDir; }

    static void setRangeSelected(editRingtoneActivity activity, boolean selected){
        activity.rangeSelected = selected;
    }
}
