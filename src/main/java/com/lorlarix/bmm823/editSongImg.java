/*
 * Lets the user pick a new cover image for one downloaded audio file and write it into that file.
 * onCreate reads the name from the intent extra "filename", fills the title, playtime and
 * thumbnail through updateDisplay, then calls loadSongInfo to find the file's MediaStore row and
 * take its media id and album id. The gallery button opens a picker with request code 1. Its
 * result goes through startCrop and uCrop, and handleCropResult decodes the cropped image into the
 * shared App.albumArtBitmap. The save button passes that bitmap to saveSelectedImage. The cancel
 * button and onDestroy clear the bitmap.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.bumptech.glide.Glide;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

public class editSongImg extends Activity implements View.OnClickListener {
	/**
	 * Set to the newest instance in onCreate and not cleared in this class.
	 */
	public static Activity currentActivity;
	private HtmlTextView backButton;
	TextView titleText;
	TextView playtimeText;

	ShapedImageView thumbView;
	LinearLayout galleryButton, cancelButton, searchButton, saveButton;
	TextView galleryText1, galleryText2,
			cancelText1, cancelText2,
			searchText1, searchText2,
			saveText1, saveText2;
	ImageView searchIcon;

	/**
	 * extension comes from the intent's file name, and updateDisplay uses it to decide between
	 * reading the file as mp3 and closing the screen.
	 */
	private String title = "", duration = "",  extension = "";
	/**
	 * updateDisplay opens downloadPath + "/" + fileName, so the file is expected to sit directly
	 * in the public Downloads directory.
	 */
	private String downloadPath = Environment.
			getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).
			getPath();
	/**
	 * Set only by the pre-Q branch of loadSongInfo, to the parent directory of each examined file.
	 * It stays empty on Q and later and is stored under "path".
	 */
	String filePath = "";
	private String fileName;
	String unknownGenre = "알 수 없음";
	ImageView backgroundView;
	/**
	 * Filled by loadSongInfo from the matching row. Its "album_id" and "id" entries are then
	 * copied into albumId and mediaId, which the save path needs.
	 */
	JSONObject metadata = new JSONObject();
	String albumId = "";
	Long mediaId = 0L;
	private Uri cropUri;

	/**
	 * Called for uCrop's error result. It does nothing, so the currently shown art is kept.
	 */
	private void onCropError(Intent data) {

	}

	/**
	 * Reads the image back from the same CropImage.jpeg path that startCrop gives uCrop as its
	 * destination. It stores the bitmap in App.albumArtBitmap, which saveSelectedImage and the
	 * updateDisplay call in onResume read, and shows it in the thumbnail.
	 */
	private void handleCropResult(Intent result) {
		final Uri resultUri = UCrop.getOutput(result);
		File file = new File(getExternalFilesDir(null), "CropImage.jpeg" );
		App.albumArtBitmap = BitmapFactory.decodeFile(file.getPath());
		Glide.with(this).load(App.albumArtBitmap).into(thumbView);
	}

	/**
	 * Removes any earlier crop output first, then starts uCrop with a 1:1 aspect ratio and an
	 * output of at most 500 by 500 pixels. The result comes back through onActivityResult as
	 * UCrop.REQUEST_CROP.
	 */
	private void startCrop(Uri source) {
		long timestamp = System.currentTimeMillis() / 1000;
		File file = new File(getExternalFilesDir(null), "CropImage.jpeg" );
		if(file.exists()){
			file.delete();
		}
		cropUri = Uri.fromFile(file);
		UCrop.of(source, cropUri)
				.withMaxResultSize(500,500)
				.withAspectRatio(1, 1)
				.start(this);
	}

	/**
	 * Queries every audio row flagged as music and keeps rows whose path mentions the Download
	 * folder. It stops at the first row whose file name equals the argument exactly and
	 * case-sensitively: "song.mp3" matches "song.mp3" but not "Song.mp3". The fileName field is
	 * overwritten by each Download row examined, so after a match it equals the argument. Without
	 * a match, metadata has no "album_id", getString throws JSONException to the caller, and
	 * albumId and mediaId keep "" and 0.
	 */
	public void loadSongInfo(String title) throws JSONException {
		// Seconds since the epoch, stored under "ts" in metadata.
		Long timestamp = System.currentTimeMillis() / 1000;
		String ts = timestamp.toString();
		Cursor cursor;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String[] projection = {
					MediaStore.Audio.AudioColumns._ID,
					MediaStore.Audio.AudioColumns.ALBUM_ID,
					MediaStore.Audio.AudioColumns.DISPLAY_NAME,
					MediaStore.Audio.AudioColumns.RELATIVE_PATH,
					MediaStore.Audio.AudioColumns.ALBUM,
					MediaStore.Audio.AudioColumns.ARTIST,
					MediaStore.Audio.AudioColumns.DURATION,
					MediaStore.Audio.AudioColumns.MIME_TYPE
			};
			cursor = getApplicationContext().getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection,
					"is_music != 0",
					null,
					null
			);
		}else{
			String[] projection = {
					MediaStore.Audio.AudioColumns._ID,
					MediaStore.Audio.AudioColumns.ALBUM_ID,
					MediaStore.Audio.AudioColumns.DISPLAY_NAME,
					MediaStore.Audio.AudioColumns.DATA,
					MediaStore.Audio.AudioColumns.DATE_MODIFIED,
					MediaStore.Audio.AudioColumns.ALBUM,
					MediaStore.Audio.AudioColumns.TITLE,
					MediaStore.Audio.AudioColumns.ARTIST,
					MediaStore.Audio.AudioColumns.DURATION,
					MediaStore.Audio.AudioColumns.MIME_TYPE
			};
			cursor = getApplicationContext().getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection,
					"is_music != 0",
					null,
					MediaStore.Audio.AudioColumns.DISPLAY_NAME+" ASC"
			);
		}
		while (cursor.moveToNext()) {
			// Each row has its own try, so a row that throws, for example one with a null path, is
			// printed and skipped and the loop goes on.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.RELATIVE_PATH));
					// On Q and later the match is made on RELATIVE_PATH and DISPLAY_NAME, because
					// this projection does not request the DATA column.
					if(path.contains("Download")){
						long songId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
						MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) songId);
						fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
						if(fileName.equals(title)) {
							String albumId = String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
							// Strips the extension for the stored title, e.g. "song.mp3" becomes
							// "song". The pre-Q branch uses the TITLE column instead.
							String label = FilenameUtils.removeExtension(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME)));
							metadata.put("gubun","music");
							metadata.put("id", songId);
							metadata.put("genre", unknownGenre);
							metadata.put("album_id", albumId);
							metadata.put("album", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
							metadata.put("title", label);
							metadata.put("artist", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
							metadata.put("duration", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
							metadata.put("mime_type", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
							metadata.put("albumart", "Y");
							metadata.put("ts", ts);
							metadata.put("path", filePath);
							metadata.put("filename", fileName);
							metadata.put("RELATIVE_PATH", path);
							metadata.put("resolution", "");
							metadata.put("thumb", "N");
							break;
						}
					}
				}else{
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
					// Before Q the filter uses the absolute DATA path, so only paths containing
					// "/0/Download" pass.
					if (path.contains("/0/Download")) {
						long songId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
						MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) songId);
						int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
						final File file = new File(cursor.getString(dataColumn));
						filePath = file.getParentFile().toString();
						fileName = file.getName();
						if(fileName.equals(title)) {
							metadata.put("gubun","music");
							cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
							metadata.put("id", songId);
							metadata.put("data", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)));
							metadata.put("genre", unknownGenre);
							metadata.put("album_id", cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
							metadata.put("album", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
							metadata.put("title", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
							metadata.put("artist", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
							metadata.put("duration", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
							metadata.put("mime_type", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
							metadata.put("albumart", "Y");
							metadata.put("ts", ts);
							metadata.put("path", filePath);
							metadata.put("filename", fileName);
							metadata.put("resolution", "");
							metadata.put("thumb", "N");
							break;
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		// "album_id" is stored as a String on Q and later and as a long before. getString coerces
		// both kinds, and Long.valueOf then parses the id back, e.g. 123 becomes "123" and then
		// 123L.
		albumId = metadata.getString("album_id");
		mediaId = Long.valueOf(metadata.getString("id"));
	}

	/**
	 * Runs on the UI thread. A non-empty App.currentFileName replaces fileName. Art and length
	 * are read only for mp3 files with an ID3v2 tag, and any other extension closes the screen.
	 */
	public void updateDisplay(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// App.currentFileName is set outside this class. When it is not empty it replaces
				// the name given in the intent.
				if(!App.currentFileName.equals("")) fileName = App.currentFileName;
				title = FilenameUtils.getBaseName(fileName);
				SpannableString s = new SpannableString(title);
				// Styles the first character of the title bold and white.
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleText.setText(s);
				if(extension.equals("mp3")) {
					ID3v2 id3v2Tag;
					Bitmap tagArt;
					try {
						Mp3File mp3File = new Mp3File(downloadPath+"/"+fileName);
						if(mp3File.hasId3v2Tag()) {
							id3v2Tag = mp3File.getId3v2Tag();
							// duration is updated only when the file has an ID3v2 tag. Otherwise
							// playtimeText shows the previous value, which starts out empty.
							long x = mp3File.getLengthInSeconds();
							duration = MediaUtils.formatDuration(x);
							// A bitmap picked in this session takes precedence over the image
							// embedded in the tag. skipMemoryCache keeps Glide from showing an
							// image held in its memory cache in place of a newly picked bitmap.
							if(App.albumArtBitmap==null){
								tagArt = MediaUtils.decodeBitmap(id3v2Tag.getAlbumImage());
								Glide.with(editSongImg.this).load(tagArt).into(thumbView);
							}else {
								Glide.with(editSongImg.this).load(App.albumArtBitmap).skipMemoryCache(true).into(thumbView);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(editSongImg.this, "지원되지 않는 형식의 파일입니다.", Toast.LENGTH_SHORT).show();
					finish();
				}
				playtimeText.setText(duration);
			}
		});
	}

	/**
	 * First writes the base name of fileName as TITLE on the media row, then embeds the cover with
	 * MediaUtils.embedBitmapCover. On Android R and later, a SecurityException from the update
	 * leads to MediaStore.createWriteRequest for that row and opens the system consent dialog with
	 * request code 111. In that case the cover is not embedded during this call.
	 */
	public void saveAlbumArt(Bitmap albumArt){
		Uri uri = null;
		PendingIntent pendingIntent = null;
		try {
			// mediaId comes from loadSongInfo and is 0 when no row matched.
			uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
		}catch(NumberFormatException e){
			try {
				MediaUtils.embedBitmapCover(getApplicationContext(), fileName, "auto", albumArt, albumId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, FilenameUtils.getBaseName(fileName));
			this.getApplicationContext().getContentResolver().update(uri,values, null);
			try {
				MediaUtils.embedBitmapCover(getApplicationContext(), fileName, "auto", albumArt, albumId);
			} catch (Exception exception) {
				Log.i("Abc", "renamefile error => " + exception.getMessage() );
			}
		}catch (SecurityException e) {
			// No write access to the file: ask the user for it
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				List<Uri>  urisList = new ArrayList<>();
				urisList.add(uri);
				pendingIntent = MediaStore.createWriteRequest(this.getApplicationContext().getContentResolver(), urisList);
			}
			// pendingIntent stays null below Android R, so a SecurityException there ends without
			// any request.
			if(pendingIntent != null) {
				IntentSender intentSender = pendingIntent.getIntentSender();
				new IntentSenderRequest.Builder(intentSender).build();
				try {
					this.startIntentSenderForResult(intentSender, 111, null, 0, 0, 0, null);
				} catch (IntentSender.SendIntentException se) {
					se.printStackTrace();
				}
			}
		}
	}
	/**
	 * Does nothing until an image has been picked or cropped. On Android R and later the save goes
	 * through saveAlbumArt, which may ask for write access. Older versions embed the cover
	 * directly.
	 */
	public void saveSelectedImage(){
		if(App.albumArtBitmap!=null ) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				saveAlbumArt(App.albumArtBitmap);
			} else {
				try {
					MediaUtils.embedBitmapCover(getApplicationContext(), fileName, "auto", App.albumArtBitmap, albumId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the gallery pick started in onClick.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				if(data.getData()!=null) {
					Uri filepath = data.getData();
					startCrop(filepath);
				}
			} else if(requestCode==UCrop.REQUEST_CROP){
				// Only a successful crop updates the shown art, and a cancelled crop leaves it
				// unchanged.
				handleCropResult(data);
			}
		}
		// uCrop's error result is handled whatever the request code is.
		if(resultCode==UCrop.RESULT_ERROR){
			onCropError(data);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()){
			case R.id.save:
				saveSelectedImage();
				break;
			case R.id.gallery:
				Intent intent2 = new Intent();
				intent2.setType("image/*");
				intent2.setAction(Intent.ACTION_GET_CONTENT);
				intent2.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(Intent.createChooser(intent2,""), 1);
				break;
			case R.id.search:
			case R.id.search1:
				intent = new Intent(v.getContext(), editSongImgSearch.class);
				// Passes the base name without extension, which editSongImgSearch puts in its
				// input as the default query.
				intent.putExtra("filename", FilenameUtils.getBaseName(fileName));
				v.getContext().startActivity(intent);
				break;
			// There is no break here: cancel discards the picked bitmap and then falls through to
			// the back case, which finishes the screen.
			case R.id.cancel:
				App.albumArtBitmap = null;
			case R.id.back:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The exception is ignored, so the screen still opens if the orientation cannot be locked.
		try {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}catch (java.lang.IllegalStateException ie) {}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_song_editimg);
		currentActivity = this;
		backgroundView = findViewById(R.id.bg);
		MediaUtils.setBackground(this,App.theme,backgroundView);
		HtmlTextView textView = findViewById(R.id.downfile);
		textView.setTypeface(App.fontNexa);
		textView.setHtml("<font color='#ffffff'><b>D</b></font>OWN <font color='#ffffff'><b>F</b></font>ILE", new HtmlResImageGetter(textView));
		backButton = findViewById(R.id.back);
		backButton.setTypeface(App.fontNexa);
		backButton.setHtml("<font color='" + App.accentColor1 + "'><b>B</b>ACK</font>", new HtmlResImageGetter(null));
		// The "filename" extra is required here, and title and extension are derived from it
		// before updateDisplay reads extension.
		fileName = this.getIntent().getExtras().getString("filename");
		title = FilenameUtils.getBaseName(fileName);
		extension = FilenameUtils.getExtension(fileName);
		titleText = findViewById(R.id.title);
		titleText.setTypeface(App.fontNexa);
		playtimeText = findViewById(R.id.playtime);
		playtimeText.setTypeface(App.fontNexa, Typeface.BOLD);
		playtimeText.setTextColor(Color.parseColor(App.accentColor1));
		thumbView = findViewById(R.id.thumb);
		// This runs on the UI thread, so runOnUiThread executes the update at once. titleText,
		// playtimeText and thumbView must therefore be found before this call. The button views
		// are found afterwards because updateDisplay does not use them.
		updateDisplay();
		galleryButton = findViewById(R.id.gallery);
		galleryText1 = findViewById(R.id.gallery_text1);
		galleryText2 = findViewById(R.id.gallery_text2);
		cancelButton = findViewById(R.id.cancel);
		cancelText1 = findViewById(R.id.cancel_text1);
		cancelText2 = findViewById(R.id.cancel_text2);
		searchIcon = findViewById(R.id.search1);
		searchButton = findViewById(R.id.search);
		searchText1 = findViewById(R.id.search_text1);
		searchText2 = findViewById(R.id.search_text2);
		saveButton = findViewById(R.id.save);
		saveText1 = findViewById(R.id.save_text1);
		saveText2 = findViewById(R.id.save_text2);

		galleryText1.setTypeface(App.fontNexa, Typeface.BOLD);
		galleryText2.setTypeface(App.fontNexa, Typeface.BOLD);
		cancelText1.setTypeface(App.fontNexa, Typeface.BOLD);
		cancelText2.setTypeface(App.fontNexa, Typeface.BOLD);
		searchText1.setTypeface(App.fontNexa, Typeface.BOLD);
		searchText2.setTypeface(App.fontNexa, Typeface.BOLD);
		saveText1.setTypeface(App.fontNexa, Typeface.BOLD);
		saveText2.setTypeface(App.fontNexa, Typeface.BOLD);

		galleryButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		searchIcon.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		try {
			// Must run before any save, because saveAlbumArt and the embed calls use the mediaId
			// and albumId set here.
			loadSongInfo(fileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared bitmap, so the next edit screen starts without a picked image.
		App.albumArtBitmap = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 1000);
		// Refreshes the display after returning from the crop or search screens, which may have
		// changed App.currentFileName or App.albumArtBitmap.
		updateDisplay();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
