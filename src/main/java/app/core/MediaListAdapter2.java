/*
 * Shows a list of downloaded media files as rows with a styled name, an HTML info line and a
 * thumbnail, and opens an audio or video screen when a row is tapped. The RecyclerView calls
 * onBindViewHolder, which hands the row to MediaViewHolder.bind; bind fills the text on the
 * calling thread and then queues loadThumbnail on a small thread pool. loadThumbnail either posts
 * a drawable already held in the shared ImageCache or starts a Glide load whose target posts the
 * result back through the main-looper Handler. Each row records the media id it shows, and every
 * posted update checks that id first, so a result for an earlier item never reaches a reused row.
 * setCache must be called before the first row binds, because loadThumbnail reads the cache
 * without a null check.
 */
package app.core;

import android.annotation.SuppressLint;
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
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.MainActivity;
import com.lorlarix.bmm823.R;
import com.lorlarix.bmm823.fileViewAudio;
import com.lorlarix.bmm823.fileViewVideo;
import com.lorlarix.bmm823.networkerrorActivity;
import com.lorlarix.bmm823.updateActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mpatric.mp3agic.Mp3File;

import databinding.ItemBinding;
import cache.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Row count and binding both read allItems, the caller's list held by reference, so adding to or
 * removing from that list changes what is shown once the adapter is notified.
 */
public class MediaListAdapter2 extends RecyclerView.Adapter<MediaListAdapter2.MediaViewHolder> {

    /**
     * A separate copy of the starting items; it is filled here and refilled by resetVisibleItems,
     * and no other method in this class reads it.
     */
    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
    List<MediaBrowserCompat.MediaItem> allItems;

    private ItemClickListener clickListener;
    private SelectionListener menuListener;
    ImageCache cache;
    private int displayMode;

