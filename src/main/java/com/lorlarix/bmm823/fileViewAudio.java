/*
 * Shows one audio file from the public Downloads folder and offers actions on it: play, share,
 * rename, change cover art, set as ringtone and delete. onCreate reads the file name and media id
 * from the launching intent and closes at once if the file is missing. Otherwise it fills in
 * title, artwork and duration through loadTrackDetails, which onResume runs again. Every action
 * view reports to onClick. On newer Android, edits and deletes look up the file's MediaStore row
 * through findMediaId and resolveContentUri and launch a system consent request with code 111, 112
 * or 113, which onActivityResult completes. The ringtone flow uses awaitingSettingsResult, shared
 * by onClick and onResume, to carry on after the system write-settings screen.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;
import androidx.core.content.FileProvider;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.bumptech.glide.Glide;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import io.reactivex.disposables.CompositeDisposable;

import app.ui.SecurityActionHelper;

/**
 * onCreate registers the activity as click listener for each action view, so any view sent to
 * onClick must have a case in its switch or it reaches the throwing default.
 */
public class fileViewAudio extends Activity implements View.OnClickListener {
    /**
     * Set by resolveContentUri to the MediaStore audio row for fileName; the write and delete
     * consent requests are built from that row.
     */
    public Uri contentUri;
    /**
     * Display name with extension, joined onto downloadPath for every file access. onCreate sets
     * it from the intent, findMediaId rewrites it with the matching row's name, and
     * loadTrackDetails replaces it with App.currentFileName when that is non-empty.
     */
    private String fileName;
    /**
     * Kept as the String extra from the launching intent and forwarded unchanged to the name
     * editor; the numeric id found in MediaStore is a separate local inside resolveContentUri.
     */
    private String mediaId;
    ImageView backgroundImage, youtubeButton, playButton;
    ProgressBar playProgressBar;
    TextView titleText, playTimeText, ringtoneText1, ringtoneText2, shareText1, shareText2, alarmText1, alarmText2, changeNameText1, changeNameText2, changeImgText1, changeImgText2, deleteText1, deleteText2;
    LinearLayout ringtoneButton, shareButton, changeNameButton, changeImgButton, deleteButton, confirmButton, cancelButton, playBtnLayout, deleteOkButton, deleteCancelButton;
    RelativeLayout popupLayout, contentLayout;
    FrameLayout deleteWrap;
    /**
     * fileExtension is derived once in onCreate from the original name and is not recomputed when
     * fileName changes later, so the mp3 checks keep using that first extension.
     */
    private String
            songTitle = "",
            youtubeQuery = "",
            playTime = "",
            fileExtension = "";
    /**
     * Absolute path of the shared Downloads directory; each file operation builds its path as
     * downloadPath + "/" + fileName.
     */
    private String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    String searchText = "";
    /**
     * Holds the key "id" once findMediaId matches a row. It lives as long as the activity, so a
     * later lookup that finds nothing still reads the id stored by an earlier match.
     */
    JSONObject mediaInfo = new JSONObject();
    String statusText = "";
    /**
     * Set just before the system write-settings screen opens, so that onResume can tell a return
     * from that screen apart from any other resume.
     */
    boolean awaitingSettingsResult = false;
    private final CompositeDisposable subscriptionGroup = new CompositeDisposable();

