/*
 * Shows one video's details and download choices, and loads its available formats in the
 * background. onCreate reads the video from intent extras, wires views and listeners, starts
 * loadFormatsAsync, and chooses between the info panel and a download popup driven by
 * configuration. loadFormats runs on an io thread. It parses the format list into the shared
 * formats array and posts one Reveal runnable per recognised entry through handler, so the rows
 * change on the main thread. onClick reads the same formats array for preview playback, the video
 * player and download queueing; sound and video act only once that array has entries.
 */
package com.lorlarix.bmm823;

import app.core.MediaUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

public class tubeViewActivity extends Activity implements View.OnClickListener {

    ProgressBar progressBar, playProgressBar;
    /**
     * These are filled from the intent extras in onCreate. videoId keys the format fetch and the
     * YouTube links, and title and thumbUrl go with every queued download.
     */
    public String title = "", videoId = "", playTime = "", thumbUrl = "";
    ImageView backgroundImage;
    public NestedScrollView scrollView;
    ImageView videoButton, soundButton, youtubeButton;
    /**
     * Each row is made visible by its matching Reveal runnable when loadFormats finds an entry for
     * it, and each row sends its clicks to onClick.
     */
    LinearLayout mp3Row, m4aRow, webmRow, mp1080Row, mp720Row, mp360Row;
    TextView mp3Label, mp3Detail, mp3Size, m4aLabel, m4aDetail, m4aSize;
    TextView webmLabel, webmDetail, webmSize;
    TextView mp1080Label, mp1080Detail, mp1080Size;
    TextView mp720Label, mp720Detail, mp720Size;
    TextView mp360Label, mp360Detail, mp360Size;
    RelativeLayout downPopLayout, infoLayout;
    ImageView popupImage, popup1Image, popup2Image;
    LinearLayout popup1Layout, popup2Layout;
    private HtmlTextView closeText;
    /**
     * Holds the subscription of the current format load. loadFormatsAsync disposes any earlier one
     * before replacing it, and onDestroy disposes it as well.
     */
    public Disposable disposable;
    /**
     * It is created with the activity on the main thread, so it is bound to the main looper.
     * Runnables that loadFormats posts here from the io thread can therefore safely touch views.
     */
    Handler handler = new Handler();
    /**
     * loadFormatsAsync replaces it with an empty array, loadFormats then fills it with the fetched
     * list, and onClick reads it. An empty array means nothing has loaded yet or parsing failed.
     */
    JSONArray formats = new JSONArray();

