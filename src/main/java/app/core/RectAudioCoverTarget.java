package app.core;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlarix.bmm823.R;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.core.MediaListAdapter.MediaViewHolder;

/**
 * Glide target for MP3 embedded art in rounded-rectangle style. Nothing is stored in imageCache,
 * so the art is reloaded on every bind.
 */
class RectAudioCoverTarget extends CustomTarget<Drawable> {
    final MediaViewHolder holder;

    RectAudioCoverTarget(MediaViewHolder holder, int width, int height) {
        super(width, height);
        this.holder = holder;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        holder.adapter.mainHandler.post(() -> showCover(resource));
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // A failed load, including null art, falls back to defaultCover.
        holder.adapter.mainHandler.post(() -> showDefaultCover());
    }

    private void showDefaultCover() {
        holder.binding.thumbnail.setImageDrawable(holder.adapter.defaultCover);
    }

    private void showCover(Drawable resource) {
        holder.binding.thumbnail.setImageDrawable(resource);
        holder.binding.thumbnail.setBackgroundResource(R.drawable.rect_white);
        // #BDBDBD multiply scales each channel to about 74% (189/255).
        holder.binding.thumbnail.setColorFilter(Color.parseColor("#BDBDBD"), PorterDuff.Mode.MULTIPLY);
    }
}
