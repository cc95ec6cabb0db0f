/*
 * Shows one downloaded video from the public Downloads folder and offers play, share, rename,
 * delete and MP3 conversion on it. onCreate reads the file name and media id from the launching
 * intent, builds a MediaStore video Uri from the id, and wires the controls to the single onClick
 * dispatcher. loadMedia fills in the title, thumbnail and duration, and onResume reloads them from
 * App.currentFileName. On newer Android, delete and rename fall back to system consent requests,
 * whose results come back through onActivityResult under request codes 111 and 112. The MP3
 * section keeps its views, the file name and the media id in static fields, so its static methods
 * can redraw the button from the shared App.mp3ConvertList state without an activity reference.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.IntentSenderRequest;
import androidx.core.content.FileProvider;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import io.reactivex.disposables.CompositeDisposable;

import app.ui.SecurityActionHelper;

/**
 * Clicks on the menu, the delete overlay, the MP3 controls, close and guide all come to onClick,
 * which picks an action by the clicked view's id.
 */
public class fileViewVideo extends Activity implements View.OnClickListener {

    // ── State ─────────────────────────────────────────────────────────
    public Uri    fileUri;
    /**
     * Static so the static MP3 methods can read it; it holds the last name set by onCreate or
     * onResume, so a newer instance replaces what an older one sees.
     */
    public static String fileName;
    /**
     * Raw id from the intent; the code strips an "ALL_SONGS|" prefix and parses the rest as a
     * number, e.g. "ALL_SONGS|42" gives 42.
     */
    public static String mediaId;
    private String displayTitle = "";
    private String baseName     = "";
    private String durationText = "";
    private String extension    = "";

    /**
     * Captured when the activity is constructed; share, legacy delete, thumbnail and duration all
     * resolve the file as this folder plus the file name.
     */
    private String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

    private final CompositeDisposable subscriptionGroup = new CompositeDisposable();

    // ── UI refs ───────────────────────────────────────────────────────
    TextView playTimeView, titleView;
    ImageView bgImage, playBtn;
    TextView playText1, playText2, shareText1, shareText2,
            changeNameText1, changeNameText2, deleteText1, deleteText2;
    LinearLayout playLayout, shareLayout, changeNameLayout, deleteLayout, mp3Layout;

    FrameLayout   deleteWrap;
    LinearLayout  deleteOkButton, deleteCancelButton;

    /**
     * Static views of the most recently created screen; refreshMp3Button, onTranscodeUpdate and
     * setMp3Colors write to them, so those methods need onCreate to have assigned them first.
     */
    public static ImageView    mp3Spinner, mp3CheckIcon;
    public static HtmlTextView mp3Title;
    public static TextView     mp3Subtitle;
    public static LinearLayout mp3Wrap, mp3TransWrap;
    /**
     * Read by startMp3Convert, which sends no request while this is true.
     */
    public static boolean      mp3Busy = false;