    /**
     * Scans MediaStore audio rows flagged as music for the row whose display name equals filename
     * and sits under a Download relative path, stores its _ID in mediaInfo and returns it. The
     * cursor is only queried on Android Q and later, where RELATIVE_PATH exists.
     */
    public long findMediaId(String filename) throws JSONException {
        Cursor cursor = null;
        String modifiedUnix = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.RELATIVE_PATH,
            };
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            cursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        }
        // Rows are walked in the resolver's default order and the loop stops at the first match,
        // so with duplicate names the first row returned wins.
        while (cursor.moveToNext()) {
            try {
                // Keeps only rows whose RELATIVE_PATH contains "Download", for example
                // "Download/"; files in any other folder are skipped even when the name matches.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        || !cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH)).contains("Download")) {
                    continue;
                }
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                int rowId = (int) id;
                Uri genreUri = MediaStore.Audio.Genres.getContentUriForAudioId("external", rowId);
                String foundFileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                // The comparison is exact and case-sensitive, so "Song.mp3" does not match
                // "song.mp3".
                if (foundFileName.equals(filename)) {
                    fileName = foundFileName;
                    FilenameUtils.removeExtension(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                    mediaInfo.put("id", id);
                    break;
                }
            } catch (Exception e) {
                // A failure on one row, such as a null RELATIVE_PATH causing a
                // NullPointerException, is logged and the scan moves on to the next row.
                e.printStackTrace();
            }
        }
        cursor.close();
        // The id goes in as a long and is read back as a string and parsed. If no row has matched
        // during this activity's life, getString throws JSONException to the caller.
        return Long.valueOf(mediaInfo.getString("id"));
    }


    /**
     * Fills the title, thumbnail and duration views. Called from onCreate and onResume on the main
     * thread, so runOnUiThread runs the body at once; titleText and playTimeText must already be
     * found before the first call.
     */
    public void loadTrackDetails() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // use the file name stored in App when one is set
                if (!App.currentFileName.equals("")) {
                    fileName = App.currentFileName;
                }

                songTitle = FilenameUtils.getBaseName(fileName);
                try {
                    SpannableString str = new SpannableString(songTitle);
                    // Bolds and whitens only the first character; for "song.mp3" the title is
                    // "song" with "s" styled. An empty title makes setSpan throw, and the catch
                    // shows the plain text instead.
                    str.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleText.setText(str);
                } catch (Exception ex) {
                    titleText.setText(songTitle);
                }
                ShapedImageView thumbView = findViewById(R.id.thumb);
                Bitmap artwork;
                // Only mp3 files are read for an ID3v2 tag. Other types get the placeholder art,
                // and their length comes from MediaPlayer.
                if (fileExtension.equals("mp3")) {
                    try {

                        Mp3File mp3file = new Mp3File(downloadPath + "/" + fileName);
                        // Without an ID3v2 tag neither the thumbnail nor playTime is set here, so
                        // playTime keeps its previous value (initially "").
                        if (mp3file.hasId3v2Tag()) {
                            ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                            byte[] imageData = id3v2Tag.getAlbumImage();
                            playTime = MediaUtils.formatDuration(mp3file.getLengthInSeconds());
                            artwork = MediaUtils.decodeBitmap(imageData);
                            Glide.with(fileViewAudio.this).load(artwork).into(thumbView);
                        }
                    } catch (Exception e) {
                        Glide.with(fileViewAudio.this).load(R.drawable.empty_albumart).into(thumbView);
                        e.printStackTrace();
                    }
                } else {
                    Glide.with(fileViewAudio.this).load(R.drawable.empty_albumart).into(thumbView);
                    try {
                        // MediaPlayer.create returns null when the file can't be prepared, and the
                        // resulting exception is caught, giving "00:00". A 185000 ms track passes
                        // 185 seconds to formatDuration.
                        MediaPlayer mp = MediaPlayer.create(fileViewAudio.this, Uri.parse(downloadPath + "/" + fileName));
                        int duration = mp.getDuration();
                        playTime = MediaUtils.formatDuration((duration / 1000));
                        mp.release();
                    } catch (Exception e) {
                        playTime = "00:00";
                    }
                }

                playTimeText.setText(playTime);
            }
        });
    }

    public Uri resolveContentUri() throws JSONException {
        long mediaId = findMediaId(fileName);
        try {
            contentUri = ContentUris.withAppendedId
                    (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
        } catch (Exception e) {
            contentUri = Uri.parse("none");
        }
        return contentUri;
    }

    /**
     * Touches the file's MediaStore row by rewriting its TITLE with the base name, which tests
     * whether the app may write it. If it may, the editor for requestCode opens at once. If a
     * SecurityException is raised, Android R and later instead ask the user through a system write
     * request.
     */
    public void startEditWithWriteRequest(Context context, int requestCode) {
        Uri uri = null;
        PendingIntent editPendingIntent = null;
        try {
            uri = resolveContentUri();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, FilenameUtils.getBaseName(fileName));
            // A file the media index doesn't hold has no row to check; its editor opens as below R.
            if (uri != null) context.getContentResolver().update(uri, values, null);
            // 112 opens the cover-art editor and 113 the name editor; onActivityResult uses the
            // same codes to open the same screens after consent.
            if (requestCode == 112) {
                Intent intent = new Intent(this, editSongImg.class);
                intent.putExtra("filename", fileName);
                startActivity(intent);
            } else if (requestCode == 113) {
                Intent intent = new Intent(this, editSongName.class);
                intent.putExtra("filename", fileName);
                intent.putExtra("mediaId", mediaId);
                startActivity(intent);
            }

        } catch (SecurityException securityException) {
            // createWriteRequest exists only from Android R, so on older versions
            // editPendingIntent stays null and nothing is shown after the exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<Uri> editUris = new ArrayList<Uri>();
                editUris.add(uri);
                editPendingIntent = MediaStore.createWriteRequest(getApplicationContext().getContentResolver(), editUris);
            }

            if (editPendingIntent != null) {
                IntentSender sender = editPendingIntent.getIntentSender();
                new IntentSenderRequest.Builder(sender).build();
                try {
                    // The original requestCode is reused so that onActivityResult, given
                    // RESULT_OK, can open the matching editor.
                    startIntentSenderForResult(sender, requestCode, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Continues the flows that waited for user consent; a cancelled or refused request is ignored
     * and the screen stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 111 comes from the delete consent request; once it is granted the file is gone, so
            // the screen closes.
            if (requestCode == 111) {
                // The file is deleted
                finish();
            } else if (requestCode == 112) {
                Intent intent = new Intent(this, editSongImg.class);
                intent.putExtra("filename", fileName);
                startActivity(intent);
            } else if (requestCode == 113) {
                Intent intent = new Intent(this, editSongName.class);
                intent.putExtra("filename", fileName);
                intent.putExtra("mediaId", mediaId);
                startActivity(intent);

            }

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Dispatches every registered view by id; each case either changes visibility in this layout
     * or starts another activity or an external app.
     */
    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.youtube:
                // youtubeQuery is appended as the watch parameter of the video URL.
                App.openInChrome(view, "https://www.youtube.com/watch?v=".concat(youtubeQuery));
                break;
            case R.id.cancel:
                contentLayout.setVisibility(View.VISIBLE);
                popupLayout.setVisibility(View.GONE);
                break;
            case R.id.confirm:
                // The flag must be set before the settings screen starts, because onResume reads
                // it when the user comes back.
                awaitingSettingsResult = true;
                i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                i.setData(Uri.parse("package:" + getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(i);
                break;
            case R.id.guide:
                try {
                    // The link comes from the "guide" key of App.appConfig; if the key is missing
                    // the JSONException is logged and nothing opens.
                    App.openInChrome(view, App.appConfig.getString("guide"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.changeimg:
                // Cover art editing is offered only for mp3 files; any other type just gets a
                // toast.
                if (!fileExtension.equals("mp3")) {
                    Toast.makeText(getApplicationContext(), "지원하지 않는 형식의 파일입니다.", Toast.LENGTH_LONG).show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startEditWithWriteRequest(this, 112);
                } else {
                    i = new Intent(view.getContext(), editSongImg.class);
                    i.putExtra("filename", fileName);
                    view.getContext().startActivity(i);
                }
                break;
            case R.id.changename:
                // Renaming is offered for every type. On Android R and later it first goes through
                // the MediaStore write check in startEditWithWriteRequest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startEditWithWriteRequest(this, 113);
                } else {
                    i = new Intent(view.getContext(), editSongName.class);
                    i.putExtra("filename", fileName);
                    i.putExtra("mediaId", mediaId);
                    view.getContext().startActivity(i);
                }
                break;
            case R.id.share:
                File fileToShare = new File(downloadPath, fileName);
                // Shares through the app's FileProvider, whose authority is the package name plus
                // ".provider", so the receiving app gets a content URI instead of a file path.
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", fileToShare);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "파일 공유"));
                break;
            case R.id.delete:
                // Shows the confirmation overlay; the file is deleted only when delete_ok is
                // tapped.
                deleteWrap.setVisibility(View.VISIBLE);
                break;
            case R.id.delete_cancel:
                deleteWrap.setVisibility(View.GONE);
                break;
            case R.id.play:
            case R.id.playbtn:
                try {
                    File file = new File(downloadPath + "/" + fileName);
                    uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                    Intent openFileIntent = new Intent();
                    openFileIntent.setAction(Intent.ACTION_VIEW);
                    openFileIntent.setDataAndType(uri, "audio/*");
                    openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(openFileIntent);
                } catch (Exception e) {
                    Log.e("abc", "-------------------------------------------------------FAILED TO PLAY SONG " + e);
                }
                break;
            case R.id.delete_ok:
                int rowsDeleted;
                File deleteFile = new File(downloadPath + "/" + fileName);
                // On Q and older the file is removed directly. If File.delete returns false
                // nothing more happens and the screen stays open.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    if (deleteFile.delete()) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            // The matching MediaStore row is removed by its absolute path in the
                            // DATA column, so the media index no longer lists the deleted file.
                            String selection = MediaStore.Audio.Media.DATA + " = ?";
                            String[] selectionArgs = new String[]{downloadPath + "/" + fileName};
                            ContentResolver contentResolver = getApplicationContext().getContentResolver();
                            rowsDeleted = contentResolver.delete(contentUri, selection, selectionArgs);
                        }
                        finish();
                    }
                } else {
                    SecurityException securityException = null;
                    try {
                        // On newer versions the delete goes through the content resolver first.
                        // A SecurityException, or a file still there (the app's own provider
                        // only reports 0 rows for a file it may not remove), leads to asking the
                        // user.
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", deleteFile);
                        getApplicationContext().getContentResolver().delete(contentUri, null, null);
                        try {
                            deleteFile.delete();
                        } catch (Exception ignore) {
                        }
                        // Once the file is confirmed gone the screen closes, and break leaves the
                        // switch so no consent request is built.
                        if (!deleteFile.exists()) {
                            finish();
                            break;
                        }
                    } catch (SecurityException e) {
                        securityException = e;
                    }
                    // ask the user to allow the deletion
                    PendingIntent deletePendingIntent = null;
                    // Reached whenever the direct delete left the file in place, on Android R and
                    // later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        List<Uri> deleteUris = new ArrayList<Uri>();
                        // The MediaStore URI from resolveContentUri, not the local FileProvider
                        // URI above. A file the media index doesn't hold can't be asked for.
                        try {
                            deleteUris.add(resolveContentUri());
                            deletePendingIntent = MediaStore.createDeleteRequest(getApplicationContext().getContentResolver(), deleteUris);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && securityException instanceof RecoverableSecurityException) {
                        RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) securityException;
                        deletePendingIntent =
                                SecurityActionHelper.getUserAction(recoverableSecurityException).getActionIntent();
                    }
                    // The request stays null when resolveContentUri failed, for example when no
                    // MediaStore row matched, and then no prompt appears.
                    if (deletePendingIntent != null) {
                        IntentSender sender = deletePendingIntent.getIntentSender();
                        new IntentSenderRequest.Builder(sender).build();
                        try {
                            // Result code 111 makes onActivityResult close the screen once the
                            // user allows the deletion.
                            startIntentSenderForResult(sender, 111, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sendException) {
                            sendException.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.close:
                finish();
                break;
            case R.id.ringtone:
                // Without permission to write system settings, the content is hidden and the
                // explanation popup is shown. Its confirm button leads to the settings screen, and
                // its cancel button restores the content.
                if (!Settings.System.canWrite(this)) {
                    contentLayout.setVisibility(View.GONE);
                    popupLayout.setVisibility(View.VISIBLE);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                    popupLayout.setVisibility(View.GONE);
                    i = new Intent(view.getContext(), editRingtoneActivity.class);
                    i.putExtra("filename", fileName);
                    view.getContext().startActivity(i);
                }
                break;
            default:
                // Any view id without a case, for example a view wired to this listener by
                // mistake, crashes with this exception.
                throw new IllegalStateException("Unexpected value: " + view.getId());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the platform refuses the fixed portrait orientation with IllegalStateException,
            // the activity continues in its current orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ignore) {
        }
        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_fileview_audio);
        backgroundImage = findViewById(R.id.bg);
        MediaUtils.setBackground(this, App.theme, backgroundImage);
        playProgressBar = findViewById(R.id.play_progress_bar);
        // Multiplies the spinner's colours by a mostly opaque white.
        playProgressBar.getIndeterminateDrawable().setColorFilter(0xccffffff, PorterDuff.Mode.MULTIPLY);

        deleteWrap = findViewById(R.id.deleteWrap);
        deleteOkButton = findViewById(R.id.delete_ok);
        deleteCancelButton = findViewById(R.id.delete_cancel);

        deleteOkButton.setOnClickListener(this);
        deleteCancelButton.setOnClickListener(this);
        // Returning true consumes every touch on the delete overlay, so views beneath it can't be
        // tapped while it is visible.
        deleteWrap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        HtmlTextView downFileButton = findViewById(R.id.downfile);
        downFileButton.setTypeface(App.fontNexa);
        // Renders the first letter of each label in bold white through HTML font tags.
        downFileButton.setHtml("<font color='#ffffff'><b>D</b></font>OWN <font color='#ffffff'><b>F</b></font>ILE", new HtmlResImageGetter(downFileButton));
        HtmlTextView guideButton = findViewById(R.id.guide);
        guideButton.setTypeface(App.fontNexa);
        guideButton.setHtml("<font color='#ffffff'><b>G</b></font>UIDE", new HtmlResImageGetter(guideButton));
        // close button
        HtmlTextView closeButton = findViewById(R.id.close);
        closeButton.setTypeface(App.fontNexa);
        closeButton.setHtml("<font color='" + App.accentColor1 + "'><b>C</b>LOSE</font>", new HtmlResImageGetter(closeButton));
        // get song title
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The intent must carry a "filename" extra; "mediaId" may be absent, which leaves mediaId
        // null.
        fileName = b.getString("filename");
        songTitle = FilenameUtils.getBaseName(fileName);
        fileExtension = FilenameUtils.getExtension(fileName);
        mediaId = b.getString("mediaId");
        File file = new File(downloadPath + "/" + fileName);
        // A missing file ends the activity here, before the remaining views are looked up or any
        // listeners are set.
        if (!file.exists()) {
            Toast.makeText(this, "파일이 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // set items for ringtone popup
        popupLayout = findViewById(R.id.popup);
        contentLayout = findViewById(R.id.content);
        confirmButton = findViewById(R.id.confirm);
        cancelButton = findViewById(R.id.cancel);
        playButton = findViewById(R.id.play);
        youtubeButton = findViewById(R.id.youtube);
        titleText = findViewById(R.id.title);
        titleText.setTypeface(App.fontNexa);
        playTimeText = findViewById(R.id.playtime);
        playTimeText.setTypeface(App.fontNexa, Typeface.BOLD);
        playTimeText.setTextColor(Color.parseColor(App.accentColor1));
        // Must run after titleText and playTimeText are assigned, because the body runs
        // immediately on the main thread.
        loadTrackDetails();
        ringtoneButton = findViewById(R.id.ringtone);
        ringtoneText1 = findViewById(R.id.ringtone_text1);
        ringtoneText2 = findViewById(R.id.ringtone_text2);
        playBtnLayout = findViewById(R.id.playbtn);
        alarmText1 = findViewById(R.id.alarm_text1);
        alarmText2 = findViewById(R.id.alarm_text2);
        shareButton = findViewById(R.id.share);
        shareText1 = findViewById(R.id.share_text1);
        shareText2 = findViewById(R.id.share_text2);
        changeNameButton = findViewById(R.id.changename);
        changeNameText1 = findViewById(R.id.changename_text1);
        changeNameText2 = findViewById(R.id.changename_text2);
        changeImgButton = findViewById(R.id.changeimg);
        changeImgText1 = findViewById(R.id.changeimg_text1);
        changeImgText2 = findViewById(R.id.changeimg_text2);
        deleteButton = findViewById(R.id.delete);
        deleteText1 = findViewById(R.id.delete_text1);
        deleteText2 = findViewById(R.id.delete_text2);

        ringtoneText1.setTypeface(App.fontNexa, Typeface.BOLD);
        ringtoneText2.setTypeface(App.fontNexa, Typeface.BOLD);
        alarmText1.setTypeface(App.fontNexa, Typeface.BOLD);
        alarmText2.setTypeface(App.fontNexa, Typeface.BOLD);
        shareText1.setTypeface(App.fontNexa, Typeface.BOLD);
        shareText2.setTypeface(App.fontNexa, Typeface.BOLD);
        changeNameText1.setTypeface(App.fontNexa, Typeface.BOLD);
        changeNameText2.setTypeface(App.fontNexa, Typeface.BOLD);
        changeImgText1.setTypeface(App.fontNexa, Typeface.BOLD);
        changeImgText2.setTypeface(App.fontNexa, Typeface.BOLD);
        deleteText1.setTypeface(App.fontNexa, Typeface.BOLD);
        deleteText2.setTypeface(App.fontNexa, Typeface.BOLD);

        // event listeners

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ringtoneButton.setOnClickListener(this);
        playBtnLayout.setOnClickListener(this);
        playButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        changeNameButton.setOnClickListener(this);
        changeImgButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        guideButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaUtils.stopPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only on the first resume after the confirm button sent the user to settings. It
        // either shows the popup again or, when permission is now granted, goes straight to the
        // ringtone editor.
        if (awaitingSettingsResult) {
            awaitingSettingsResult = false;
            if (!Settings.System.canWrite(this)) {
                contentLayout.setVisibility(View.GONE);
                popupLayout.setVisibility(View.VISIBLE);
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                popupLayout.setVisibility(View.GONE);
                Intent i = new Intent(this, editRingtoneActivity.class);
                i.putExtra("filename", fileName);
                startActivity(i);
            }
        }

        // Runs on every resume, so a name placed in App.currentFileName by another screen is shown
        // when the user returns.
        loadTrackDetails();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