    /**
     * Thumbnail edge in pixels, sized for a 50dp square; on a screen with density 2.0 this is 100,
     * and every Glide target is built with it for width and height.
     */
    int thumbSize;
    Context context;
    Drawable defaultArt, defaultArtCircle;
    ActivityResultLauncher<IntentSenderRequest> intentLauncher;
    /**
     * Leaves one core free on larger devices: with 8 cores the pool has 7 threads, while with 2 or
     * fewer cores it has a single thread, so thumbnail loads then run one after another.
     */
    ExecutorService executor = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors() > 2
                    ? Runtime.getRuntime().availableProcessors() - 1
                    : 1);
    /**
     * Glide targets and cache hits post through this handler, so thumbnail views are only touched
     * on the main thread even when work starts on an executor thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Compiled once here and reused by every loadThumbnail call to test whether a media id ends in
     * digits only.
     */
    Pattern numericPattern;
    /**
     * Base folder for every file read: each path is this folder, a slash, and the item's title
     * used as the file name.
     */
    String downloadDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
    ).getPath();

    public MediaListAdapter2(Context context, ActivityResultLauncher<IntentSenderRequest> intentLauncher,
                             List<MediaBrowserCompat.MediaItem> items,
                             ItemClickListener clickListener, SelectionListener menuListener,
                             int displayMode) {
        // Stores the caller's list itself, not a copy, so the count and bound rows follow later
        // changes to that list.
        this.allItems = items;
        this.intentLauncher = intentLauncher;

        this.items.addAll(items);

        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.context = context;
        this.displayMode = displayMode;
        // Converts 50dp to pixels with the display density, truncating any fraction.
        this.thumbSize = (int)(50 * context.getResources().getDisplayMetrics().density);
        this.defaultArt = context.getDrawable(R.drawable.empty_albumart);
        this.defaultArtCircle = context.getDrawable(R.drawable.empty_albumart_circle);

        numericPattern = Pattern.compile("[0-9]+");
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new MediaViewHolder(binding);
    }

    /**
     * Brings the copy back in line with allItems, dropping anything else that was put into it.
     */
    public void resetVisibleItems() {
        items.clear(); // Clear the current items
        items.addAll(allItems); // Add all items back
    }

    public void setCache(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public int getItemCount() {
        // Counts allItems, the same list onBindViewHolder indexes, so position is always in range
        // for it.
        return allItems.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        // The row is filled first; the button updates below run after it and do not affect the
        // row.
        holder.bind(allItems.get(position), displayMode);

        // Picks the go-to-top icon from the position just bound: positions 0 to 19 give gotop_1,
        // position 20 and beyond give gotop_2.
        int newIcon = (position < 20) ? R.drawable.gotop_1 : R.drawable.gotop_2;

        // Each of the three static buttons is set in its own try so that a button whose field is
        // not set, or whose update throws, does not stop the others.
        try {
            MainActivity.gotopButton.setImageResource(newIcon);
        } catch (Exception ignored) {}

        try {
            updateActivity.goTopButton.setImageResource(newIcon);
        } catch (Exception ignored) {}

        try {
            networkerrorActivity.topButton.setImageResource(newIcon);
        } catch (Exception ignored) {}
    }

    /**
     * Holds one inflated row and the six Glide target types; the targets are inner classes so they
     * can reach this row's binding and boundId.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        ItemBinding binding;
        // The media id of the item this row shows now; a thumbnail that arrives for an earlier
        // item is dropped.
        String boundId;

        MediaViewHolder(ItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        // -----------------------------
        // Glide thumbnail targets
        // -----------------------------

        private class DefaultCircleTarget extends CustomTarget<Drawable> {
            /**
             * The item this load was started for; every target in this row compares its media id
             * with boundId before changing the view.
             */
            final MediaItem item;
            DefaultCircleTarget(int width, int height, MediaItem item) { super(width, height); this.item = item; }
            /**
             * Shows the round placeholder only if the row still shows this item when the failure
             * is handled.
             */
            private void showDefault() { if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(defaultArtCircle); }
            private void showBitmap(Drawable bitmap) {
                if (!item.getMediaId().equals(boundId)) return;
                binding.thumbnail.setImageDrawable(bitmap);
                binding.thumbnail.setBackgroundResource(R.drawable.circle_white);
                // Multiplies the picture by a light grey, which darkens it evenly; the other
                // targets apply the same filter after their own background.
                binding.thumbnail.setColorFilter(Color.parseColor("#BDBDBD"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // The view update is posted, but the cache write below happens at once on the
                // calling thread, whether or not the row still shows this item.
                mainHandler.post(() -> showBitmap(resource));
                // Caching the result means the next bind of this media id skips Glide and goes
                // straight to applyCachedThumbnail.
                cache.drawables.put(item.getDescription().getMediaId(), resource);
            }

            /**
             * Nothing to undo here, since the finished drawable is kept in the cache and reused by
             * later binds.
             */
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {}

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                mainHandler.post(this::showDefault);
                // A failure is cached as the round default, so later binds of this id show it
                // without trying the load again.
                cache.drawables.put(item.getDescription().getMediaId(), defaultArtCircle);
            }
        }

        /**
         * Same flow as DefaultCircleTarget, but with the square default art and the rect_white
         * background, used when App.style is not 1.
         */
        private class DefaultRectTarget extends CustomTarget<Drawable> {
            final MediaItem item;
            DefaultRectTarget(int width, int height, MediaItem item) { super(width, height); this.item = item; }
            private void showDefault() { if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(defaultArt); }
            private void showBitmap(Drawable bitmap) {
                if (!item.getMediaId().equals(boundId)) return;
                binding.thumbnail.setImageDrawable(bitmap);
                binding.thumbnail.setBackgroundResource(R.drawable.rect_white);
                binding.thumbnail.setColorFilter(Color.parseColor("#BDBDBD"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                mainHandler.post(() -> showBitmap(resource));
                cache.drawables.put(item.getDescription().getMediaId(), resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {}

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                mainHandler.post(this::showDefault);
                cache.drawables.put(item.getDescription().getMediaId(), defaultArt);
            }
        }

        /**
         * Used for embedded MP3 cover art; unlike the default and video targets it never writes to
         * the cache, so the art is read from the file again on every bind.
         */
        private class CoverCircleTarget extends CustomTarget<Drawable> {
            final MediaItem item;
            CoverCircleTarget(int width, int height, MediaItem item) { super(width, height); this.item = item; }
            private void showDefault() { if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(defaultArtCircle); }
            private void showBitmap(Drawable bitmap) {
                if (!item.getMediaId().equals(boundId)) return;
                binding.thumbnail.setImageDrawable(bitmap);
                binding.thumbnail.setBackgroundResource(R.drawable.circle_white);
                binding.thumbnail.setColorFilter(Color.parseColor("#BDBDBD"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // Only the view is updated; no cache entry is written.
                mainHandler.post(() -> showBitmap(resource));
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Glide takes the drawable back here, so the row must stop drawing it.
                mainHandler.post(() -> { if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(placeholder); });
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // On failure the round default is shown if the row still shows this item; nothing
                // is cached, so the next bind tries again.
                mainHandler.post(this::showDefault);
            }
        }

        /**
         * Square form of CoverCircleTarget, with the square default art and rect_white background,
         * used when App.style is not 1.
         */
        private class CoverRectTarget extends CustomTarget<Drawable> {
            final MediaItem item;
            CoverRectTarget(int width, int height, MediaItem item) { super(width, height); this.item = item; }
            private void showDefault() { if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(defaultArt); }
            private void showBitmap(Drawable bitmap) {
                if (!item.getMediaId().equals(boundId)) return;
                binding.thumbnail.setImageDrawable(bitmap);
                binding.thumbnail.setBackgroundResource(R.drawable.rect_white);
                binding.thumbnail.setColorFilter(Color.parseColor("#BDBDBD"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                mainHandler.post(() -> showBitmap(resource));
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Glide takes the drawable back here, so the row must stop drawing it.
                mainHandler.post(() -> { if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(placeholder); });
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                mainHandler.post(this::showDefault);
            }
        }

        /**
         * Receives a frame Glide decodes from an MP4 in the download folder; results and failures
         * are cached the same way as in DefaultCircleTarget.
         */
        private class VideoCircleThumbTarget extends CustomTarget<Drawable> {
            final MediaItem item;
            VideoCircleThumbTarget(int width, int height, MediaItem item) { super(width, height); this.item = item; }
            private void showDefault() { if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(defaultArtCircle); }
            private void showBitmap(Drawable bitmap) {
                if (!item.getMediaId().equals(boundId)) return;
                binding.thumbnail.setImageDrawable(bitmap);
                binding.thumbnail.setBackgroundResource(R.drawable.circle_white);
                binding.thumbnail.setColorFilter(Color.parseColor("#BDBDBD"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                mainHandler.post(() -> showBitmap(resource));
                cache.drawables.put(item.getDescription().getMediaId(), resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {}

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                mainHandler.post(this::showDefault);
                cache.drawables.put(item.getDescription().getMediaId(), defaultArtCircle);
            }
        }

        /**
         * Square form of VideoCircleThumbTarget, with the square default art and rect_white
         * background; it caches results and failures the same way.
         */
        private class VideoRectThumbTarget extends CustomTarget<Drawable> {
            final MediaItem item;
            VideoRectThumbTarget(int width, int height, MediaItem item) { super(width, height); this.item = item; }
            private void showDefault() { if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(defaultArt); }
            private void showBitmap(Drawable bitmap) {
                if (!item.getMediaId().equals(boundId)) return;
                binding.thumbnail.setImageDrawable(bitmap);
                binding.thumbnail.setBackgroundResource(R.drawable.rect_white);
                binding.thumbnail.setColorFilter(Color.parseColor("#BDBDBD"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                mainHandler.post(() -> showBitmap(resource));
                cache.drawables.put(item.getDescription().getMediaId(), resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {}

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                mainHandler.post(this::showDefault);
                cache.drawables.put(item.getDescription().getMediaId(), defaultArt);
            }
        }

        // -----------------------------
        // Bind logic
        // -----------------------------

        private void applyCachedThumbnail(MediaItem item) {
            // Runs on the main thread through mainHandler and reads the cache again there, so it
            // shows whatever is stored for this id at that moment.
            if (item.getMediaId().equals(boundId)) binding.thumbnail.setImageDrawable(cache.drawables.get(item.getDescription().getMediaId()));
        }

        private void loadThumbnail(MediaItem item) {
            // cache must be set through setCache before any row binds; this runs on the executor
            // thread and reads cache.drawables without a null check.
            if (cache.drawables.get(item.getDescription().getMediaId()) == null) {
                // The title doubles as the file name; a null title becomes the text "null", which
                // has no extension and so takes the default branch.
                String fileName = String.valueOf(item.getDescription().getTitle());
                // Upper-casing lets "song.mp3" and "song.MP3" both match "MP3"; a name without a
                // dot gives an empty extension.
                String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName).toUpperCase();

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                byte[] albumImage = null;

                // Splits on either a slash or a vertical bar and keeps the last piece: "music/123"
                // gives "123", and "root|song.mp3" gives "song.mp3".
                String[] fileSplit = item.getDescription().getMediaId().split("[/|]");
                String thisFile = fileSplit[fileSplit.length - 1];
                Matcher numericMatcher = numericPattern.matcher(thisFile);
                // matches() needs the whole piece to be digits, so "123" is numeric but "123a" and
                // "track1" are not.
                boolean isNumeric = numericMatcher.matches();

                try {
                    boolean isMp3 = extension.equals("MP3");

                    // Every extension other than MP3 is handled in this block and returns early;
                    // the finally block still releases the retriever.
                    if (!isMp3) {
                        switch (extension) {
                            // Glide loads the video file from its path in the download folder and
                            // produces a frame for the thumbnail.
                            case "MP4" -> {
                                // Style 1 gives round thumbnails; any other style value gives
                                // squares with 10dp rounded corners after a centre crop.
                                if (App.style == 1) {
                                    Glide.with(context)
                                            .load(downloadDir + "/" + fileName)
                                            .circleCrop()
                                            .into(new VideoCircleThumbTarget(thumbSize, thumbSize, item));
                                } else {
                                    Glide.with(context)
                                            .load(downloadDir + "/" + fileName)
                                            .transform(new CenterCrop(),
                                                    new RoundedCorners(MediaUtils.dpToPx(context, 10)))
                                            .into(new VideoRectThumbTarget(thumbSize, thumbSize, item));
                                }
                            }
                            // Files with no cover source, such as M4A or WEBM, get the default art
                            // run through the same crop and shape, so their result is cached like
                            // any other.
                            default -> {
                                if (App.style == 1) {
                                    Glide.with(context)
                                            .load(defaultArt)
                                            .circleCrop()
                                            .into(new DefaultCircleTarget(thumbSize, thumbSize, item));
                                } else {
                                    Glide.with(context)
                                            .load(defaultArt)
                                            .transform(new CenterCrop(),
                                                    new RoundedCorners(MediaUtils.dpToPx(context, 10)))
                                            .into(new DefaultRectTarget(thumbSize, thumbSize, item));
                                }
                            }
                        }
                        // Returning here skips the MP3 code below; nothing is left that would use
                        // the retriever created above.
                        return;
                    }

                    // MP3 handling: media ids ending in digits are read with MediaMetadataRetriever,
                    // others through their ID3v2 tag
                    if (isNumeric) {
                        try {
                            // Builds the path from the title, as the ID3 branch does with
                            // fileName; if the file cannot be opened or has no picture, albumImage
                            // stays null and the failure is only logged.
                            retriever.setDataSource(downloadDir + "/" + String.valueOf(item.getDescription().getTitle()));
                            albumImage = retriever.getEmbeddedPicture();
                        } catch (Exception e) {
                            Log.i("Abc", e.getMessage());
                        }
                    } else {
                        try {
                            // Parsing the whole MP3 file can throw on a missing or damaged file,
                            // which is caught below and leaves albumImage null.
                            Mp3File mp3file = new Mp3File(downloadDir + "/" + fileName);
                            if (mp3file.hasId3v2Tag()) {
                                albumImage = mp3file.getId3v2Tag().getAlbumImage();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The same style switch as for the other types, but with the cover targets,
                    // which show the art without caching it.
                    if (App.style == 1) {
                        Glide.with(context)
                                .load(albumImage)
                                .circleCrop()
                                .into(new CoverCircleTarget(thumbSize, thumbSize, item));
                    } else {
                        Glide.with(context)
                                .load(albumImage)
                                .transform(new CenterCrop(),
                                        new RoundedCorners(MediaUtils.dpToPx(context, 10)))
                                .into(new CoverRectTarget(thumbSize, thumbSize, item));
                    }

                } catch (Exception ex) {
                    // Catches anything else thrown while the load is set up, so a failure for one
                    // row does not stop the executor thread.
                    ex.printStackTrace();
                } finally {
                    // Frees the native resources of the retriever on every path, including the
                    // early return for non-MP3 files; a failing release is ignored.
                    try { retriever.release(); } catch (Exception ignored) {}
                }

            } else {
                // On a cache hit no file is read; the stored drawable is posted to the main
                // thread.
                mainHandler.post(() -> applyCachedThumbnail(item));
            }
        }

        @SuppressLint("SetTextI18n")
        void bind(final MediaItem item, final int displayMode) {
            // Set before anything else, so posted results for the item this row showed before are
            // dropped from this point on.
            boundId = item.getMediaId();
            String linecolor;
            try {
                // A new listener replaces the old one on each bind, so a reused row always opens
                // the item it shows now.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String fileName = String.valueOf(item.getDescription().getTitle());
                        String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName).toUpperCase();

                        // Written to a shared static field as well as to the intent, before the
                        // next screen starts.
                        App.currentFileName = fileName;

                        Intent intent;
                        // MP3, M4A and WEBM open the audio screen; every other extension,
                        // including an empty one, opens the video screen.
                        switch (extension) {
                            case "MP3":
                            case "M4A":
                            case "WEBM":
                                intent = new Intent(v.getContext(), fileViewAudio.class);
                                break;
                            default:
                                intent = new Intent(v.getContext(), fileViewVideo.class);
                        }

                        // The file name and media id travel as extras, so the opened screen can
                        // locate the file.
                        intent.putExtra("filename", fileName);
                        intent.putExtra("mediaId", item.getMediaId());

                        v.getContext().startActivity(intent);
                    }
                });

                String fileName = String.valueOf(item.getDescription().getTitle());
                String caption = String.valueOf(item.getDescription().getSubtitle());
                // getBaseName drops the folders and the last extension: "song.mp3" becomes "song".
                String title = org.apache.commons.io.FilenameUtils.getBaseName(fileName);
                String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName).toUpperCase();

                // Theme 8 takes the second accent colour; every other theme takes the first, and
                // the colour ends up in the HTML font tag.
                linecolor = (App.theme == 8) ? App.accentColor2 : App.accentColor1;

                try {
                    SpannableString ss1 = new SpannableString(title);
                    // Bolds and whitens only the first character; an empty title makes this throw,
                    // and the catch then shows the plain title.
                    ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    binding.title.setText(ss1);
                } catch (Exception e) {
                    binding.title.setText(title);
                }

                String info;
                String theFormat;
                String theType;

                // Default values
                String header = "";

                // Each case sets theType and theFormat; header stays empty except for MP3, where
                // the caption goes in front.
                switch (extension) {
                    case "M4A" -> {
                        theType = "<font color='" + linecolor + "'><b>AUDIO</b></font>";
                        theFormat = "<b>M</b>4A";
                    }
                    case "WEBM" -> {
                        theType = "<font color='" + linecolor + "'><b>AUDIO</b></font>";
                        theFormat = "<b>W</b>EBM";
                    }
                    case "MP3" -> {
                        theType = "<font color='" + linecolor + "'><b>AUDIO</b></font>";
                        theFormat = "<b>M</b>P3";
                        // Only MP3 rows show the caption, with its first character bolded.
                        header = MediaUtils.boldFirstChar(caption);
                    }
                    case "MP4" -> {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            // Opens the video file on the thread that binds, so each MP4 row is
                            // read from storage during binding.
                            retriever.setDataSource(downloadDir + "/" + String.valueOf(item.getDescription().getTitle()));

                            // A missing height makes extractMetadata return null, so
                            // Integer.valueOf throws and the catch clears both labels.
                            int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                            // 720 or more counts as HD: a height of 1080 gives "HD", 480 gives
                            // "SD".
                            String quality = (height >= 720) ? "HD" : "SD";

                            // Released on success here, and in the catch when anything above
                            // throws.
                            retriever.release();

                            theFormat = "<b>M</b>P4";
                            theType = "<font color='" + linecolor + "'><b>VIDEO</b></font> " + quality;
                        } catch (Exception e) {
                            try { retriever.release(); } catch (Exception ignored) {}
                            theFormat = "";
                            theType = "";
                        }
                    }
                    // Unknown types get empty labels, so info is made only of the two joining
                    // spaces.
                    default -> {
                        theType = "";
                        theFormat = "";
                    }
                }

                // For M4A this is a space, then the bold-M format, a space and the coloured AUDIO
                // label; the leading space comes from the empty header.
                info = header + " " + theFormat + " " + theType;

                // The string holds HTML tags, so it goes through setHtml rather than plain text.
                binding.info.setHtml(info);
                binding.info.setMovementMethod(null);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Outside the try, so the font is set even when filling the text threw.
            binding.title.setTypeface(App.fontNexa, Typeface.NORMAL);
            binding.info.setTypeface(App.fontNexa, Typeface.NORMAL);

            // Queued only after the text is set; loadThumbnail's reads and Glide setup run on a
            // pool thread, and its view changes come back through mainHandler.
            executor.execute(() -> loadThumbnail(item));
        }
    }
}
