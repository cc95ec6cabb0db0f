/*
 * Shows candidate album-art images in a RecyclerView and lets the user pick one. Items go into a
 * static list through addAlbum, and each bound row loads its image URL with Glide. A tap downloads
 * the full image on a background thread and stores the decoded bitmap in App.albumArtBitmap. It
 * then closes both the image-search activity and the activity hosting this list.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import app.model.AlbumArtItem;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;
import com.lorlarix.bmm823.editSongImgSearch;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public class AlbumArtAdapter extends RecyclerView.Adapter<AlbumArtAdapter.AlbumArtHolder> {

    /**
     * Static, so every instance of this adapter shows the same items, and clearAlbums empties them
     * for all of them.
     */
    private static ArrayList<AlbumArtItem> albums = new ArrayList<>();
    /**
     * Set from the parent in onCreateViewHolder. bind passes it to Glide and the click handler
     * casts it to Activity, so both rely on the parent's context being an Activity.
     */
    private Context context;

    @Override
    public void onBindViewHolder(AlbumArtHolder holder, @SuppressLint("RecyclerView") final int position) {
        try {
            holder.bind(albums.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AlbumArtHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_albumart, parent, false);
        context = parent.getContext();
        return new AlbumArtHolder(view);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public long getItemId(int position) {
        return albums.get(position).getId();
    }

    /**
     * Appends without notifying the adapter, so the new item appears only after the caller
     * notifies the adapter of the change.
     */
    public void addAlbum(AlbumArtItem album) {
        albums.add(album);
    }

    public void clearAlbums() {
        albums.clear();
        notifyDataSetChanged();
    }

    class AlbumArtHolder extends RecyclerView.ViewHolder {

        private ShapedImageView albumArt;
        private ProgressBar progressBar;
        private LinearLayout progressLayout;

        AlbumArtHolder(View view) {
            super(view);
            progressLayout = view.findViewById(R.id.progress);

            albumArt = view.findViewById(R.id.albumart);

            progressBar = view.findViewById(R.id.progress_bar);
            progressBar.getIndeterminateDrawable().setColorFilter(0x26000000, PorterDuff.Mode.MULTIPLY);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The download runs on a new thread because Android refuses network access on
                    // the main thread. The position is read when the thread runs, not when the tap
                    // happens.
                    new Thread() {
                        @Override
                        public void run() {
                            final String albumArtUrl = albums.get(getAdapterPosition()).getUrl();
                            try {
                                URL url = new URL(albumArtUrl);
                                // decodeStream returns null when the bytes are not an image, and
                                // null is then stored. The finish calls come after the decode, so
                                // any exception skips them and is only logged.
                                App.albumArtBitmap = BitmapFactory.decodeStream(url.openStream());

                                editSongImgSearch.currentActivity.finish();
                                ((Activity) context).finish();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            });

        }

        void bind(AlbumArtItem albumArtItem) throws JSONException {
            // With disk caching off, each bind fetches the image again unless Glide's memory cache
            // still holds it.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(albumArtItem.getUrl())
                    .diskCacheStrategy(DiskCacheStrategy.NONE);

            // Both callbacks return false, which lets Glide go on with its normal handling:
            // setting the drawable into albumArt, or its error handling on failure.
            requestBuilder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                    return false;
                }
            }).into(albumArt);

        }

    }

}