    /**
     * Targets for the two popup panels, read from the downloadPop configuration. An empty link
     * makes openPopupLink return without doing anything.
     */
    String link1 = "", link2 = "";
    int startIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any IllegalStateException from the orientation request is swallowed, so setup
            // carries on in whatever orientation the window ends up with.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
        }
        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_tubeview);

        //배경이미지
        backgroundImage = findViewById(R.id.bg);
        MediaUtils.setBackground(this, App.theme, backgroundImage);

        scrollView = findViewById(R.id.scroll_view);
        playProgressBar = findViewById(R.id.play_progress_bar);
        int mColor = 0xccffffff;
        // Tints the playback spinner's indeterminate drawable by multiplying its colors with
        // mColor.
        playProgressBar.getIndeterminateDrawable().setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);

        progressBar = findViewById(R.id.progress_bar);
        // The loading spinner takes App.accentColor1, which must be a string that Color.parseColor
        // accepts, or the call throws.
        progressBar.getIndeterminateDrawable().
                setColorFilter(Color.parseColor(App.accentColor1), PorterDuff.Mode.MULTIPLY);

        HtmlTextView downFileText = findViewById(R.id.downfile);
        downFileText.setTypeface(App.fontNexa);
        // The first letter of each word is rendered white and bold, and the rest keeps the view's
        // default color.
        downFileText.setHtml("<font color='#ffffff'><b>D</b></font>OWN <font color='#ffffff'><b>F</b></font>ILE", new HtmlResImageGetter(downFileText));

        HtmlTextView guideText = findViewById(R.id.guide);
        guideText.setTypeface(App.fontNexa);
        guideText.setHtml("<font color='#ffffff'><b>G</b></font>UIDE", new HtmlResImageGetter(guideText));

        closeText = findViewById(R.id.close);
        closeText.setTypeface(App.fontNexa);
        // The whole close label uses the accent color, with only the C in bold.
        closeText.setHtml("<font color='" + App.accentColor1 + "'><b>C</b>LOSE</font>", new HtmlResImageGetter(closeText));


        Intent intent = getIntent();
        title = intent.getExtras().getString("title");
        videoId = intent.getExtras().getString("videoid");
        playTime = intent.getExtras().getString("playtime");
        thumbUrl = intent.getExtras().getString("thumb");

        ShapedImageView thumbView = findViewById(R.id.thumb);
        Glide.with(this).load(thumbUrl).into(thumbView);

        TextView playTimeText = findViewById(R.id.playtime);
        playTimeText.setTypeface(App.fontNexa, Typeface.BOLD);
        playTimeText.setText(playTime);

        playTimeText.setTextColor(Color.parseColor(App.accentColor1));

        TextView titleText = findViewById(R.id.title);
        titleText.setTypeface(App.fontNexa);

        // Only the first character is made bold and white. With an empty title, setSpan over the
        // range 0..1 throws, and the catch falls back to setting the plain title.
        try {
            SpannableString ss = new SpannableString(title);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            titleText.setText(ss);
        } catch (Exception e) {
            titleText.setText(title);
        }

        videoButton = findViewById(R.id.video);
        soundButton = findViewById(R.id.sound);
        youtubeButton = findViewById(R.id.youtube);

        mp3Row = findViewById(R.id.mp3);
        mp3Label = findViewById(R.id.mp3Text1);
        mp3Detail = findViewById(R.id.mp3Text2);
        mp3Size = findViewById(R.id.mp3Text3);

        m4aRow = findViewById(R.id.m4a);
        m4aLabel = findViewById(R.id.m4aText1);
        m4aDetail = findViewById(R.id.m4aText2);
        m4aSize = findViewById(R.id.m4aText3);

        webmRow = findViewById(R.id.webm);
        webmLabel = findViewById(R.id.webmText1);
        webmDetail = findViewById(R.id.webmText2);
        webmSize = findViewById(R.id.webmText3);

        mp1080Row = findViewById(R.id.mp41080);
        mp1080Label = findViewById(R.id.mp41080Text1);
        mp1080Detail = findViewById(R.id.mp41080Text2);
        mp1080Size = findViewById(R.id.mp41080Text3);

        mp720Row = findViewById(R.id.mp4720);
        mp720Label = findViewById(R.id.mp4720Text1);
        mp720Detail = findViewById(R.id.mp4720Text2);
        mp720Size = findViewById(R.id.mp4720Text3);

        mp360Row = findViewById(R.id.mp4360);
        mp360Label = findViewById(R.id.mp4360Text1);
        mp360Detail = findViewById(R.id.mp4360Text2);
        mp360Size = findViewById(R.id.mp4360Text3);

        // Audio rows make their label bold and video rows make their detail line bold; the size
        // text stays normal in every row.
        mp3Label.setTypeface(App.fontNexa, Typeface.BOLD);
        mp3Detail.setTypeface(App.fontNexa, Typeface.NORMAL);
        mp3Size.setTypeface(App.fontNexa, Typeface.NORMAL);

        m4aLabel.setTypeface(App.fontNexa, Typeface.BOLD);
        m4aDetail.setTypeface(App.fontNexa, Typeface.NORMAL);
        m4aSize.setTypeface(App.fontNexa, Typeface.NORMAL);

        webmLabel.setTypeface(App.fontNexa, Typeface.BOLD);
        webmDetail.setTypeface(App.fontNexa, Typeface.NORMAL);
        webmSize.setTypeface(App.fontNexa, Typeface.NORMAL);

        mp1080Label.setTypeface(App.fontNexa, Typeface.NORMAL);
        mp1080Detail.setTypeface(App.fontNexa, Typeface.BOLD);
        mp1080Size.setTypeface(App.fontNexa, Typeface.NORMAL);

        mp720Label.setTypeface(App.fontNexa, Typeface.NORMAL);
        mp720Detail.setTypeface(App.fontNexa, Typeface.BOLD);
        mp720Size.setTypeface(App.fontNexa, Typeface.NORMAL);

        mp360Label.setTypeface(App.fontNexa, Typeface.NORMAL);
        mp360Detail.setTypeface(App.fontNexa, Typeface.BOLD);
        mp360Size.setTypeface(App.fontNexa, Typeface.NORMAL);

        downPopLayout = findViewById(R.id.downPop);
        infoLayout = findViewById(R.id.infoWrap);

        popupImage = findViewById(R.id.popup);
        popup1Layout = findViewById(R.id.popup1Wrap);
        popup2Layout = findViewById(R.id.popup2Wrap);
        popup1Image = findViewById(R.id.popup1);
        popup2Image = findViewById(R.id.popup2);

        // The activity is the single click listener for all these views, and onClick dispatches on
        // the view id.
        closeText.setOnClickListener(this);
        guideText.setOnClickListener(this);

        videoButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);

        mp3Row.setOnClickListener(this);
        m4aRow.setOnClickListener(this);
        webmRow.setOnClickListener(this);
        mp1080Row.setOnClickListener(this);
        mp720Row.setOnClickListener(this);
        mp360Row.setOnClickListener(this);

        popup1Layout.setOnClickListener(this);
        popup2Layout.setOnClickListener(this);

        // download popup settings: image base name and extension, on/off flag and the two links
        JSONObject downPop = new JSONObject();

        String file = "", usedYn = "", popImgUrl = "", popImgUrl1 = "", popImgUrl2 = "";
        link1 = "";
        link2 = "";
        try {
            // getString throws on any missing key, which leaves that value and every later one at
            // its empty default. If the failure comes before used is read, usedYn stays empty and
            // the info panel is shown.
            downPop = App.appConfig.getJSONObject("downloadPop");

            file = org.apache.commons.io.FilenameUtils.getBaseName(downPop.getString("img"));
            String ext = org.apache.commons.io.FilenameUtils.getExtension(downPop.getString("img"));
            usedYn = downPop.getString("used");
            // Example: an img of "pop.png" gives the base name pop and the extension png, so the
            // three images are pop_1.png, pop_2.png and pop_3.png under the downpop path of the
            // config server.
            popImgUrl = App.configServer() + "/app/tube/downpop/" + file + "_1." + ext;
            popImgUrl1 = App.configServer() + "/app/tube/downpop/" + file + "_2." + ext;
            popImgUrl2 = App.configServer() + "/app/tube/downpop/" + file + "_3." + ext;
            link1 = downPop.getString("link1");
            link2 = downPop.getString("link2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The format load starts before a panel is chosen, so it runs whether or not the popup
        // appears.
        loadFormatsAsync(startIndex);

        // The popup appears only when used is exactly Y, both remaining counts are above zero and
        // App.downloadPopShown is not yet set. For example, an open count of 1, a close count of 3
        // and not yet shown brings up the popup and stores an open count of 0, so the next opening
        // shows the info panel.
        if (!usedYn.equals("Y") || App.downloadPopOpenCount <= 0 || App.downloadPopCloseCount <= 0 || App.downloadPopShown) {
            infoLayout.setVisibility(View.VISIBLE);
            downPopLayout.setVisibility(View.GONE);
        } else {
            App.setDownloadPopCounts(--App.downloadPopOpenCount, App.downloadPopCloseCount);
            // DiskCacheStrategy.NONE keeps these images out of Glide's disk cache, so each display
            // fetches them again from the server.
            Glide.with(this).load(popImgUrl).diskCacheStrategy(DiskCacheStrategy.NONE).into(popupImage);
            Glide.with(this).load(popImgUrl1).diskCacheStrategy(DiskCacheStrategy.NONE).into(popup1Image);
            Glide.with(this).load(popImgUrl2).diskCacheStrategy(DiskCacheStrategy.NONE).into(popup2Image);

            // The loading spinner is hidden as soon as the popup shows, even though the format
            // load is still running.
            progressBar.setVisibility(View.INVISIBLE);

            infoLayout.setVisibility(View.GONE);
            downPopLayout.setVisibility(View.VISIBLE);

            // Marks the popup as shown, so later openings skip it for as long as this App state
            // lasts.
            App.downloadPopShown = true;
        }
    }

    /**
     * Cancels any earlier load and clears formats, then runs loadFormats on an io thread and
     * delivers its result on the main thread. Both the success and the error path end in
     * hideProgress, so the spinner disappears however the load ends. The doOn hooks only write log
     * lines.
     */
    public void loadFormatsAsync(int fin) {
        if (disposable != null)
            disposable.dispose();

        formats = new JSONArray();
        disposable =
                Observable.fromCallable(this::loadFormats)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(tubeViewActivity::logNext)
                        .doOnComplete(tubeViewActivity::logComplete)
                        .doOnError(tubeViewActivity::logError)
                        .subscribe(this::hideProgress, err -> hideProgress(false));
    }

    /**
     * Runs off the main thread. It parses the fetched text as a JSON array into formats, and for
     * each entry posts the Reveal runnable that matches its suffix and, for mp4, its rev
     * resolution. Every entry must carry format, suffix, rev, url and a numeric byte; a missing
     * key throws JSONException, which ends the loop and reaches the error path, while rows already
     * posted stay visible. Suffixes or mp4 resolutions that match nothing here are skipped.
     */
    private Boolean loadFormats() throws JSONException {
        String formatText = MediaUtils.fetchVideoInfo(videoId);
        formats = new JSONArray(formatText);

        Log.i("abc", "infoarray => " + formats.length());
        for (int j = 0; j < formats.length() ; j++) {
            JSONObject vinfo = formats.getJSONObject(j);
            Log.i("abc", "channel => " + vinfo);

            String ext = vinfo.getString("format");
            String suffix = vinfo.getString("suffix");
            String reso = vinfo.getString("rev");
            String url = vinfo.getString("url");

            long fileSize = vinfo.getLong("byte");
            // The size text is computed for every entry, although the mp3 runnable takes none.
            String sizeText = MediaUtils.formatFileSize(fileSize);

            // A later entry with the same suffix and resolution posts again and overwrites that
            // row's size label.
            if(suffix.equals("mp3")) {
                handler.post(new Mp3Reveal(this));
            } else if(suffix.equals("m4a")) {
                handler.post(new M4aReveal(this, sizeText));
            } else if(suffix.equals("webm")) {
                handler.post(new WebmReveal(this, sizeText));
            } else if(suffix.equals("mp4")) {
                if (reso.equals("1080p")) {
                    handler.post(new Mp1080Reveal(this, sizeText));
                } else if (reso.equals("720p")) {
                    handler.post(new Mp720Reveal(this, sizeText));
                } else if (reso.equals("360p")) {
                    handler.post(new Mp360Reveal(this, sizeText));
                }
            }
        }
        return false;
    }

    private static void logNext(Boolean b) {
        Log.d("onNext() ", "onNext");
    }

    private static void logComplete() {
        Log.d("onComplete()", "onComplete");
    }

    private static void logError(Throwable err) {
        Log.e("abc", "에러 =>" + err.getMessage());
    }

    /**
     * Ignores its argument. It is called on both success and error to hide the loading spinner.
     */
    private void hideProgress(Boolean b) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses link1 for 1 and link2 for any other number, then acts on what the link contains. Links
     * with onesto and other plain links open through a view intent, Play links try the Play Store
     * app first, close records a dismissal, and an empty link does nothing.
     */
    public void openPopupLink(int num) {
        String link = "";
        if(num == 1) link = link1;
        else link = link2;

        Intent intent;
        if(link.contains("https://onesto")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else if(link.contains("https://play.google.com")) {
            try {
                // The whole link is appended after id=. If the Play Store app is missing,
                // ActivityNotFoundException falls back to a web address with the same appended
                // text.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link));
                intent.setPackage("com.android.vending");
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + link));
            }
        } else  if(link.equals("close")) {
            // Closing uses up one unit of the close count and returns to the info panel. Once that
            // count reaches zero, onCreate no longer shows the popup.
            App.downloadPopCloseCount --;
            App.setDownloadPopCounts(App.downloadPopOpenCount, App.downloadPopCloseCount);

            infoLayout.setVisibility(View.VISIBLE);
            downPopLayout.setVisibility(View.GONE);
            return;
        } else if(link.equals("")) {
            return;
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(final View v) {
        // Views whose id matches no case below are ignored.
        int vid = v.getId();

        Intent intent;
        switch(vid) {
            case R.id.close:
                finish();
                break;
            case R.id.popup1Wrap:
                openPopupLink(1);
                break;
            case R.id.popup2Wrap:
                openPopupLink(2);
                break;
            case R.id.guide:
                try {
                    // The guide address comes from the guide key of App.appConfig. A missing key
                    // is only logged, and nothing opens.
                    App.openInChrome(v, App.appConfig.getString("guide"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.youtube:
                try {
                    // Targets the YouTube app package first. Any failure, such as the app being
                    // absent, retries the same watch address without a package so that another
                    // viewer can handle it.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
                    intent.setPackage("com.google.android.youtube");
                    startActivity(intent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                }
                break;
            case R.id.sound:
                try {
                    // Sound toggles a preview, but only once formats has entries. If
                    // App.previewPlaying is set, it stops playback and restores the icon;
                    // otherwise it swaps the icon for a spinner and starts playback one second
                    // later.
                    if (formats.length() > 0) {
                        if (App.previewPlaying) {
                            MediaUtils.stopPlayer();
                            Glide.with(v.getContext()).load(R.drawable.tubeview_sound).into(soundButton);
                        } else {
                            soundButton.setVisibility(View.INVISIBLE);
                            playProgressBar.setVisibility(View.VISIBLE);

                            // The one-second delay runs on a new Handler created on the main
                            // thread. The music URL is looked up from formats only when the delay
                            // fires, and a JSON error at that point is only logged.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        String url = MediaUtils.findUrlByQuality("music", formats);
                                        MediaUtils.playPreview(v.getContext(), url, soundButton, playProgressBar);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1000);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the toggle hides the spinner and puts the sound icon back
                    // in place, visible again.
                    e.printStackTrace();
                    playProgressBar.setVisibility(View.INVISIBLE);
                    Glide.with(v.getContext()).load(R.drawable.tubeview_sound).into(soundButton);
                    soundButton.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case R.id.video:
                try {
                    // Passes the URL picked for video quality to videoplayActivity as the filename
                    // extra. Nothing happens while formats is empty.
                    if (formats.length() > 0) {
                        intent = new Intent(v.getContext(), videoplayActivity.class);
                        intent.putExtra("filename", MediaUtils.findUrlByQuality("video", formats));
                        v.getContext().startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // Each download row opens DownFileActivity and then queues a download for its own
            // suffix from the current formats. The mp3, m4a and webm rows pass an empty
            // resolution, and each mp4 row passes its own resolution.
            case R.id.mp3:
                try {
                    intent = new Intent(this, DownFileActivity.class);
                    startActivity(intent);
                    MediaUtils.queueDownloads("mp3", "", formats, title, thumbUrl, videoId, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.m4a:
                try {
                    intent = new Intent(this, DownFileActivity.class);
                    startActivity(intent);
                    MediaUtils.queueDownloads("m4a", "", formats, title, thumbUrl, videoId, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.webm:
                try {
                    intent = new Intent(this, DownFileActivity.class);
                    startActivity(intent);
                    MediaUtils.queueDownloads("webm", "", formats, title, thumbUrl, videoId, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.mp41080:
                try {
                    intent = new Intent(this, DownFileActivity.class);
                    startActivity(intent);
                    // Only the 1080p entries of the mp4 suffix are requested here, and the 720p
                    // and 360p rows below follow the same pattern.
                    MediaUtils.queueDownloads("mp4", "1080p", formats, title, thumbUrl, videoId, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.mp4720:
                try {
                    intent = new Intent(this, DownFileActivity.class);
                    startActivity(intent);
                    MediaUtils.queueDownloads("mp4", "720p", formats, title, thumbUrl, videoId, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.mp4360:
                try {
                    intent = new Intent(this, DownFileActivity.class);
                    startActivity(intent);
                    MediaUtils.queueDownloads("mp4", "360p", formats, title, thumbUrl, videoId, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * These lifecycle hooks only defer to the base class.
     */
    @Override
    protected void onPause() {
        super.onPause();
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
    protected void onDestroy() {
        super.onDestroy();

        // Stops any preview still playing so audio does not outlive the screen, and the format
        // load.
        MediaUtils.stopPlayer();
        if (disposable != null)
            disposable.dispose();
    }
}
