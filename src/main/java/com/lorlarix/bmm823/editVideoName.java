/*
 * Lets the user rename a video in the public Downloads folder. onCreate builds the screen, hides
 * the artist and album inputs, and fills the title field from the intent's "filename" extra. The
 * confirm button runs renameFile, while cancel, the back text and the system back key just close
 * the screen. Only the base name can be edited; the extension is split off in onCreate and added
 * back on save. After a rename succeeds, older Android versions drop the stale media store row,
 * the new path is scanned shortly after, and the new name is stored in App.currentFileName.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.app.Activity;
import android.content.ContentResolver;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlarix.bmm823.Util.ClearEditText;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import io.reactivex.disposables.CompositeDisposable;

public class editVideoName extends Activity implements View.OnClickListener {

	private LinearLayout roundWrap;
	private ClearEditText titleEdit, artistEdit, albumEdit;
	ImageView backgroundImage;

	private LinearLayout confirmButton, cancelButton, artistLine, albumLine;
	private HtmlTextView backText;
	private TextView confirmLabel, cancelLabel;
	
	/**
	 * fileName is the original name with its extension, relative to downloadDir; extension is
	 * split off it in onCreate and reused by renameFile.
	 */
	private String fileName, mediaId, extension;
	/**
	 * Resolved once when the activity is constructed; renameFile builds every old and new path by
	 * joining this with "/" and a file name.
	 */
	private String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	public String placeholder = "";
	private final CompositeDisposable subscriptions = new CompositeDisposable();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			// If requesting portrait throws IllegalStateException, the exception is ignored and
			// the screen opens in its current orientation.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		catch(IllegalStateException ex)
		{
		}	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_song_editname);
		roundWrap = findViewById(R.id.roundwrap);
		// Fixes the card height at 150 dp, converted to pixels for this device's density.
		LinearLayout.LayoutParams wrapParams = (LinearLayout.LayoutParams) roundWrap.getLayoutParams();
		wrapParams.height = MediaUtils.dpToPx(this, 150);
		roundWrap.setLayoutParams(wrapParams);
		backgroundImage = findViewById(R.id.bg);
		MediaUtils.setBackground(this, App.theme, backgroundImage);

		HtmlTextView main_title = findViewById(R.id.menutitle);
		main_title.setTypeface(App.fontNexa);
		main_title.setHtml("<font color='#ffffff'><b>영</b></font>상 이름 변경", new HtmlResImageGetter(null));
		
		backText = findViewById(R.id.back);
		backText.setTypeface(App.fontNexa);
        backText.setHtml("<font color='" + App.accentColor1 + "'><b>B</b>ACK</font>", new HtmlResImageGetter(null));

		HtmlTextView titleText = findViewById(R.id.titletext);
		titleText.setHtml("<font color='#8e8fff'><b>제</b>목</font>", new HtmlResImageGetter(null));

		titleEdit = findViewById(R.id.title);
		artistLine = findViewById(R.id.artistline);
		// Videos only use the title field, so the artist and album rows and their inputs are
		// hidden.
		artistLine.setVisibility(View.GONE);
		artistEdit = findViewById(R.id.artist);
		artistEdit.setVisibility(View.GONE);
		albumLine = findViewById(R.id.albumline);
		albumLine.setVisibility(View.GONE);
		albumEdit = findViewById(R.id.album);
		albumEdit.setVisibility(View.GONE);
		
		confirmLabel = findViewById(R.id.confirmText);
		try
		{
		    SpannableString ss2 = new SpannableString("저장");  
		    ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    ss2.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    // The second character uses the accent color with "#" replaced by "#e6", which puts an
		    // alpha byte in front of a six-digit color, e.g. "#ff8800" becomes "#e6ff8800". If
		    // parseColor rejects either string, the catch leaves the label as the layout set it.
		    ss2.setSpan(new ForegroundColorSpan(Color.parseColor(App.accentColor1.replace("#", "#e6"))), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    confirmLabel.setText(ss2);
		}	 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		cancelLabel = findViewById(R.id.cancelText);
		try
		{
		    SpannableString ss3 = new SpannableString("취소");  
		    ss3.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    ss3.setSpan(new ForegroundColorSpan(Color.parseColor("#8cffffff")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    ss3.setSpan(new ForegroundColorSpan(Color.parseColor("#73ffffff")), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    cancelLabel.setText(ss3);
		}	 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		Intent intent = getIntent();
		// getExtras() is used without a null check, so the launching intent must carry extras with
		// "filename".
		fileName = intent.getExtras().getString("filename");
		mediaId = intent.getExtras().getString("mediaId");
		
		// FilenameUtils splits at the last dot, e.g. "clip.final.mp4" shows "clip.final" and keeps
		// "mp4" as the extension.
		titleEdit.setText(FilenameUtils.getBaseName(fileName));
		extension = FilenameUtils.getExtension(fileName);
		titleEdit.setTypeface(App.fontNexa);
		
		confirmButton = findViewById(R.id.confirm);
		cancelButton = findViewById(R.id.cancel);
		
		// Posted so that focus and the soft keyboard are requested after the view is attached, not
		// during onCreate.
		titleEdit.post(new Runnable() {
		    public void run() {
		    	titleEdit.setFocusableInTouchMode(true);
		    	titleEdit.requestFocus();
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(titleEdit, 0);
		    }
		});
		
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		backText.setOnClickListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cancel || id == R.id.back) {
			finish();
		} else if (id == R.id.confirm) {
			renameFile();
		}
	}
	
	private void renameFile()
	{		
		// The typed title is sanitized and the original extension added back, e.g. title "Trip"
		// with extension "mp4" gives "Trip.mp4", which is then compared with fileName.
		String outputFile = MediaUtils.sanitizeFileName(String.valueOf(titleEdit.getText())) + "." + extension;
		File ofile = new File(downloadDir + "/" + fileName);
		File nfile = new File(downloadDir + "/" + outputFile);
		final String scanpath;
		
		// If the name is unchanged or the new name is blank, nothing happens on disk. Both
		// paths close the screen.
		if (!fileName.equals(outputFile) && !FilenameUtils.getBaseName(outputFile).trim().equals(""))
		{
			// When the target name is taken, uniqueFileName supplies another name in the same
			// folder and the target File is rebuilt from it.
			if (nfile.exists())
			{
				outputFile = MediaUtils.uniqueFileName(downloadDir, outputFile);
				nfile = new File(downloadDir + "/" + outputFile);
			}
			 
			if (!ofile.renameTo(nfile))
			{
				// The file keeps its name: its media store entry stays and no new name is reported
				finish();
				return;
			}
			// Runs only on API level 29 and below; on newer versions no row is deleted here and
			// only the delayed scan below runs.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
			{
				// Remove the media store entry that still points at the old path
				ContentResolver contentResolver = getApplicationContext().getContentResolver();
				// Matches rows whose DATA column equals the old absolute path, built the same way
				// as ofile.
				contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " = ?", new String[] { downloadDir + "/" + fileName });
			}
			
			// Scan the renamed file a little later so the media store picks it up
			scanpath = nfile.toString();
			// scanpath is final so the anonymous Runnable can capture it; the 500 ms post runs on
			// the main looper even after finish() has closed this screen.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					MediaUtils.scanMedia(new File(scanpath).getAbsolutePath());
				}
			}, 500);
			
			// Stores the final name, including any name chosen by uniqueFileName, in the shared
			// App field.
			App.currentFileName = outputFile;
			finish();
		}
		else
		{
			finish();
		}
    }
}
