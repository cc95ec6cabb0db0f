/*
 * Shows a list of media files, each row with a styled file name, an HTML info line and a
 * thumbnail, and opens an audio or a video viewer on tap. onBindViewHolder passes each item to
 * MediaViewHolder.bindItem, which builds the text on the calling thread and queues loadThumbnail
 * on the workers pool. loadThumbnail either posts a cached drawable back through mainHandler or
 * starts a Glide load into one of six target classes that post the image to the row. setImageCache
 * has to run before the first bind, because loadThumbnail reads imageCache without a null check.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.DownFileActivity;
import com.lorlarix.bmm823.R;
import com.lorlarix.bmm823.fileViewAudio;
import com.lorlarix.bmm823.fileViewVideo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import org.apache.commons.io.FilenameUtils;

import databinding.ItemBinding;
import cache.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.MediaViewHolder> {
    /**
     * A separate list seeded with a copy of the items; resetVisibleItems refills it from allItems.
     */
    List<MediaBrowserCompat.MediaItem> visibleItems = new ArrayList<>();
    /**
     * Holds the caller's own list rather than a copy, so row count and binding follow any change
     * the caller makes to it.
     */
    List<MediaBrowserCompat.MediaItem> allItems;
    androidx.activity.result.ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;
    private ItemClickListener clickListener;
    private SelectionListener selectionListener;
    Context context;
    private int displayMode;
    ImageCache imageCache;
    Pattern numericPattern;
    int coverSizePx;
    Drawable defaultCover;
    /**
     * One thread fewer than the core count when there are more than two cores, otherwise one: 8
     * cores give 7 threads, and 2 cores give 1.
     */
    ExecutorService workers = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() > 2 ? Runtime.getRuntime().availableProcessors() - 1 : 1);
    /**
     * Carries thumbnail updates from worker threads and Glide callbacks back to the UI thread, the
     * only thread allowed to touch the views.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every file path built here is this directory plus the item title, so titles are taken as
     * file names in that folder.
     */
    String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

    public MediaListAdapter(Context context, androidx.activity.result.ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher, List<MediaBrowserCompat.MediaItem> items, int displayMode) {
        this.allItems = items;
        this.intentSenderLauncher = intentSenderLauncher;
        this.visibleItems.addAll(items);
        this.context = context;
        this.displayMode = displayMode;
        // Thumbnail size is 50 dp in pixels, for example 150 px at density 3.0; the cast drops any
        // fraction.
        coverSizePx = (int) (50 * context.getResources().getDisplayMetrics().density);
        // Shared fallback image, also stored in imageCache for items whose load failed or that are
        // neither MP3 nor MP4.
        defaultCover = context.getDrawable(R.drawable.empty_albumart);
        // Compiled once and reused by every loadThumbnail call to test whether a media id ends in
        // digits only.
        numericPattern = Pattern.compile("[0-9]+");
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemBinding itemBinding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new MediaViewHolder(itemBinding);
    }

    /**
     * Clearing first keeps repeated calls from stacking duplicate entries.
     */
    public void resetVisibleItems() {
        visibleItems.clear();
        visibleItems.addAll(allItems);
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public int getItemCount() {
        // Counts allItems, the same list onBindViewHolder indexes, so every position stays in
        // range.
        return allItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        holder.bindItem(allItems.get(position), displayMode);
        // Switches the icon of the activity's static go-to-top button by bound position: position
        // 19 gets gotop_1, and 20 or above gets gotop_2.
        if (position >= 20) DownFileActivity.goTopButton.setImageResource(R.drawable.gotop_2);
        else DownFileActivity.goTopButton.setImageResource(R.drawable.gotop_1);
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        ItemBinding binding;
        final MediaListAdapter adapter = MediaListAdapter.this;
        // The media id of the item this row shows now; a thumbnail that arrives for an earlier
        // item is dropped.
        String boundId;

        MediaViewHolder(ItemBinding itemBinding) {
            super(itemBinding.getRoot());
            binding = itemBinding;
        }

        void bindItem(MediaBrowserCompat.MediaItem item, int displayMode) {
            // Set before anything else, so that a thumbnail still in flight for this row's
            // previous item fails the boundId check in the targets and in showCachedCover.
            boundId = item.getMediaId();
            try {
                // MP3, M4A and WEBM open the audio viewer and any other extension opens the video
                // viewer. The name is stored in App.currentFileName before the launch.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String fileName = String.valueOf(item.getDescription().getTitle());
                        String extension = FilenameUtils.getExtension(fileName).toUpperCase();
                        App.currentFileName = fileName;
                        Intent intent;
                        if (extension.equals("MP3") || extension.equals("M4A") || extension.equals("WEBM")) intent = new Intent(view.getContext(), fileViewAudio.class);
                        else  intent = new Intent(view.getContext(), fileViewVideo.class);
                        intent.putExtra("filename", fileName);
                        intent.putExtra("mediaId", item.getMediaId());
                        view.getContext().startActivity(intent);
                    }
                });
                // Title and subtitle go through String.valueOf, so a missing value becomes the
                // text "null" rather than null.
                String fileName = String.valueOf(item.getDescription().getTitle());
                String caption = String.valueOf(item.getDescription().getSubtitle());
                String baseName = FilenameUtils.getBaseName(fileName);
                // Upper-cased so that "song.mp3" and "song.MP3" both match "MP3" below.
                String extension = FilenameUtils.getExtension(fileName).toUpperCase();
                String acColor = "";
                // Theme 8 colors the AUDIO and VIDEO labels with the second accent color; every
                // other theme uses the first.
                if (App.theme == 8) acColor = App.accentColor2;
                else acColor = App.accentColor1;
                try {
                    SpannableString spannableString = new SpannableString(baseName);
                    // Spans cover the first character only; on an empty base name the end of 1 is
                    // past the length, setSpan throws, and the catch sets plain text instead.
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    binding.title.setText(spannableString);
                } catch (Exception e) {
                    binding.title.setText(baseName);
                }
                // Filled for MP4 only, in pixels.
                int videoHeight = 0;
                String quality = "";
                String kind = "";
                String format = "";
                String header = "";
                // Only MP3 fills header. Other types leave it empty, so their info line starts with
                // a space.
                if (extension.equals("MP3")) {
                    kind = "<font color='"+acColor+"'><b>AUDIO</b></font>";
                    format = "<b>M</b>P3";
                    header = MediaUtils.boldFirstChar(caption);
                } else if (extension.equals("M4A")) {
                    kind = "<font color='"+acColor+"'>"
                            +"<b>"+"AUDIO"+"</b>"+"</font>";
                    format = "<b>M</b>4A";
                } else if (extension.equals("WEBM")) {
                    kind = "<font color='"+acColor+"'>" +"<b>"+"AUDIO"+"</b>"+"</font>";
                    format = "<b>W</b>EBM";
                } else if (extension.equals("MP4")) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(downloadDir + "/" + item.getDescription().getTitle());
                        // extractMetadata gives null when the file has no height entry;
                        // Integer.valueOf then throws and the catch blanks kind and format.
                        videoHeight = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        // Heights of 720 pixels and more count as HD: 1080 gives "HD", and 480
                        // gives "SD".
                        if (videoHeight>=720)  quality = "HD";
                        else quality = "SD";
                        mmr.release();
                        kind = "<font color='"+acColor+"'>"+"<b>VIDEO</b>"+"</font>"+" "+quality;
                        format = "<b>M</b>P4";
                    } catch (Exception e) {
                        // Releases the retriever on this path, since the release above is skipped
                        // when setDataSource or the parse throws.
                        try { mmr.release(); } catch (Exception ignored) {}
                        kind = "";
                        format = "";
                    }
                }
                // Built even when parts are empty: an M4A row gives " <b>M</b>4A " followed by the
                // AUDIO label, and an unlisted type such as MKV gives two spaces.
                String info = header+" "+format+" "+kind;
                binding.info.setHtml(info);
                binding.info.setMovementMethod(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so the fonts are applied even when building the text failed.
            binding.title.setTypeface(App.fontNexa, Typeface.NORMAL);
            binding.info.setTypeface(App.fontNexa, Typeface.NORMAL);
            // Thumbnail work leaves the binding thread; fast scrolling can queue several loads for
            // one row, and only the one matching boundId is drawn.
            workers.execute(() -> {
                loadThumbnail(item);
            });
        }

        private void loadThumbnail(MediaBrowserCompat.MediaItem item) {
            // A cache hit skips Glide. Only the default and video targets write to imageCache, so
            // MP3 rows reach this branch on every bind.
            if (imageCache.drawables.get(item.getDescription().getMediaId()) == null) {
                String fileName = String.valueOf(item.getDescription().getTitle());
                String extension = FilenameUtils.getExtension(fileName).toUpperCase();
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                boolean isNumericId = false;
                // Splits on '/' or '|': the id "music/42" ends in "42" and counts as numeric,
                // while "music|a42" ends in "a42" and does not.
                String[] idParts = item.getDescription().getMediaId().split("[/|]");
                // Embedded art is only read when the last segment of the media id is numeric
                Matcher matcher = numericPattern.matcher(idParts[idParts.length - 1]);
                if (matcher.matches()) isNumericId = true;
                try {
                    if (extension.equals("MP3")) {
                       if (isNumericId) mmr.setDataSource(downloadDir + "/" + item.getDescription().getTitle());
                        // getEmbeddedPicture gives null when the file has no art; Glide then
                        // reports a failed load, and the target shows defaultCover.
                        byte[] albumArt = mmr.getEmbeddedPicture();
                        // Style 1 uses circle crops and the Circle targets; any other style uses a
                        // centre crop with 10 dp rounded corners and the Rect targets, which set a
                        // matching background.
                        if (App.style == 1) {
                            Glide.with(context)
                                    .load(albumArt)
                                    .circleCrop()
                                    .into(new CircleAudioCoverTarget(this, coverSizePx, coverSizePx, item));
                        } else {
                            Glide.with(context)
                                    .load(albumArt)
                                    .transform(new CenterCrop(), new RoundedCorners(MediaUtils.dpToPx(context, 10.0F)))
                                    .into(new RectAudioCoverTarget(this, coverSizePx, coverSizePx, item));
                        }

                    } else if (extension.equals("MP4")) {
                        if (App.style == 1) {
                            // Glide decodes a frame from the video path itself; the retriever is
                            // not used in this branch.
                            Glide.with(context)
                                    .load(downloadDir + "/" + fileName)
                                    .circleCrop()
                                    .into(new CircleVideoFrameTarget(this, coverSizePx, coverSizePx, item));
                        } else {
                            Glide.with(context)
                                    .load(downloadDir + "/" + fileName)
                                    .transform(new CenterCrop(), new RoundedCorners(MediaUtils.dpToPx(context, 10.0F)))
                                    .into(new RectVideoFrameTarget(this, coverSizePx, coverSizePx, item));
                        }
                    } else {
                        // Every other extension, M4A and WEBM included, loads the shared
                        // defaultCover so that it gets the same crop and background as real art.
                        if (App.style == 1) {
                            Glide.with(context)
                                    .load(defaultCover)
                                    .circleCrop()
                                    .into(new CircleDefaultCoverTarget(this, coverSizePx, coverSizePx, item));
                        } else {
                            Glide.with(context)
                                    .load(defaultCover)
                                    .transform(new CenterCrop(), new RoundedCorners(MediaUtils.dpToPx(context, 10.0F)))
                                    .into(new RectDefaultCoverTarget(this, coverSizePx, coverSizePx, item));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the video and default branches where no data
                    // source was set.
                    try { mmr.release(); } catch (Exception ignored) {}
                }
            } else {
                // The cached drawable is looked up again on the main thread when drawing, rather
                // than being captured here.
                mainHandler.post(() -> showCachedCover(item));
            }
        }

        private void showCachedCover(MediaBrowserCompat.MediaItem item) {
            // Drops the cached image if the row was rebound to another item while the post waited.
            if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(imageCache.drawables.get(item.getDescription().getMediaId()));
        }
    }
}