    // ── onClick ───────────────────────────────────────────────────────
    @Override
    public void onClick(View v) {
        Intent intent;

        // One listener serves all controls, so the branch depends only on the view id; an id not
        // listed here falls through with no effect.
        int i = v.getId();

        if(i==R.id.playbtn || i==R.id.play) {
            // Passes the name and the MediaStore Uri as a string; when the id could not be parsed,
            // that string is "none".
            intent = new Intent(v.getContext(), videoplayActivity.class);
            intent.putExtra("filename", fileName);
            intent.putExtra("fileUri", String.valueOf(fileUri));
            v.getContext().startActivity(intent);

        } else if (i==R.id.share) {  // Share
            File       videoFile = new File(downloadDir, fileName);
            // Other apps get the file through the app's FileProvider, whose authority is the
            // package name plus ".provider", e.g. com.lorlarix.bmm823.provider, rather than
            // through a raw file path.
            Uri        shareUri  = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName()+".provider", videoFile);
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The generic application type lets any share target that accepts files be offered in
            // the chooser.
            shareIntent.setType("application/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(shareIntent, "파일 공유"));

        } else if (i==R.id.changename) {  //  Change Name
            // On Android 11 and later, updateMediaTitle first tries a MediaStore write and tags
            // any consent request with 112, so the editor opens only once writing is allowed;
            // older versions open the editor directly.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                updateMediaTitle(this, 112);
            } else {
                intent = new Intent(v.getContext(), editVideoName.class);
                intent.putExtra("filename", fileName);
                intent.putExtra("mediaId", mediaId);
                v.getContext().startActivity(intent);
            }

        } else if (i==R.id.delete) {  //  Delete
            // Only shows the confirmation overlay; the actual delete happens on delete_ok.
            deleteWrap.setVisibility(View.VISIBLE);

        } else if (i==R.id.delete_ok) {  //  Delete Yes
            // Greater than Q means Android 11 or newer; the media row is deleted through the
            // ContentResolver, and the screen closes only when no exception is thrown.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                PendingIntent pendingIntent = null;

                try {
                    getApplicationContext().getContentResolver().delete(fileUri, null, null);
                    finish();
                } catch (SecurityException securityException) {
                    // When the app may not delete the item, the resolver throws SecurityException,
                    // and createDeleteRequest builds a system dialog asking the user to delete the
                    // listed Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ArrayList<Uri> uriList = new ArrayList<Uri>();
                        uriList.add(fileUri);
                        pendingIntent = MediaStore.createDeleteRequest(getApplicationContext().getContentResolver(), uriList);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && securityException instanceof RecoverableSecurityException) {
                        pendingIntent = SecurityActionHelper.getUserAction((RecoverableSecurityException) securityException).getActionIntent();
                    }

                    if (pendingIntent != null) {
                        IntentSender sender = pendingIntent.getIntentSender();
                        new IntentSenderRequest.Builder(sender).build();
                        try {
                            // Request code 111 lets onActivityResult close the screen once the
                            // user approves; if the user declines, the screen stays open.
                            startIntentSenderForResult(sender, 111,
                                    null, 0, 0, 0,
                                    null);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Create a File object for the downloaded file
                File file = new File(downloadDir+"/"+fileName);
                // Delete the file and check if it was successful
                if(file.delete()) {
                    // A failed delete returns false, which leaves both the screen and the
                    // confirmation overlay open.
                    finish();
                }
            }

        } else if (i==R.id.delete_cancel) {  //  Delete No
            // Hides the overlay again without touching the file.
            deleteWrap.setVisibility(View.GONE);

        } else if (i==R.id.closebtn) {  // Mp3 Cancel
            try {
                // Saving the entry with gubun "finish" and progress 100 makes refreshMp3Button
                // draw the idle convert button again for this file.
                JSONObject jsoncancel = new JSONObject();
                jsoncancel.put("filename", fileName);
                jsoncancel.put("gubun", "finish");
                jsoncancel.put("progress", 100);
                jsoncancel.put("time", "");
                App.saveMp3Entry(jsoncancel);
                fileViewVideo.refreshMp3Button();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (i==R.id.mp3wrap || i==R.id.mp3btn) {  // Mp3 Convert
            fileViewVideo.startMp3Convert();

        } else if (i==R.id.close) {  // Close
            finish();

        } else if (i==R.id.guide) {  // Guide
            // The guide URL comes from the "guide" key of App.appConfig; a missing key throws
            // JSONException, which is only printed.
            try { App.openInChrome(v, App.appConfig.getString("guide")); }
            catch (JSONException e) { e.printStackTrace(); }
        }
    }

    // ── Life Start ──────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An IllegalStateException from the orientation request is swallowed so setup continues in
        // whatever orientation the system allows.
        try { setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
        catch (IllegalStateException ignored) {}

        // Keeps the display awake while this activity is in front.
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_fileview_video);

        deleteWrap  = findViewById(R.id.deleteWrap);
        deleteOkButton      = findViewById(R.id.delete_ok);
        deleteCancelButton  = findViewById(R.id.delete_cancel);
        deleteOkButton.setOnClickListener(this);
        deleteCancelButton.setOnClickListener(this);
        deleteWrap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 터치 이벤트를 무시하고 빈 상태로 둡니다.
                // 이 메서드가 true를 반환하면 이벤트가 더 이상 전파되지 않습니다.
                return true;
            }
        });

        // Background Image
        bgImage = findViewById(R.id.bg);
        MediaUtils.setBackground(fileViewVideo.this, App.theme, bgImage);

        // DOWNFILE 텍스트
        HtmlTextView downfileView = findViewById(R.id.downfile);
        downfileView.setTypeface(App.fontNexa);
        downfileView.setHtml(
                "<font color='#ffffff'><b>D</b></font>OWN <font color='#ffffff'><b>F</b></font>ILE",
                new HtmlResImageGetter(downfileView));

        // GUIDE 텍스트
        HtmlTextView guideView = findViewById(R.id.guide);
        guideView.setTypeface(App.fontNexa);
        guideView.setHtml("<font color='#ffffff'><b>G</b></font>UIDE", new HtmlResImageGetter(guideView));

        // CLOSE 텍스트
        HtmlTextView closeView = findViewById(R.id.close);
        closeView.setTypeface(App.fontNexa);
        // The accent color from App tints the whole CLOSE label, with the first letter in bold.
        closeView.setHtml("<font color='" + App.accentColor1 + "'><b>C</b>LOSE</font>", new HtmlResImageGetter(closeView));

        // Intent 데이터
        Intent intent = getIntent();
        // The launching intent must carry extras, because a null Bundle would throw here; the name
        // goes into the static field used by the MP3 methods.
        fileName  = intent.getExtras().getString("filename");
        mediaId   = intent.getExtras().getString("mediaId");

        displayTitle = FilenameUtils.getBaseName(fileName);
        extension    = FilenameUtils.getExtension(fileName);

        try {
            // Turns the id into a video content Uri, e.g. "ALL_SONGS|42" becomes
            // EXTERNAL_CONTENT_URI with /42 appended; any failure, such as a null or non-numeric
            // id, leaves the placeholder Uri "none".
            fileUri = ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId.replace("ALL_SONGS|","")));
        } catch (Exception ex) {
            fileUri = Uri.parse("none");
        }

        // Play Time
        playTimeView = findViewById(R.id.playtime);
        playTimeView.setTypeface(App.fontNexa, Typeface.BOLD);
        // accentColor1 must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise it
        // throws IllegalArgumentException.
        playTimeView.setTextColor(Color.parseColor(App.accentColor1));

        // Title
        titleView = findViewById(R.id.title);
        titleView.setTypeface(App.fontNexa);

        // UI refs Menu
        loadMedia(fileName);
        playLayout          = findViewById(R.id.play);
        playBtn             = findViewById(R.id.playbtn);
        playText1           = findViewById(R.id.play_text1);
        playText2           = findViewById(R.id.play_text2);
        shareLayout         = findViewById(R.id.share);
        shareText1          = findViewById(R.id.share_text1);
        shareText2          = findViewById(R.id.share_text2);
        changeNameLayout    = findViewById(R.id.changename);
        changeNameText1     = findViewById(R.id.changename_text1);
        changeNameText2     = findViewById(R.id.changename_text2);
        deleteLayout        = findViewById(R.id.delete);
        deleteText1         = findViewById(R.id.delete_text1);
        deleteText2         = findViewById(R.id.delete_text2);
        playText1.setTypeface(App.fontNexa,Typeface.BOLD);
        playText2.setTypeface(App.fontNexa,Typeface.BOLD);
        shareText1.setTypeface(App.fontNexa,Typeface.BOLD);
        shareText2.setTypeface(App.fontNexa,Typeface.BOLD);
        changeNameText1.setTypeface(App.fontNexa,Typeface.BOLD);
        changeNameText2.setTypeface(App.fontNexa,Typeface.BOLD);
        deleteText1.setTypeface(App.fontNexa,Typeface.BOLD);
        deleteText2.setTypeface(App.fontNexa,Typeface.BOLD);

        // UI refs Mp3 Convert
        mp3Layout    = findViewById(R.id.mp3);
        // These go into the static fields, so the static MP3 methods act on this newest screen.
        mp3Spinner   = findViewById(R.id.mp3btn);
        mp3CheckIcon = findViewById(R.id.closebtn);
        mp3Title     = findViewById(R.id.mp3_text1);
        mp3Subtitle  = findViewById(R.id.mp3_text2);
        mp3Wrap      = findViewById(R.id.mp3wrap);
        mp3TransWrap = findViewById(R.id.mp3transwrap);

        // Set Click
        playLayout.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        changeNameLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        mp3Wrap.setOnClickListener(this);
        mp3Spinner.setOnClickListener(this);
        mp3CheckIcon.setOnClickListener(this);
        closeView.setOnClickListener(this);
        guideView.setOnClickListener(this);

        // Draws the MP3 button from this file's stored state before the user sees the screen.
        refreshMp3Button();
    }
    /**
     * Resets App.currentFileIndex to -1 when the screen is destroyed.
     */
    @Override protected void onDestroy(){ super.onDestroy(); App.currentFileIndex = -1; }
    @Override protected void onPause()   { super.onPause(); }
    /**
     * Takes the name App.currentFileName holds (a rename screen's result) as the current file, so it
     * is what gets shown and acted on. Because onResume follows onCreate, this also runs on first display.
     */
    @Override protected void onResume()  { super.onResume(); loadMedia(fileName = App.currentFileName); }
    @Override protected void onStop()    { super.onStop(); }
    @Override public    void onBackPressed(){ finish(); }
    // ── End Life

    // ── Media edit
    public void loadMedia(String name) {
        // The title comes from the name passed in, not from fileName; e.g. "clip.mp4" shows "clip"
        // with a bold white first letter.
        displayTitle = FilenameUtils.getBaseName(name);
        try {
            SpannableString str = new SpannableString(displayTitle);
            // An empty title makes the 0..1 span throw, and the catch then shows the plain text.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(str);
        }
        catch (Exception ex) {
            titleView.setText(displayTitle);
        }
        // Called from onCreate and onResume on the main thread, runOnUiThread runs the block at
        // once; from any other thread it posts the block, so the views are only touched on the UI
        // thread.
        runOnUiThread(new Runnable() { public void run() {
            ShapedImageView thumb = findViewById(R.id.thumb);
            // Glide loads a frame from the Downloads path and caches it on disk; a missing or
            // unreadable file shows the empty album-art drawable instead.
            Glide.with(fileViewVideo.this)
                    .load(downloadDir+"/"+name)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.empty_albumart)
                    .into(thumb);
            // Get Duration
            try {
                // MediaPlayer.create returns null when the file cannot be opened; the resulting
                // exception is swallowed and the previous duration text stays.
                MediaPlayer mediaPlayer = MediaPlayer.create(fileViewVideo.this, Uri.parse(downloadDir+"/"+name));
                int millis   = mediaPlayer.getDuration();
                // Integer division drops partial seconds: 125999 ms gives 125 seconds before
                // formatting.
                int seconds  = millis / 1000;
                durationText = MediaUtils.formatDuration(seconds);
                mediaPlayer.release();
                playTimeView.setText(durationText);
            }
            catch (Exception ignored) {}
        }});
    }

    // Rename action: updates the media title, asking for write access if it is denied
    public void updateMediaTitle(Context context, int type) {
        PendingIntent pendingIntent = null;
        Intent intent;

        // mediaId must parse as a number once the prefix is removed; only SecurityException is
        // caught below, so a NumberFormatException reaches the caller.
        Uri videoUri = ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(mediaId.replace("ALL_SONGS|","")));
        try {
            ContentValues newName = new ContentValues();
            // The value written is the file's own base name, e.g. "clip" for clip.mp4, so a
            // successful update leaves the title as it was; what matters here is whether the call
            // throws SecurityException.
            newName.put(android.provider.MediaStore.Video.Media.TITLE, FilenameUtils.getBaseName(fileName));
            context.getContentResolver().update(videoUri, newName, null);
            // Only type 112, from the rename click, goes on to the editor; any other type just
            // performs the update.
            if(type==112) {
                intent = new Intent(this, editVideoName.class);
                Log.i("abc","mediaid =>"+mediaId);
                intent.putExtra("filename", fileName);
                intent.putExtra("mediaId", mediaId);
                startActivity(intent);
            }
        } catch (SecurityException securityException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ArrayList<Uri> uriList = new ArrayList<Uri>();
                uriList.add(videoUri);
                // On Android 11 and later, createWriteRequest asks the user to grant write access
                // to the listed Uri.
                pendingIntent = MediaStore.createWriteRequest(getApplicationContext().getContentResolver(), uriList);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && securityException instanceof RecoverableSecurityException) {
                // On Android 10, the exception's own recovery action supplies the consent intent;
                // any other SecurityException leaves pendingIntent null, so nothing is shown.
                pendingIntent = SecurityActionHelper.getUserAction((RecoverableSecurityException) securityException).getActionIntent();
            }

            if (pendingIntent != null) {
                IntentSender sender = pendingIntent.getIntentSender();
                new IntentSenderRequest.Builder(sender).build();
                try {
                    // The type is reused as the request code, so consent given for a rename comes
                    // back as 112 and onActivityResult opens the editor.
                    startIntentSenderForResult(sender, type,
                            null, 0, 0, 0,
                            null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    // End Rename action

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData){
        super.onActivityResult(requestCode, resultCode, intentData);
        Intent intent;
        // Only approved requests act: 111 (delete consent) closes the screen and 112 (write
        // consent) opens the rename editor with the same name and id; cancelled results and other
        // codes are ignored.
        if(resultCode==RESULT_OK) {
            if(requestCode==111) {
                finish();
            }
            else if(requestCode==112) {
                intent = new Intent(fileViewVideo.this, editVideoName.class);
                intent.putExtra("filename", fileName);
                intent.putExtra("mediaId", mediaId);
                startActivity(intent);
            }
        }
    }

    // ── ← MP3 Convert
    public static void onTranscodeUpdate(JSONObject jsonObject) {
        // Applies an update only for the file on screen: the first stored entry with this file's
        // name must be in state "transcoding" and the update must carry the same name; if that
        // entry is "complete" instead, the method just redraws.
        JSONObject json;
        String     _fn, gubun, progress, time;
        try {
            // Entries are keyed by the name part of fileName, without any directory.
            _fn = FilenameUtils.getName(fileName);
            for (int i=0; i < App.mp3ConvertList.length(); i++) {
                json = App.mp3ConvertList.getJSONObject(i);
                if(json.getString("filename").equals(_fn)) {
                    if(json.getString("gubun").equals("transcoding") && jsonObject.getString("filename").equals(_fn)) {
                        _fn = jsonObject.getString("filename");
                        gubun = jsonObject.getString("gubun");
                        progress = jsonObject.getString("progress");
                        time = jsonObject.getString("time");
                        if(gubun.equals("transready")) {
                            mp3Title.setHtml("MP3 변환 대기중");
                            mp3Subtitle.setVisibility(View.GONE);
                            mp3Spinner.setVisibility(View.VISIBLE);
                            mp3CheckIcon.setVisibility(View.GONE);
                            setMp3Colors("trans");
                        } else if(gubun.equals("transcoding")) {
                            mp3Subtitle.setVisibility(View.VISIBLE);
                            mp3Spinner.setVisibility(View.GONE);
                            mp3CheckIcon.setVisibility(View.GONE);
                            // For example, progress "37" and time "01:20" show 37% in light blue
                            // in the title, with the remaining time in the subtitle.
                            mp3Title.setHtml("<font color='#83d6ee'>MP3 변환중 " + progress + "%</font>");
                            mp3Subtitle.setText("남은시간 " + time);
                            setMp3Colors("trans");
                        } else if(!gubun.equals("complete")) {
                            mp3Title.setText("동영상 MP3 변환하기");
                            mp3Subtitle.setText("Convert MP3");
                            mp3Spinner.setVisibility(View.GONE);
                            mp3CheckIcon.setVisibility(View.GONE);
                            mp3Subtitle.setVisibility(View.VISIBLE);
                            setMp3Colors("complete");
                        } else {
                            // A complete update hands off to refreshMp3Button, which reads the
                            // stored list entry rather than this update.
                            fileViewVideo.refreshMp3Button();
                        }
                    } else if(json.getString("gubun").equals("complete")) {
                        fileViewVideo.refreshMp3Button();
                    }
                    // Stops at the first entry for this file, so later entries with the same name
                    // are never read.
                    break;
                }
            }
        } catch (Exception e) {
            // Any JSON error or failure on an unset view is printed, and the views stay as they
            // were.
            e.printStackTrace();
        }
    }

    public static void refreshMp3Button() {
        // Draws the MP3 control from the first stored entry for the current file: transready shows
        // the spinner, complete shows the spinner and check icon, and both use the conversion
        // colors; finish restores the idle button, while any other state, or no entry at all,
        // leaves the views untouched.
        JSONObject json;
        String     _fn, gubun;
        try {
            _fn = FilenameUtils.getName(fileName);
            for (int i=0; i < App.mp3ConvertList.length(); i++) {
                json = App.mp3ConvertList.getJSONObject(i);
                if(json.getString("filename").equals(_fn)) {
                    gubun = json.getString("gubun");
                    if(gubun.equals("transready")) {
                        mp3Title.setHtml("MP3 변환 대기중");
                        mp3Subtitle.setVisibility(View.GONE);
                        mp3Spinner.setVisibility(View.VISIBLE);
                        mp3CheckIcon.setVisibility(View.GONE);
                    } else if(gubun.equals("complete")) {
                        mp3Title.setText("동영상 MP3 변환 완료");
                        mp3Subtitle.setVisibility(View.GONE);
                        mp3Spinner.setVisibility(View.VISIBLE);
                        mp3CheckIcon.setVisibility(View.VISIBLE);
                    } else if(gubun.equals("finish")) {
                        mp3Title.setText("동영상 MP3 변환하기");
                        mp3Subtitle.setText("Convert MP3");
                        mp3Subtitle.setVisibility(View.VISIBLE);
                        mp3Spinner.setVisibility(View.GONE);
                        mp3CheckIcon.setVisibility(View.GONE);
                        setMp3Colors("complete");
                        break;
                    } else {
                        // Unknown states leave before the colors change.
                        break;
                    }
                    // Reached only for transready and complete.
                    setMp3Colors("trans");
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void startMp3Convert() {
        if(!mp3Busy) {
            JSONObject jsontran = new JSONObject();
            try {
                // The download id joins the raw media id and the file name, e.g. "ALL_SONGS|42"
                // and "clip.mp4" give "ALL_SONGS|42_clip.mp4"; gubun "mp3_file", an empty url and
                // del "N" complete the request string passed to App.startTranscoding.
                jsontran.put("downId", mediaId + "_" + fileName);
                jsontran.put("filename", fileName);
                jsontran.put("url", "");
                jsontran.put("gubun", "mp3_file");
                jsontran.put("del", "N");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Once the request is passed on, the entry is saved as transready with progress 0
                // and redrawn, so the button shows the waiting state until onTranscodeUpdate
                // receives updates.
                App.startTranscoding(String.valueOf(jsontran));
                JSONObject jsoncancel = new JSONObject();
                jsoncancel.put("filename", fileName);
                jsoncancel.put("gubun", "transready");
                jsoncancel.put("progress", 0);
                jsoncancel.put("time", "");
                App.saveMp3Entry(jsoncancel);
                fileViewVideo.refreshMp3Button();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "complete" selects the audio-style background with black text; any other value, such as
     * "trans", selects the video-style background with white text.
     */
    public static void setMp3Colors(String gubun) {
        if(gubun.equals("complete")) {
            mp3TransWrap.setBackgroundResource(R.drawable.tubeview_round_audio);
            mp3Title.setTextColor(Color.parseColor("#000000"));
            mp3Subtitle.setTextColor(Color.parseColor("#000000"));
        } else {
            mp3TransWrap.setBackgroundResource(R.drawable.tubeview_round_video);
            mp3Title.setTextColor(Color.parseColor("#ffffff"));
            mp3Subtitle.setTextColor(Color.parseColor("#ffffff"));
        }
    }
    // ── → MP3 Convert

}
