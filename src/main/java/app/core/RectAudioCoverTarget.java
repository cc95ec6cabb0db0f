/*
 * Draws album art that Glide centre-cropped with rounded corners for one row, but only while that
 * row still shows the same media id. Every callback posts its view change through the adapter's
 * mainHandler. Success sets the image over a white rectangle background with a light grey multiply
 * filter. Failure shows defaultCover. No result goes into imageCache, so MP3 covers are decoded
 * again whenever their row is bound.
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

class RectAudioCoverTarget extends CustomTarget<Drawable> {
    final MediaViewHolder holder;
    final MediaBrowserCompat.MediaItem item;

    RectAudioCoverTarget(MediaViewHolder holder, int width, int height, MediaBrowserCompat.MediaItem item) {
        // The decode size Glide aims for; the adapter passes coverSizePx as both width and height.
        super(width, height);
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        holder.adapter.mainHandler.post(() -> showCover(resource));
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Glide takes the drawable back here, so the row must stop drawing it.
        holder.adapter.mainHandler.post(() -> {
            if (item.getMediaId().equals(holder.boundId)) holder.binding.thumbnail.setImageDrawable(placeholder);
        });
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        holder.adapter.mainHandler.post(() -> showDefaultCover());
    }

    private void showDefaultCover() {
        // Returns without drawing when a newer bind has changed boundId, so old art never lands on
        // a reused row.
        if (!item.getMediaId().equals(holder.boundId)) return;
        holder.binding.thumbnail.setImageDrawable(holder.adapter.defaultCover);
    }

    private void showCover(Drawable resource) {
        if (!item.getMediaId().equals(holder.boundId)) return;
        holder.binding.thumbnail.setImageDrawable(resource);
        // The rectangle background matches the rounded-corner crop, filling the corners the crop
        // leaves transparent.
        holder.binding.thumbnail.setBackgroundResource(R.drawable.rect_white);
        holder.binding.thumbnail.setColorFilter(Color.parseColor("#BDBDBD"), PorterDuff.Mode.MULTIPLY);
    }
}
