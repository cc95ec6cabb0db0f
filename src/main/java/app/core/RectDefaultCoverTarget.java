/*
 * Receives the rounded-rectangle fallback image for rows whose file is neither MP3 nor MP4 and
 * stores it in imageCache under the item's media id. The next bind of that item is then served
 * from the cache by showCachedCover. Drawing goes through mainHandler and is skipped if the row
 * now shows another item, while the cache write happens at once in the callback. When the load
 * fails, defaultCover itself is both shown and cached.
 */
package app.core;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaBrowserCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlarix.bmm823.R;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.core.MediaListAdapter.MediaViewHolder;

class RectDefaultCoverTarget extends CustomTarget<Drawable> {
    final MediaViewHolder holder;
    final MediaBrowserCompat.MediaItem item;

    RectDefaultCoverTarget(MediaViewHolder holder, int width, int height, MediaBrowserCompat.MediaItem item) {
        super(width, height);
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        holder.adapter.mainHandler.post(() -> showCover(resource));
        // Stored whether or not the row still shows this item, so the work is not repeated on a
        // later bind.
        holder.adapter.imageCache.drawables.put(item.getDescription().getMediaId(), resource);
    }

    /**
     * Empty, so the view and the cache keep the drawable when Glide clears this load.
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        holder.adapter.mainHandler.post(() -> showDefaultCover());
        // Caches the fallback under the same key, so the failed load is not started again while
        // the entry stays.
        holder.adapter.imageCache.drawables.put(item.getDescription().getMediaId(), holder.adapter.defaultCover);
    }

    private void showDefaultCover() {
        if (!item.getMediaId().equals(holder.boundId)) return;
        holder.binding.thumbnail.setImageDrawable(holder.adapter.defaultCover);
    }

    private void showCover(Drawable resource) {
        if (!item.getMediaId().equals(holder.boundId)) return;
        holder.binding.thumbnail.setImageDrawable(resource);
        holder.binding.thumbnail.setBackgroundResource(R.drawable.rect_white);
        holder.binding.thumbnail.setColorFilter(Color.parseColor("#BDBDBD"), PorterDuff.Mode.MULTIPLY);
    }
}
