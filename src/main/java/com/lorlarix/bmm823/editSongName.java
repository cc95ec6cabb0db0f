/*
 * Lets the user rename an audio file in the public Downloads directory and, for mp3 files, edit
 * its ID3v2 title, artist and album. onCreate reads the "filename" extra, fills the title box with
 * its base name, hides the tag fields for other extensions and loads the current tags with
 * loadTags. Confirm sanitizes the title and calls renameFile, which renames the file or writes a
 * retagged copy. On success renameFile updates the media index and App.currentFileName, and it
 * closes the screen in every case. originalArtist and originalAlbum, set by loadTags, let
 * renameFile skip writing when nothing changed.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlarix.bmm823.Util.ClearEditText;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import io.reactivex.disposables.CompositeDisposable;

public class editSongName extends Activity implements View.OnClickListener {

    private HtmlTextView backButton;
    HtmlTextView artistText;
    HtmlTextView albumText;
    private ClearEditText titleEdit;
    private ClearEditText artistEdit;
    private ClearEditText albumEdit;

    ImageView bgImage;
    LinearLayout confirmButton, cancelButton, roundWrap, artistLine, albumLine;
    private TextView confirmText;
    private TextView cancelText;
    /**
     * File name with extension, relative to directory; it does not change while the screen is
     * open.
     */
    private String filename;
    private String mediaId;
    /**
     * Every path in this class is built as directory + "/" + a file name.
     */
    private String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    /**
     * Extension without the dot; the "mp3" comparisons are case-sensitive, so "SONG.MP3" goes down
     * the non-mp3 path.
     */
    private String extension;
    /**
     * Stays null when the file is not an mp3, has no ID3v2 tag, or failed to load; renameFile
     * reads null as an empty string.
     */
    private String originalArtist;
    private String originalAlbum;
    /**
     * Sanitized title without extension; renameFile treats a blank value as "keep the current
     * name".
     */
    public String newName = "";

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ignored) {
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_song_editname);

        bgImage = findViewById(R.id.bg);
        MediaUtils.setBackground(this, App.theme, bgImage);

        HtmlTextView titleText = findViewById(R.id.menutitle);
        titleText.setTypeface(App.fontNexa);
        titleText.setHtml("<font color='#ffffff'><b>\uB178</b></font>래 이름 변경", null);

        backButton = findViewById(R.id.back);
        backButton.setTypeface(App.fontNexa);
        backButton.setHtml("<font color='"+App.accentColor1+"'><b>B</b>ACK</font>", null);

        HtmlTextView titletext = findViewById(R.id.titletext);
        titletext.setHtml("<font color='#8e8fff'><b>\uC81C</b>목</font>", null);
        artistText = findViewById(R.id.artisttext);
        artistText.setHtml("<font color='#8e8fff'><b>\uC544</b>티스트</font>", null);
        albumText = findViewById(R.id.albumtext);
        albumText.setHtml("<font color='#8e8fff'><b>\uC568</b>범</font>", null);

        titleEdit = findViewById(R.id.title);
        artistEdit = findViewById(R.id.artist);
        albumEdit = findViewById(R.id.album);
        titleEdit.setTypeface(App.fontNexa);
        artistEdit.setTypeface(App.fontNexa);
        albumEdit.setTypeface(App.fontNexa);
        artistLine = findViewById(R.id.artistline);
        albumLine = findViewById(R.id.albumline);

        confirmText = findViewById(R.id.confirmText);
        try {
            SpannableString ss=  new SpannableString("저장");
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1.replace("#", "#e6"))), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            confirmText.setText(ss);
        } catch(Exception e){ e.printStackTrace(); }
        cancelText = findViewById(R.id.cancelText);
        try {
            SpannableString ss=  new SpannableString("취소");
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#8cffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#73ffffff")), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cancelText.setText(ss);
        } catch(Exception e){ e.printStackTrace(); }

        Intent intent = getIntent();
        filename = intent.getExtras().getString("filename");
        mediaId = intent.getExtras().getString("mediaId");

        // Example: "song.mp3" puts "song" in the box.
        titleEdit.setText(FilenameUtils.getBaseName(filename));

        extension = FilenameUtils.getExtension(filename);
        roundWrap = findViewById(R.id.roundwrap);
        // Non-mp3 files only get a title field, so the artist and album rows are hidden and the
        // wrapper shrinks to 150 dp. The cast requires roundWrap's parent to be a LinearLayout.
        if (!extension.equals("mp3")) {
            artistLine.setVisibility(View.GONE);
            artistEdit.setVisibility(View.GONE);
            albumLine.setVisibility(View.GONE);
            albumEdit.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = roundWrap.getLayoutParams();
            LinearLayout.LayoutParams newParams = (LinearLayout.LayoutParams) params;
            newParams.height = MediaUtils.dpToPx(this, 150.0F);
            roundWrap.setLayoutParams(newParams);
        }

        loadTags(filename);

        confirmButton = findViewById(R.id.confirm);
        cancelButton = findViewById(R.id.cancel);
        // Posted so the field is in the window when focus and the soft keyboard are requested.
        titleEdit.post(new Runnable() {
            @Override
            public void run() {
                titleEdit.setFocusableInTouchMode(true);
                titleEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(titleEdit, 0);
            }
        });
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Example: title "My Song" for an mp3 gives renameFile("My Song.mp3"), after
     * MediaUtils.sanitizeFileName has processed the title.
     */
    private void applyNewName() {
        newName = MediaUtils.sanitizeFileName(String.valueOf(titleEdit.getText()));
        renameFile(newName+"."+extension);
    }

    /**
     * Called from onCreate on the main thread, so runOnUiThread runs the body immediately and the
     * tag is read synchronously. A read error is only logged, leaving the fields empty and the
     * originals null.
     */
    private void loadTags(String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (extension.equals("mp3")) {
                    try {
                        String artist = "";
                        String album = "";
                        Mp3File mp3file = new Mp3File(directory+"/"+name);
                        if (mp3file.hasId3v2Tag()) {
                            ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                            artist = id3v2Tag.getArtist();
                            album = id3v2Tag.getAlbum();
                            originalArtist = artist;
                            originalAlbum = album;
                            artistEdit.setText(artist);
                            albumEdit.setText(album);
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    } catch (UnsupportedTagException unsupportedTagException) {
                        unsupportedTagException.printStackTrace();
                    } catch (InvalidDataException e) {
                        e.printStackTrace();
                    }
                } else {
                    // onCreate already hid the divider lines; this also hides the labels.
                    artistText.setVisibility(View.GONE);
                    artistEdit.setVisibility(View.GONE);
                    albumText.setVisibility(View.GONE);
                    albumEdit.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Name is the target file name with extension. The method always ends by closing the screen,
     * whether or not anything was saved.
     */
    public void renameFile(String name) {
        File from = new File(directory + "/" + filename);
        File to = new File(directory + "/" + name);
        boolean result = true;
        boolean abort = false;
        // abort means the name is unchanged or the new name is blank. An mp3 can still be saved
        // then, under its old name, if its tags changed.
        if(filename.equals(name) || newName.trim().equals("")){
            // Example: "a.mp3" with title "a" gives "a.mp3", and a blank title gives ".mp3"; both
            // keep the old name.
            abort = true;
            name = filename;
        }
        else if (to.exists()) {
            // Another file already uses the target name, so MediaUtils.uniqueFileName supplies a
            // replacement in the same directory.
            name = MediaUtils.uniqueFileName(directory , name);
            to = new File(directory + "/" + name);
        }
        // For mp3, result starts false and only becomes true after the save and the swap succeed;
        // any exception leaves it false.
        if (extension.equals("mp3")) {
            result = false;
            try {
                ID3v2 id3v2Tag;
                // Tags are always read from the current file, even when the name changes.
                Mp3File mp3file = new Mp3File(directory+"/"+filename);
                if (mp3file.hasId3v2Tag()) {
                    id3v2Tag = mp3file.getId3v2Tag();
                } else {
                    // mp3 does not have an ID3v2 tag, let's create one..
                    id3v2Tag = new ID3v24Tag();
                    mp3file.setId3v2Tag(id3v2Tag);
                }
                // Nothing to save only when the name and both tags are unchanged; a missing tag
                // counts as empty
                result = !(abort && Objects.toString(originalArtist, "").equals(String.valueOf(artistEdit.getText())) && Objects.toString(originalAlbum, "").equals(String.valueOf(albumEdit.getText())));
                // Example: an unchanged name with an edited artist makes result true, so the file
                // is rewritten under its old name through a temp_ copy.
                if(result){
                    // The title tag receives the same sanitized text used for the file name.
                    id3v2Tag.setTitle(MediaUtils.sanitizeFileName(String.valueOf(titleEdit.getText())));
                    id3v2Tag.setArtist(String.valueOf(artistEdit.getText()));
                    id3v2Tag.setAlbum(String.valueOf(albumEdit.getText()));
                    // Writes a tagged copy first and deletes the original only after that. A
                    // failed save keeps the original file. If the delete fails, the temp_ copy is
                    // left in place and not renamed; then, or if the rename fails, nothing counts
                    // as saved.
                    mp3file.save(directory + "/temp_" + name);
                    File temp = new File(directory + "/temp_" + name);
                    boolean deleteSuccess = from.delete();
                    result = deleteSuccess && temp.renameTo(new File(directory + "/" + name));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(!abort) {
            // Non-mp3 files are simply renamed; with abort set there is nothing to write, so
            // result is false.
            result = from.renameTo(to);
        }
        else {
            result = false;
        }

        // The old index row is removed only after a real rename, since abort keeps the same path.
        // Single quotes are doubled for the SQL literal, e.g. "it's.mp3" is matched as
        // 'it''s.mp3'.
        if (result) {
            // Remove old file's entry on MediaStore
            if (!abort && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                // Don't do this step for API level 30
                getApplicationContext().getContentResolver().delete(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + " = '" + directory + "/" + this.filename.replace("'","''")+"'", null);
            }

            // Add updated file to MediaStore
            String finalName = name;
            // The copy finalName is needed because name is reassigned above and the anonymous
            // Runnable can only capture an effectively final variable. The new path is scanned 500
            // ms later on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() { MediaUtils.scanMedia(new File(directory + "/" +finalName).getAbsolutePath());
                }
            }, 500);
            // Records the name actually used, which may be the uniqueFileName result or the
            // unchanged old name.
            App.currentFileName = name;
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On request code 111 with RESULT_OK, the rename is repeated with the stored newName;
        // renameFile itself also calls finish.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            renameFile(newName+"."+extension);
            App.currentFileName = newName+"."+extension;

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Back and cancel close without saving; only confirm reaches applyNewName.
        switch (view.getId()) {
            case R.id.back:
            case R.id.cancel:
                finish();
                break;
            case R.id.confirm:
                applyNewName();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
