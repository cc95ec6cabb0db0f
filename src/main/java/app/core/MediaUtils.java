/*
 * Static helpers for a media download app. They turn stream info for a video id into queued
 * download jobs, move finished temp files into the public Downloads folder under names that don't
 * collide, embed cover art into MP3 ID3v2 tags, set a file as the default ringtone, and drive one
 * shared preview MediaPlayer. A download request goes from subscribeDownload to startDownload on
 * an io thread, then to fetchVideoInfo and queueDownloads, which picks one stream entry, records
 * it and starts the download service. The class shares state through its static player and task
 * fields and through lists and flags held on App.
 */
package app.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.MainActivity;
import com.lorlarix.bmm823.R;
import com.lorlarix.bmm823.TubeListActivity;
import com.lorlarix.bmm823.editRingtoneActivity;
import com.lorlarix.bmm823.editSongImg;
import com.bumptech.glide.Glide;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import app.stream.StreamJsonExporter;
import app.model.DownloadEntry;

import org.apache.commons.io.FilenameUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaUtils {
    /**
     * The single preview player for the whole app: playPreview replaces it, and stopPlayer
     * releases it and sets it back to null.
     */
    public static MediaPlayer player;
    /**
     * stopPlayer disposes this together with releasing the player, but only when a player is
     * present.
     */
    public static Disposable playTask;
    /**
     * Holds the subscription made by subscribeDownload. Each new request disposes the previous one
     * first, so only the latest request keeps its logging callbacks.
     */
    public static Disposable downloadTask;

    /**
     * Shared by every fetchVideoInfo call to build the stream JSON text for a watch link.
     */
    private static StreamJsonExporter exporter = new StreamJsonExporter();
    public static int count = 0;

    /**
     * Only a true argument has an effect, toggling the soft keyboard with a forced show. A false
     * argument, as passed by openTubeList, does nothing.
     */
    public static void toggleKeyboard(boolean keyboardMode) {
        InputMethodManager imm = (InputMethodManager) App.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (keyboardMode) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    // 다운로드 실행 함수
    private static Boolean startDownload(JSONObject jsonObject) throws JSONException {
        // downYn is never changed, so this method returns false in every case. subscribeDownload
        // passes the result to ignoreResult.
        Boolean downYn = false;
        JSONArray jsonArray = new JSONArray();

        // All five keys are required. A missing key throws JSONException out of the callable, and
        // doOnError logs it.
        String videoId = jsonObject.getString("videoId");
        String downId = jsonObject.getString("downId");
        String format = jsonObject.getString("format");
        String fileName = jsonObject.getString("title");
        String thumb = jsonObject.getString("thumb");

        // Each element of the parsed array must carry format, suffix, rev, url and byte, because
        // queueDownloads reads all five from every entry it visits.
        String sJson = fetchVideoInfo(videoId);
        JSONArray jsonUrlArray = new JSONArray(sJson);
        String quality = "";
        // mp3, m4a and webm pass through with an empty quality. mp4 takes its quality from the
        // downId text, tested as 1080p, then 720p, then 360p, so "id_720p" gives "720p". Any other
        // format becomes "", which sends queueDownloads into quality matching.
        if(!format.equals("mp3") && !format.equals("m4a") && !format.equals("webm")) {
            if(format.equals("mp4")) {
                // If downId names none of the three qualities, quality stays "" and only an entry
                // whose rev is "" can match.
                if(downId.contains("1080p")) quality = "1080p"; else if(downId.contains("720p")) quality = "720p"; else if(downId.contains("360p")) quality = "360p";
                format = "mp4";
            }else{
                format = "";
            }
        }
        // retry is true here, so queueDownloads skips its pending-download check and always
        // records and starts the job.
        queueDownloads(format, quality, jsonUrlArray, fileName, thumb, videoId, true);

        return downYn;
    }

    private static void logComplete() {
        Log.d("onComplete()", "onComplete");
    }

    private static void logError(Throwable e) {
        Log.e("abc", "에러 redown=>" + e.getMessage());
    }

    /**
     * Consumer for the Boolean from startDownload; the value is discarded.
     */
    private static void ignoreResult(Boolean b) {}

    /**
     * Copies Downloads/downName to temp/convertTemp_downName under the app's external files
     * folder, and removes any older copy first. Open and copy failures are printed and swallowed,
     * for example when the temp folder doesn't exist. Only closing the input stream can throw
     * IOException to the caller.
     */
    public static void copyToTemp(Context context, String downName) throws IOException {

        String outputDir = context.getExternalFilesDir(null) + "/temp/";
        String downloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

        InputStream in = null;
        OutputStream out = null;
        try {

            File outFile = new File(outputDir + "convertTemp_" + downName);
            if (outFile.exists()) {
                outFile.delete();
            }

            in = new FileInputStream(downloadDirPath + "/" + downName);
            // outputDir plus outFile.getName() is the same path as outFile.
            out = new FileOutputStream(new File(outputDir + outFile.getName()));

            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // The output is closed in this inner finally, before the outer finally closes the
                // input, so each stream is closed even when the copy loop throws.
                out.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (in != null) {
                in.close();
            }
        }

    }

    /**
     * Mp3File parses the whole file and throws the declared exceptions on unreadable data. A file
     * without an ID3v2 tag gives "".
     */
    public static String readArtist(String downName) throws InvalidDataException, UnsupportedTagException, IOException {
        Mp3File mp3File;
        String artist = "";
        String downloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        mp3File = new Mp3File(downloadDirPath + "/" + downName);
        if (mp3File.hasId3v2Tag()) {
            ID3v2 id3v2Tag = mp3File.getId3v2Tag();
            byte[] imageData = id3v2Tag.getAlbumImage();
            artist = id3v2Tag.getArtist();
        }
        return artist;
    }

    /**
     * The old player is released before the new one is created, so only one preview plays at a
     * time. prepare() is synchronous, so the calling thread waits while the URL source is opened.
     * On success the progress bar gives way to the stop icon and App.previewPlaying is set. On any
     * failure the sound icon is shown instead, and previewPlaying is left as it was.
     */
    public static void playPreview(Context context, String sUrl, ImageView ivPbtn, ProgressBar pbProgressBar) {
        try {
            MediaUtils.stopPlayer();
            MediaUtils.player = new MediaPlayer();
            MediaUtils.player.setDataSource(sUrl);
            MediaUtils.player.prepare();
            MediaUtils.player.start();
            pbProgressBar.setVisibility(View.INVISIBLE);
            ivPbtn.setVisibility(View.VISIBLE);
            Glide.with(context).load(R.drawable.tubestop).into(ivPbtn);
            App.previewPlaying = true;
        }catch (Exception e) {
            e.printStackTrace();
            Glide.with(context).load(R.drawable.tubeview_sound).into(ivPbtn);
            ivPbtn.setVisibility(View.VISIBLE);
            pbProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest value: 300 px at density 3.0 gives 100,
     * and 301 px gives 100 (100.33 + 0.5 truncated).
     */
    public static int pxToDp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) ((px / displayMetrics.density) + 0.5f);
    }

    // 다운로드 함수 실행
    public static void subscribeDownload(JSONObject jsonObject) {
        // Disposing the earlier subscription stops its callbacks. It doesn't undo a job that
        // queueDownloads has already handed to the download service.
        if(downloadTask != null) downloadTask.dispose();
        // startDownload runs on the io scheduler because it fetches over the network. Results,
        // completion and errors are delivered on the main thread, where they are only logged or
        // discarded.
        downloadTask = Observable.fromCallable(() -> startDownload(jsonObject)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> logComplete()).doOnError(e -> logError(e)).subscribe(b1 -> ignoreResult(b1));
    }


    /**
     * Keeps each char whose Unicode script is not UNKNOWN. Each UTF-16 char is tested on its own,
     * so a surrogate half counts as a surrogate code point, whose script is UNKNOWN. Characters
     * outside the Basic Multilingual Plane, such as emoji, are therefore dropped along with
     * unassigned ones.
     */
    public static String removeUnknownChars(String str){
        // A raw list of boxed Characters; the second loop rebuilds the string by appending each
        // one.
        ArrayList chars = new ArrayList();
        String languageIndetifyStr = "";
        for (int i = 0; i < str.length(); i++) {
            languageIndetifyStr += Character.UnicodeScript.of(str.charAt(i)).toString();
            if(!languageIndetifyStr.equals("UNKNOWN")) {
                chars.add(str.charAt(i));
            }
            languageIndetifyStr  = "";
        }
        String str2 = "";
        for (int i= 0; i < chars.size(); i++) {
            str2 += chars.get(i);
        }
        return str2;
    }


    /**
     * Scan failures are printed and swallowed, so callers get no sign that the media index wasn't
     * updated.
     */
    public static void scanMedia(String path) {
        MediaScanner mMediaScan = MediaScanner.create(MainActivity.appContext);
        try {
            mMediaScan.scan(path);
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println(":::: Media Scan ERROR:::: = " + e);
        }
    }

    /**
     * Clears the list filter before opening, so the new list starts unfiltered. The keyword goes
     * in as the "title" extra with an empty "artist".
     */
    public static void openTubeList(Context context, String searchKeyword) {
        App.tubeListFilter = "";
        MediaUtils.toggleKeyboard(false);
        Intent intent;
        intent = new Intent(context, TubeListActivity.class);
        intent.putExtra("title", searchKeyword);
        intent.putExtra("artist", "");
        context.startActivity(intent);
    }

    /**
     * The UTC zone makes the seconds format as elapsed time, not as a local clock. For example
     * 3725 gives "01:02:05". HH wraps after 24 hours, so 90000 seconds (25 h) gives "01:00:00".
     */
    public static String formatDuration(long lengthSeconds) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(tz);

        return df.format(new Date(lengthSeconds*1000));
    }

    /**
     * Works on an MP3 in the app's temp folder. The tag is prepared on the caller's thread. A
     * background thread then fetches the image, embeds it, writes a temp_ copy, deletes the
     * source, clears the old media store rows, renames the result into Downloads under a unique
     * name without "mp3convert_", and scans it one second later. Any failure inside the thread is
     * only logged, and the caller returns before the work is done.
     */
    public static void embedCoverAndSave(Context context, String downName, String albumImgSource, String thumbUrl, String selectedMediaId) throws InvalidDataException, UnsupportedTagException, IOException {
        String inputFilePath = context.getExternalFilesDir(null) + "/temp/";
        File file = new File(inputFilePath + downName);
        // The path is reduced to its last segment, so a downName with folders is read straight
        // from the temp folder.
        String converTempName = FilenameUtils.getName(downName);
        Mp3File mp3File = new Mp3File(inputFilePath + converTempName);

        ID3v2 id3v2Tag;
        if (mp3File.hasId3v2Tag()) {
            id3v2Tag = mp3File.getId3v2Tag();
        } else {
            // mp3 does not have an ID3v2 tag, let's create one..
            id3v2Tag = new ID3v24Tag();
            mp3File.setId3v2Tag(id3v2Tag);
        }

        // Swaps the thumbnail name for the largest size. When thumbUrl doesn't contain
        // "hqdefault.jpg", changeUrl equals thumbUrl, which is what the local-file branch relies
        // on.
        String changeUrl = thumbUrl.replace("hqdefault.jpg", "maxresdefault.jpg");

        new Thread() {
            public void run(){
                try {
                    Bitmap bitmap = null;
                    if(albumImgSource.equals("auto")) {
                        URL bitUrl = new URL(changeUrl);
                        try {
                            bitmap = BitmapFactory.decodeStream(bitUrl.openStream());
                        } catch (Exception e) {
                            URL aURL = new URL(thumbUrl);
                            bitmap = BitmapFactory.decodeStream(aURL.openStream());
                            e.printStackTrace();
                        }
                    }else if(albumImgSource.contains("mp3file_")) {
                        Log.i("Abc", "filename => " + App.downloadDirPath + "/" + FilenameUtils.getName(albumImgSource.replaceAll("mp3file_","")));
                        bitmap = ThumbnailUtils.createVideoThumbnail(App.downloadDirPath + "/" + FilenameUtils.getName(albumImgSource.replaceAll("mp3file_","")), MediaStore.Video.Thumbnails.MINI_KIND);
                    }else {
                        bitmap = BitmapFactory.decodeFile(String.valueOf(Uri.parse(changeUrl)).replace("file://", ""));
                    }

                    final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    // A null bitmap (failed decode) throws here, and the outer catch logs it with
                    // nothing saved.
                    int oh = bitmap.getHeight();
                    int ow = bitmap.getWidth();
                    int nh = 500;
                    // Height is fixed at 500 and width keeps the aspect ratio with integer
                    // division: 1280x720 gives 1280*500/720 = 888, so 888x500.
                    int nw = ow * nh / oh;
                    bitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                    byte[] imageData = bao.toByteArray();
                    id3v2Tag.setAlbumImage(imageData, "image/jpg");

                    // The tagged copy goes to a separate temp_ file, and then the source it was
                    // read from is deleted.
                    mp3File.save(inputFilePath + "temp_" + converTempName);
                    new File(inputFilePath + converTempName).delete();

                    // 앨범 아이디 존재 하는지
                    if(!selectedMediaId.equals("")) {
                        try {
                            // Removes the cached album art row for the selected id and the audio
                            // row for the old path, so the media index doesn't keep showing stale
                            // art. A non-numeric id lands in the catch and both deletes are
                            // skipped.
                            context.getContentResolver().delete(ContentUris.withAppendedId(sArtworkUri, Long.parseLong(selectedMediaId)), null, null);
                            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ?", new String[]{inputFilePath + converTempName});
                        }catch (Exception e) {
                            Log.i("abc", "앨범 아이디 에러");
                            e.printStackTrace();
                        }
                    }
                    String downloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                    File file = new File(inputFilePath + "/temp_" + converTempName);
                    // The "mp3convert_" prefix is dropped from the final name, and uniqueFileName
                    // adds "(n)" if Downloads already has that name.
                    String fileName = uniqueFileName(downloadDirPath, converTempName.replace("mp3convert_", ""));
                    File file2 = new File(downloadDirPath + "/" + fileName); // 변경할 최종 파일 이름

                    // When the rename fails, nothing else happens: the temp_ file stays in the app
                    // folder and no scan runs.
                    boolean rename = file.renameTo(file2);
                    if (rename) {
                        Log.i("abc", "remname ok");
                        // The scan is posted to the main looper with a one-second delay instead of
                        // running on this worker thread.
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scanMedia(file2.getAbsolutePath());
                            }
                        }, 1000);
                    }

                }
                catch(Exception e)
                {
                    Log.i("abc", "remname no => " + e.getMessage());
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Same embedding flow as embedCoverAndSave, but it works in place in Downloads with a bitmap
     * supplied by the caller. After the rename it rebuilds the matching list entry so the list
     * shows the new art under the final name, then closes the editor and scans.
     */
    public static void embedBitmapCover(Context context, String downName, String songName, Bitmap albumImg, String selectedMediaId) throws InvalidDataException, UnsupportedTagException, IOException {
        String downloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";

        // This is the original file, deleted once the temp_ copy has been saved.
        File file = new File(downloadDirPath, downName);

        String converTempName = FilenameUtils.getName(downName);
        Mp3File mp3File = new Mp3File(downloadDirPath + converTempName);

        ID3v2 id3v2Tag;
        if (mp3File.hasId3v2Tag()) {
            id3v2Tag = mp3File.getId3v2Tag();
        } else {
            // mp3 does not have an ID3v2 tag, let's create one..
            id3v2Tag = new ID3v24Tag();
            mp3File.setId3v2Tag(id3v2Tag);
        }

        new Thread() {
            public void run(){
                try {

                    String timestamp = String.valueOf(System.currentTimeMillis());

                    final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    int oh = albumImg.getHeight();
                    int ow = albumImg.getWidth();
                    int nh = 500;
                    // Same 500-pixel-high scaling as embedCoverAndSave; for example 500x500 stays
                    // 500x500.
                    int nw = ow * nh / oh;
                    Bitmap scaledAlbumImg = Bitmap.createScaledBitmap(albumImg, nw, nh, true);
                    Bitmap smallIcon = Bitmap.createScaledBitmap(albumImg, ow * 250 / oh, 250, true); //작은이미지 만들기
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    scaledAlbumImg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                    byte[] imageData = bao.toByteArray();
                    id3v2Tag.setAlbumImage(imageData, "image/jpg");

                    mp3File.save(downloadDirPath + "temp_" + converTempName);
                    // Because the original is gone before uniqueFileName runs, the check normally
                    // returns converTempName unchanged, so the edited file takes back its old
                    // name.
                    file.delete();


                    // 앨범 아이디 존재 하는지
                    if(!selectedMediaId.equals("")) {
                        try {
                            context.getContentResolver().delete(ContentUris.withAppendedId(sArtworkUri, Long.parseLong(selectedMediaId)), null, null);
                            // Drops the media row for the original path so only the rescanned file
                            // stays indexed.
                            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ?", new String[]{downloadDirPath + converTempName});
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    File file = new File(downloadDirPath + "/temp_" + converTempName);
                    // The folder already ends with "/", so the extra slash only doubles the
                    // separator in the path.
                    String fileName2 = uniqueFileName(downloadDirPath, converTempName);
                    File file2 = new File(downloadDirPath + "/" + fileName2); // 변경할 최종 파일 이름


                    boolean rename = file.renameTo(file2);
                    if (rename) {
                        Log.i("abc", "remname ok");

                        int orderIndex = -1;
                        try {
                            // Assumes each entry's getIndex equals its position in
                            // App.downloadItems, since the found index is then used with get and
                            // set. A file not listed keeps -1, so get throws and no entry is
                            // replaced.
                            for(int i = 0; i < App.downloadItems.size(); i++) {
                                if(App.downloadItems.get(i).getFileName().equals(converTempName)) {
                                    orderIndex = App.downloadItems.get(i).getIndex();
                                    break;
                                }
                            }

                            DownloadEntry beforeData = App.downloadItems.get(orderIndex);
                            DownloadEntry downloadData = new DownloadEntry();
                            downloadData.setIndex(beforeData.getIndex());
                            downloadData.setLength(beforeData.getLength() + "");
                            downloadData.setFileName(fileName2);
                            downloadData.setLastModified(file2.lastModified());
                            // The list keeps the 500-high bitmap as its thumbnail, and Length is
                            // copied as a string from the old entry.
                            downloadData.setThumbnail(scaledAlbumImg);

                            App.downloadItems.set(orderIndex, downloadData);
                            // 목록 갱신은 항상 예외로 끝나 아래 처리로 넘어감
                            throw new NullPointerException();

                        }catch (Exception e) {
                            Log.i("Abc", "filelistall 에러 =>" + e.getMessage());
                            orderIndex = -1;
                            try {
                                for (int i = 0; i < App.transcodeItems.size(); i++) {
                                    if (App.transcodeItems.get(i).getFileName().equals(converTempName)) {
                                        orderIndex = App.transcodeItems.get(i).getIndex();
                                        break;
                                    }
                                }

                                // Same lookup and rebuild as above, applied to App.transcodeItems.
                                DownloadEntry beforeData = App.transcodeItems.get(orderIndex);
                                DownloadEntry downloadData = new DownloadEntry();
                                downloadData.setIndex(beforeData.getIndex());
                                downloadData.setLength(beforeData.getLength() + "");
                                downloadData.setFileName(fileName2);
                                downloadData.setLastModified(file2.lastModified());

                                downloadData.setThumbnail(scaledAlbumImg);

                                App.transcodeItems.set(orderIndex, downloadData);
                                // 목록 갱신은 항상 예외로 끝나 아래 처리로 넘어감
                                throw new NullPointerException();
                            } catch (Exception e2) {
                                // Always reached as well, so the editor is closed and the new file
                                // scanned half a second later whichever list held the entry.
                                // editedSongIndex gets the index found in App.transcodeItems, or -1.
                                Log.i("Abc", "fileListAll_DownFile 에러 => " + e2.getMessage());
                                App.editedSongIndex = orderIndex;
                                // Finishes the editor activity held in
                                // editSongImg.currentActivity, called from this worker thread.
                                editSongImg.currentActivity.finish();
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scanMedia(file2.getAbsolutePath());
                                    }
                                }, 500);
                            }
                        }

                    } else {
                        Log.i("abc", "remname no");
                    }

                }catch (Exception e) {
                    Log.i("abc", "remname no => " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * getRunningTasks(1) asks for only the top task. Since Android 5.0 it returns just the
     * caller's own tasks to ordinary apps, so the answer is this app's top activity. substring(1)
     * drops the leading dot of a short class name, so ".MainActivity" gives "MainActivity".
     */
    public static String getTopActivityName() {
        ComponentName cn;

        ActivityManager am = (ActivityManager) App.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        cn = list.get(0).topActivity;

        return cn.getShortClassName().substring(1);
    }


    /**
     * Returns null when the file has no ID3v2 tag. If the tag holds no image, decodeBitmap
     * receives null and throws.
     */
    public static Bitmap getAlbumArt(String downName) throws InvalidDataException, UnsupportedTagException, IOException {
        Mp3File mp3File;
        String downloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        mp3File = new Mp3File(downloadDirPath + "/" + downName);
        Bitmap albumImage = null;
        if (mp3File.hasId3v2Tag()) {
            ID3v2 id3v2Tag = mp3File.getId3v2Tag();
            byte[] imageData = id3v2Tag.getAlbumImage();
            albumImage = decodeBitmap(imageData);
        }
        return albumImage;
    }

    /**
     * Without the WRITE_SETTINGS permission, it shows a toast, opens the settings screen for this
     * package and returns without copying, so the caller must try again once permission is
     * granted. Otherwise it makes Download/ringtone, copies the file there, registers it with the
     * media store and makes it the default ringtone. Both branches end by finishing
     * editRingtoneActivity.
     */
    public static void setAsRingtone(Context context, String realPath, String downName) throws IOException {
        if (!Settings.System.canWrite(App.appContext)) {
            Toast.makeText(
                    App.appContext,
                    "시스템 설정 변경 권한이 필요합니다.",
                    Toast.LENGTH_SHORT
            ).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + App.appContext.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.appContext.startActivity(intent);
            return;
        }

        // 다운로드 폴더 ringtone 추가
        String downloadDirPath = App.downloadDirPath + "/ringtone";

        try{
            // 다운로드 디렉터리에 하위 디렉터리 생성
            File ringtone = new File(downloadDirPath);
            // A failed folder creation is only logged, and the copy below then fails on its own.
            if (!ringtone.exists()) {
                ringtone.mkdirs();
            }
        }catch(Exception e) {
            Log.i("Abc", e.getMessage());
        }

        FilenameUtils.getExtension(downName);
        // 최종 파일명
        String ringtoneName = uniqueFileName(App.downloadDirPath + "/ringtone", downName);

        InputStream in = null;
        OutputStream out = null;
        File sourceFile = new File(realPath + "/" + downName);
        // Before Android 11 the file is written by path and inserted with a DATA column. From
        // Android 11 on, the media store creates and owns the file through a pending Downloads
        // entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            File ringtoneFile = null;
            try {
                in = new FileInputStream(sourceFile);

                // Set the output file.
                ringtoneFile = new File(downloadDirPath + "/" + sourceFile.getName());

                out = new FileOutputStream(ringtoneFile);

                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                in.close();
            }


            // Create the data that you want to save to the MediaStore as an instance of the
            // ContentValues class.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, ringtoneFile.getName());
            values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
            // The MIME type comes from the extension: "song.mp3" gives "audio/mp3".
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/" + FilenameUtils.getExtension(ringtoneFile.getName()));
            values.put(MediaStore.Audio.Media.ARTIST, "Artist");
            values.put(MediaStore.Audio.Media.DURATION, 300);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            ContentResolver mCr;
            mCr = context.getContentResolver();
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());

            try {
                // Removes any row already registered for the same path, so the insert below
                // doesn't leave a duplicate.
                context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The row just inserted becomes the default ringtone.
            Uri result = mCr.insert(uri, values);

            // 설정
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, result);

            Toast toast = Toast.makeText(context, "벨소리가 저장됐습니다.", Toast.LENGTH_SHORT);
            toast.show();

            editRingtoneActivity.currentActivity.finish();
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.TITLE, ringtoneName);
            values.put(MediaStore.Downloads.DISPLAY_NAME, ringtoneName);
            values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/ringtone");
            // IS_PENDING hides the new item from other apps while its bytes are written; it is
            // cleared once the copy is done.
            values.put(MediaStore.Downloads.IS_PENDING, true);
            Uri uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri item = context.getContentResolver().insert(uri, values);

            // If no descriptor is returned, the method returns with the pending row left in place.
            ParcelFileDescriptor pdf = context.getContentResolver().openFileDescriptor(item, "w", null);
            if (pdf == null) {
                return;
            }
            FileOutputStream fos = new FileOutputStream(pdf.getFileDescriptor());

            InputStream source = new FileInputStream(sourceFile);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }

            fos.close();
            source.close();
            pdf.close();

            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, false);
            context.getContentResolver().update(item, values, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, item);
            Toast toast = Toast.makeText(context, "벨소리가 저장됐습니다.", Toast.LENGTH_SHORT);
            toast.show();
            editRingtoneActivity.currentActivity.finish();
        }


    }

    /**
     * null data throws NullPointerException at data.length. Bytes that aren't an image give null
     * from BitmapFactory.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The thresholds are 1024^2, 1024^3 and 1024^4 bytes. Anything under 1 MiB is shown in KB, so
     * 512 gives "0.50 KB", and 1610612736 gives "1.50 GB". Sizes from 1 TiB up return "".
     */
    public static String formatFileSize(long lengthBytes) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        float size = lengthBytes;
        if(size < 1048576f) { // KB
            return decimalFormat.format(size / 1024f) + " KB";
        } else if (size < 1073741824f) { // MB
            return decimalFormat.format(size / 1048576f) + " MB";
        } else if (size < 1099511627776f) { // GB
            return decimalFormat.format(size / 1073741824f) + " GB";
        }

        return "";
    }

    /**
     * setThemeIndex is called for every value. Only 1 to 8 also set App.theme and load a
     * background, and other values leave both unchanged.
     */
    public static void setBackground(Context context, int theme, ImageView ivLayBack) {
        App.setThemeIndex(theme);
        switch(theme) {
            case 1:
                App.theme = 1;
                Glide.with(context).load(R.drawable.bg_01).into(ivLayBack);
                break;
            case 2:
                App.theme = 2;
                Glide.with(context).load(R.drawable.bg_02).into(ivLayBack);
                break;
            case 3:
                App.theme = 3;
                Glide.with(context).load(R.drawable.bg_03).into(ivLayBack);
                break;
            case 4:
                App.theme = 4;
                Glide.with(context).load(R.drawable.bg_04).into(ivLayBack);
                break;
            case 5:
                App.theme = 5;
                Glide.with(context).load(R.drawable.bg_05).into(ivLayBack);
                break;
            case 6:
                App.theme = 6;
                Glide.with(context).load(R.drawable.bg_06).into(ivLayBack);
                break;
            case 7:
                App.theme = 7;
                Glide.with(context).load(R.drawable.bg_07).into(ivLayBack);
                break;
            case 8:
                App.theme = 8;
                Glide.with(context).load(R.drawable.bg_08_1).into(ivLayBack);
                break;
        }
    }

    /**
     * The player is released and set to null before playTask is disposed. Any exception, including
     * one from dispose, is printed and swallowed.
     */
    public static void stopPlayer() {
        try {
            if (MediaUtils.player != null) {
                MediaUtils.player.release();
                MediaUtils.player = null;
                App.previewPlaying = false;
                MediaUtils.playTask.dispose();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String sanitizeFileName(String displayName) {
        // Each run of the characters | \ ? # . % * < " : > / becomes one underscore: "a.b?c" gives
        // "a_b_c" and "a..b" gives "a_b". Dots are replaced too, so an extension must be added
        // after sanitizing.
        String medium = displayName.replaceAll(
                "[" + "|\\\\?#.%*<\":>/" + "]+", "_"
        );
        return removeUnknownChars(medium);
    }

    /**
     * 16 dp at density 2.75 is 44.0, plus 0.5, truncated to 44.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Moves a finished file from the app temp folder into the public Downloads folder and returns
     * the name it was given there. From Android 10 on, the bytes are copied into a new media store
     * Downloads entry. Earlier versions rename the file and scan it one second later. The temp
     * file is then deleted in both cases.
     */
    public static String moveTempToDownloads(Context context, String fileName) throws IOException {
        // 임시 파일을 다운로드 폴더로 이동
        String ext = FilenameUtils.getExtension(fileName);
        String realFileName;
        // replace removes every occurrence, not just a prefix: "temp_mp3convert_song.mp3" gives
        // "song.mp3". Non-mp3 names only lose "ffmpegoutput_".
        if(ext.equals("mp3")) {
            realFileName= fileName.replace("temp_", "").replace("mp3convert_", "");
        }else{
            realFileName= fileName.replace("ffmpegoutput_", "");
        }

        // 최종 파일명
        String finalName = uniqueFileName(App.downloadDirPath, realFileName);

        // Set the output file.
        File file = new File(context.getExternalFilesDir(null) + "/temp/" + fileName);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.TITLE, finalName);
            values.put(MediaStore.Downloads.DISPLAY_NAME, finalName);
            values.put(MediaStore.Downloads.RELATIVE_PATH, "Download");
            values.put(MediaStore.Downloads.IS_PENDING, true);

            Uri uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri item = context.getContentResolver().insert(uri, values);

            ParcelFileDescriptor pdf = context.getContentResolver().openFileDescriptor(item, "w", null);
            // With a null descriptor nothing is copied and the entry stays pending, yet the temp
            // file is still deleted below.
            if (pdf != null) {
                FileOutputStream fos = new FileOutputStream(pdf.getFileDescriptor());

                InputStream source = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }

                fos.close();
                source.close();
                pdf.close();

                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, false);
                context.getContentResolver().update(item, values, null, null);

            }
        } else {
            File file2 = new File(App.downloadDirPath + "/" + finalName);

            boolean rename = file.renameTo(file2);
            // A failed move keeps the temp file, which the delete below would otherwise remove.
            if (!rename) throw new IOException("Cannot move " + file + " to " + file2);
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanMedia(file2.getAbsolutePath());
                }
            }, 1000);
        }
        // 임시파일 삭제
        boolean delete = file.delete();
        Log.i("Abc", delete ? "삭제완료" : "삭제실패");
        return finalName;
    }

    /**
     * Math.round and the +0.5 cast in dpToPx agree for non-negative values: 10 dp at 1.5 gives 15
     * either way.
     */
    public static int dpToPxRounded(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String uniqueFileName(String fileFolder, String fileName) {
        // A name without an extension gets a trailing dot, as in "song(1).", because getExtension
        // returns "" and the dot is always added.
        File file = new File(fileFolder + "/" + fileName);
        // 파일명의 확장자를 구함
        final String fileExtension = FilenameUtils.getExtension(fileName);
        // 확장자를 뺀 나머지 파일명을 구함
        final String fileNameWithoutExtension = FilenameUtils.getBaseName(fileName);
		/*
		아래에서 중복 파일인지 여부를 확인해야 하기 위해서
		변수명을 fleName에서 checkFleName으로 변경한다 
		*/
        String checkFileName = fileName;

        // Numbers count up from 1 on the bare name until a free one turns up. With "song.mp3" and
        // "song(1).mp3" present, "song(2).mp3" is returned. The two parts come from getBaseName and
        // getExtension. Nothing is created here, so the name is only free as of this check.
        int fileNameIndex = 0;
        for (int i = 1; file.exists(); i++) {
            // i값이 증가하면서 파일의 이름 뒤에 붙일값이 바뀔때까지 반복
            fileNameIndex = i;
            // 새로운 파일 이름에 i값을 붙여 새로운 파일이름을 만듬
            checkFileName = fileNameWithoutExtension
                    + "(" + fileNameIndex + ")." + fileExtension;
            // 새로만든 파일이름을 가진 파일객체를 생성
            file = new File(fileFolder + "/" + checkFileName);
            // 위의 생성한 파일 객체를 와일문의 조건으로 보냄
        }
        return checkFileName;
    }

    /**
     * The first character is wrapped in <b> tags, as in "Song" to "<b>S</b>ong". An empty string
     * makes substring throw, and the catch returns it unchanged; null is returned as null the same
     * way.
     */
    public static String boldFirstChar(String name) {
        try {
            name = "<b>" + name.substring(0, 1) + "</b>" + name.substring(1, name.length());
        }catch (Exception e) {
        }
        return name;
    }

    /**
     * Joins the video id and stream rev with "_", giving the key for the database record and the
     * active-download item.
     */
    public static String makeDownId(String videoId, String rev) {
        return videoId + "_" + rev;
    }

    // 다운로드 큐 생성
    public static void queueDownloads(String format,String quality,JSONArray jsonUrlArray,String fileName,String selectedThumb,String selectedVideoId,boolean retry) throws JSONException {
        /////필요한 파싱만 계산
        JSONObject chosen = new JSONObject();
        // Holds the last m4a entry seen before the loop stops. The loop breaks at the chosen
        // entry, so for a video_only pick the m4a entry must come earlier in the array. Otherwise
        // m4aJson stays empty and reading its url throws JSONException.
        JSONObject m4aJson = new JSONObject();
        Boolean onlyVideo = false;
        JSONObject entry = new JSONObject();

        for(int i=0;i<jsonUrlArray.length();i++) {
            entry = jsonUrlArray.getJSONObject(i);
            String oformat = entry.getString("format");
            String suffix = entry.getString("suffix");
            String rev = entry.getString("rev");
            String u0 = entry.getString("url");
            // u0 and byte0 aren't used afterwards, but getLong still throws when "byte" is missing
            // or not a number, so every visited entry needs it.
            Long byte0 = entry.getLong("byte");

            if(suffix.equals("m4a")) {
                m4aJson = entry;
            }

            // Audio requests (mp3, m4a) and any webm entry are matched by suffix alone. All other
            // entries are matched by rev against quality, and the first match ends the loop. A
            // webm entry is therefore never picked by quality unless format is itself "webm".
            if(format.equals("mp3") || format.equals("m4a") || suffix.equals("webm")) {
                if(format.equals(suffix)) {
                    chosen = entry;
                    break;
                }
            }else{
                //비디오
                if(quality.equals(rev)) {
                    chosen = entry;
                    if(oformat.equals("video_only")) {
                        onlyVideo = true;
                    }else{
                        onlyVideo = false;
                    }
                    break;
                }
            }
        }

        // With no matching entry chosen stays empty and getString throws JSONException here. For
        // example, videoId "AAAAAAAAAAA" with rev "720p" gives downId "AAAAAAAAAAA_720p".
        String downId = makeDownId(selectedVideoId,chosen.getString("rev"));
        // Only a call with retry false skips a video whose downId already has a pending download.
        // startDownload always passes true.
        if(retry==false) {
            if (App.dbHelper.hasPendingDownload(downId)) {
                Log.i("abc", "해당 영상 다운중 중지");
                return;
            }
        }

        // Records the job as "ready", with the title plus the chosen suffix as the file name.
        App.insertDownloadRecord(downId, "", "ready", 0, "", 0, "", chosen.getString("suffix"),
                fileName + "." + chosen.getString("suffix"),selectedVideoId,fileName,selectedThumb);

        JSONArray download = new JSONArray();

        JSONObject jsonInfo = new JSONObject();
        JSONObject audioJob = new JSONObject();

        // A video_only stream comes with no sound, so two jobs share one downId: the video file
        // and a separate title.m4a audio file. All other picks make a single job carrying the
        // requested format.
        if(onlyVideo) {
            jsonInfo = new JSONObject();
            jsonInfo.put("videoId",selectedVideoId);
            jsonInfo.put("url",chosen.getString("url"));
            jsonInfo.put("format","video");
            jsonInfo.put("downId",downId);
            jsonInfo.put("fileName",fileName + "." + chosen.getString("suffix"));
            jsonInfo.put("ext",chosen.getString("suffix"));
            jsonInfo.put("thumb",selectedThumb);

            audioJob = new JSONObject();
            audioJob.put("videoId",selectedVideoId);
            audioJob.put("url",m4aJson.getString("url"));
            audioJob.put("format","audio");
            audioJob.put("downId",downId);
            audioJob.put("fileName",fileName + ".m4a");
            audioJob.put("ext",m4aJson.getString("suffix"));

            download.put(jsonInfo);
            download.put(audioJob);
        }else{
            jsonInfo = new JSONObject();
            jsonInfo.put("videoId",selectedVideoId);
            jsonInfo.put("url",chosen.getString("url"));
            jsonInfo.put("format",format);
            jsonInfo.put("downId",downId);
            jsonInfo.put("fileName",fileName + "." + chosen.getString("suffix"));
            jsonInfo.put("ext",chosen.getString("suffix"));
            jsonInfo.put("thumb",selectedThumb);

            download.put(jsonInfo);
        }

        // Registers the job as an active download at progress "0", then starts the service with
        // the job array's JSON text.
        JSONObject item = new JSONObject();
        item.put("downid", downId);
        item.put("gubun", "ready");
        item.put("progress", "0");
        item.put("filename", "");
        App.upsertActiveDownload(item);
        App.startDownloadService(download + "");
    }

    // 360p mp4 주소를 찾음
    public static String findUrlByQuality(String type,JSONArray jsonUrlArray) throws JSONException {
        String res = "";
        JSONObject entry = new JSONObject();
        for(int i=0;i<jsonUrlArray.length();i++){
            entry = jsonUrlArray.getJSONObject(i);
            String oformat = entry.getString("format");
            String suffix = entry.getString("suffix");
            String rev = entry.getString("rev");
            String u0 = entry.getString("url");
            Long byte0 = entry.getLong("byte");
            if(type.equals("music")) {
                if(suffix.equals("mp4") && rev.equals("360p")) {
                    return u0;
                }
            }else if(type.equals("video")){
                if(suffix.equals("mp4") && rev.equals("360p")) {
                    return u0;
                }
            }
        }

        return res;
    }

    //정보 request 함수
    public static String fetchVideoInfo(String videoId) throws JSONException {
        String videoLink = "https://www.youtube.com/watch?v=" + videoId;
        return exporter.buildStreamJson(videoLink);
    }

    // 유튜브 링크에서 id부분만 추출
    public static String extractVideoId(String ytUrl) {
        String vId = "";
        if(TextUtils.isEmpty(ytUrl)) return vId;

        String pattern = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(ytUrl);

        if(matcher.matches()){
            String cVId=  matcher.group(7);
            if(cVId != null && cVId.length() == 11)
                vId=  cVId;
        }

        if(TextUtils.isEmpty(vId))
            if(ytUrl.contains("youtu.be/")){
                vId = (ytUrl.split("youtu.be/"))[1];
                if(vId.contains("?")){
                    vId = (vId.split("\\?"))[0];
                }
            }

        return vId;
    }

    public static Bitmap getThumbnail(String path) {
        Bitmap thumbnail = null;
        // The extension is upper-cased, so ".Mp3" counts as MP3. Other types and any exception
        // give null. path is a name inside the download folder.
        String ext = FilenameUtils.getExtension(path).toUpperCase();
        if(ext.equals("MP3")) {
            try {
                thumbnail = getAlbumArt(path);
            } catch (Exception e) {
            }
        } else if(ext.equals("MP4")) {
            try {
                thumbnail = ThumbnailUtils.createVideoThumbnail(App.downloadDirPath + "/" + path, MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (Exception e) {
            }
        }
        return thumbnail;
    }

    // 다운로드 완료된 mp3 의 태그를 읽어 목록에 추가
    public static void processMp3(String downName) throws InvalidDataException, UnsupportedTagException, IOException {
        Mp3File mp3File = new Mp3File(App.downloadDirPath + "/" + downName);
        DownloadEntry downloadData = new DownloadEntry();
        // The index is the list size before adding, which keeps each entry's getIndex equal to its
        // position, as embedBitmapCover relies on.
        downloadData.setIndex(App.downloadItems.size());
        downloadData.setLength(formatDuration(mp3File.getLengthInSeconds()));
        downloadData.setFileName(downName);
        downloadData.setLastModified(new File(App.downloadDirPath + "/" + downName).lastModified());
        downloadData.setThumbnail(getThumbnail(downName));
        App.downloadItems.add(downloadData);
    }

    // 다운로드 완료된 mp3 를 미디어 스캔
    public static void registerMp3(String downName) {
        // Joins the download folder and the name, and scans that path, so downName must be
        // relative to that folder.
        scanMedia(App.downloadDirPath + "/" + downName);
    }
}
