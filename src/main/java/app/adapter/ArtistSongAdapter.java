/*
 * Lists an artist's songs, treating the rank 999999 as a promotional row built from app
 * configuration. Songs go into a static list via addSong. bind fills the index, title and album
 * text, and for the promotional row it copies the "chartlistad" settings from App.appConfig into
 * adapter fields. onItemClick uses those fields to open a web page or the Play Store. A tap on any
 * other row opens TubeListActivity with the song title and an empty artist.
 */
package app.adapter;

import app.core.MediaUtils;
import app.model.ArtistSongItem;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;
import com.lorlarix.bmm823.TubeListActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ArtistSongAdapter extends RecyclerView.Adapter<ArtistSongAdapter.ArtistSongHolder> {

    /**
     * Static, so every ArtistSongAdapter instance shares these songs, and clearSongs empties them
     * for all of them.
     */
    private static ArrayList<ArtistSongItem> songs = new ArrayList<>();
    /**
     * These hold the settings from the last bind of the promotional row. onItemClick reads only
     * url and urlGubun.
     */
    String url = "", text = "", gubun = "", title = "", subtitle = "", urlGubun = "";

    public void clearSongs() {
        songs.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ArtistSongHolder holder, @SuppressLint("RecyclerView") final int position) {
        try {
            holder.bind(songs.get(position));

            // The row, title and album listeners all capture the position given to this bind and
            // route to the same onItemClick.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(view, position);
                }
            });

            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(view, position);
                }
            });

            holder.album.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(view, position);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onItemClick(View view, int position) {

        // Rank 999999 is the promotional row. A urlGubun other than "web" or "store" makes the
        // click a no-op.
        if (songs.get(position).getRank() == 999999) {
            if (urlGubun.equals("web")) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(webIntent);

            } else if (urlGubun.equals("store")) {
                // Open the App Store
                try {
                    // First tries the Play Store app by package. If startActivity throws, the
                    // fallback opens the same id as a web page.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
                    marketIntent.setPackage("com.android.vending");
                    view.getContext().startActivity(marketIntent);

                } catch (Exception e) {
                    Intent marketWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url));
                    view.getContext().startActivity(marketWebIntent);

                }
            }

        } else {
            Intent intent = new Intent(view.getContext(), TubeListActivity.class);
            intent.putExtra("title", songs.get(position).getTitle());
            // The artist extra is an empty string, so TubeListActivity gets only the song title
            // here.
            intent.putExtra("artist", "");
            view.getContext().startActivity(intent);
        }

    }

    @Override
    public ArtistSongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artistsong, parent, false);
        return new ArtistSongHolder(view);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Ranks double as ids, so duplicate ranks give duplicate ids.
        return songs.get(position).getRank();
    }

    /**
     * Does not notify the adapter; the caller must do so for the song to appear.
     */
    public void addSong(ArtistSongItem song) {
        songs.add(song);
    }

    class ArtistSongHolder extends RecyclerView.ViewHolder {
        private LinearLayout itemLayout;
        private TextView index;
        private HtmlTextView title;
        private HtmlTextView album;

        ArtistSongHolder(View view) {
            super(view);

            itemLayout = view.findViewById(R.id.itemMain);
            title = view.findViewById(com.lorlarix.sdk.R.id.title);
            title.setTypeface(App.fontNexa, Typeface.NORMAL);
            album = view.findViewById(R.id.album);
            album.setTypeface(App.fontNexa, Typeface.NORMAL);
            index = view.findViewById(R.id.index);
            index.setTypeface(App.fontNexa, Typeface.NORMAL);

        }

        void bind(ArtistSongItem artistSongItem) throws JSONException {

            // Title and album default to the item's own values. Rank 0 and numbered rows rewrite
            // only the title through MediaUtils.boldFirstChar, and the promotional row replaces
            // both with config text.
            String indexNumber = "", formattedTitle = artistSongItem.getTitle(), formattedSubtitle = artistSongItem.getAlbum();

            if (artistSongItem.getRank() == 999999) {
                JSONObject jsonAds = App.appConfig.getJSONObject("chartlistad");

                url = jsonAds.getString("url");
                text = jsonAds.getString("text");
                gubun = jsonAds.getString("gubun");
                ArtistSongAdapter.this.title = jsonAds.getString("title");
                // Assigns the adapter's subtitle field, since the holder has no field of that
                // name.
                subtitle = jsonAds.getString("subtitle");
                urlGubun = jsonAds.getString("urlgubun");
                indexNumber = ArtistSongAdapter.this.title;
                index.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                formattedTitle = text;
                formattedSubtitle = subtitle;

            } else if (artistSongItem.getRank() == 0) {
                indexNumber = "TOP";
                index.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                formattedTitle = MediaUtils.boldFirstChar(artistSongItem.getTitle());

            } else {
                // Ranks start at 0 in the data but are shown from 1, so rank 9 is labelled "10".
                // The 16dip size sets these apart from the 15dip "TOP" and promotional labels.
                indexNumber = String.valueOf(artistSongItem.getRank() + 1);
                index.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                formattedTitle = MediaUtils.boldFirstChar(artistSongItem.getTitle());

            }

            index.setText(indexNumber);

            try {
                title.setHtml(formattedTitle);
            } catch (Exception e) {
                title.setText(formattedTitle);
            }
            // Unlike the title, the album text has no plain-text fallback around setHtml.
            album.setHtml(formattedSubtitle);

        }

    }

}
