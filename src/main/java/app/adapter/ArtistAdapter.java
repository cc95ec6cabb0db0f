/*
 * Lists artist chart entries, where the rank 999999 turns a row into a promotional entry driven by
 * app configuration. Items are appended to a static list with addArtist. onBindViewHolder fills
 * each row through the holder's bind, then attaches the same click handler to the row layout,
 * title and subtitle. For the promotional row, bind copies the "chartlistad" fields from
 * App.appConfig into the adapter's own fields, and onItemClick later reads url and urlGubun from
 * them. Other rows open artistSongActivity with the artist's name and id.
 */
package app.adapter;

import app.core.MediaUtils;
import app.model.ArtistChartItem;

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
import com.lorlarix.bmm823.artistSongActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistHolder> {

    /**
     * Static, so all ArtistAdapter instances share these items, and clearArtists empties them for
     * all of them.
     */
    private static ArrayList<ArtistChartItem> artists = new ArrayList<>();
    private JSONObject json = new JSONObject();
    /**
     * Written by bind each time the rank-999999 row is bound, and read by onItemClick. Only url
     * and urlGubun affect what a click does.
     */
    String url = "", text = "", gubun = "", title = "", subtitle = "", urlGubun = "";

    public void clearArtists() {
        artists.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ArtistHolder holder, @SuppressLint("RecyclerView") final int position) {
        try {
            holder.bind(artists.get(position));

            // All three listeners capture the position passed to this bind, so a click reports the
            // position the row had when it was last bound. If bind throws, the listeners are not
            // attached.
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

            holder.subtitle.setOnClickListener(new View.OnClickListener() {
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

        // Rank 999999 marks the promotional row. When urlGubun is neither "web" nor "store", the
        // click does nothing.
        if (artists.get(position).getRank() == 999999) {
            if (urlGubun.equals("web")) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(webIntent);

            } else if (urlGubun.equals("store")) {
                // Open the App Store
                try {
                    // Targets the Play Store app by its package. If starting it throws, for
                    // example because no installed activity handles the intent, the same id is
                    // opened as a Play Store web page instead.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
                    marketIntent.setPackage("com.android.vending");
                    view.getContext().startActivity(marketIntent);

                } catch (Exception e) {
                    Intent marketWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url));
                    view.getContext().startActivity(marketWebIntent);

                }
            }

        } else {
            // Regular rows pass the artist's display name and id as extras under "title" and "id".
            Intent intent = new Intent(view.getContext(), artistSongActivity.class);
            intent.putExtra("title", artists.get(position).getName());
            intent.putExtra("id", artists.get(position).getArtistId());
            view.getContext().startActivity(intent);
        }

    }

    @Override
    public ArtistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new ArtistHolder(view);
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are the ranks, so two items with the same rank share an id.
        return artists.get(position).getRank();
    }

    /**
     * Appends without notifying the adapter, so callers must notify it for the row to appear.
     */
    public void addArtist(ArtistChartItem artist) {
        artists.add(artist);
    }

    class ArtistHolder extends RecyclerView.ViewHolder {
        private LinearLayout itemLayout;
        private TextView index;
        private HtmlTextView title;
        private HtmlTextView subtitle;

        ArtistHolder(View view) {
            super(view);

            itemLayout = view.findViewById(R.id.itemMain);
            title = view.findViewById(com.lorlarix.sdk.R.id.title);
            title.setTypeface(App.fontNexa, Typeface.NORMAL);
            subtitle = view.findViewById(R.id.subtitle);
            subtitle.setTypeface(App.fontNexa, Typeface.BOLD);
            index = view.findViewById(R.id.index);
            index.setTypeface(App.fontNexa, Typeface.NORMAL);

            // With no movement method, the HTML views do not follow links on touch, and taps are
            // left to the click listeners set in onBindViewHolder.
            title.setMovementMethod(null);
            subtitle.setMovementMethod(null);
        }

        void bind(ArtistChartItem artistChartItem) throws JSONException {

            String indexNumber = "", formattedTitle = "", formattedSubtitle = artistChartItem.getCategory();

            // There are three display cases. The promotional row shows config text, rank 0 shows
            // "TOP", and any other rank shows rank + 1, so rank 4 is labelled "5". The first two
            // use 15dip and numbered rows use 16dip. The subtitle starts as the item's category
            // and only the promotional row replaces it.
            if (artistChartItem.getRank() == 999999) {
                // getJSONObject and getString throw JSONException when a key is missing. That
                // exception leaves bind early, and onBindViewHolder only logs it.
                JSONObject jsonAds = App.appConfig.getJSONObject("chartlistad");

                url = jsonAds.getString("url");
                text = jsonAds.getString("text");
                gubun = jsonAds.getString("gubun");
                ArtistAdapter.this.title = jsonAds.getString("title");
                ArtistAdapter.this.subtitle = jsonAds.getString("subtitle");
                urlGubun = jsonAds.getString("urlgubun");
                indexNumber = ArtistAdapter.this.title;
                index.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                formattedTitle = text;
                formattedSubtitle = ArtistAdapter.this.subtitle;

            } else if (artistChartItem.getRank() == 0) {
                indexNumber = "TOP";
                index.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                formattedTitle = MediaUtils.boldFirstChar(artistChartItem.getName());

            } else {
                indexNumber = String.valueOf(artistChartItem.getRank() + 1);
                index.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                formattedTitle = MediaUtils.boldFirstChar(artistChartItem.getName());

            }

            index.setText(indexNumber);

            // If setHtml throws, the same string is shown as plain text with its markup visible.
            // The subtitle below gets the same fallback.
            try {
                title.setHtml(formattedTitle);
            } catch (Exception e) {
                title.setText(formattedTitle);
            }
            try {
                subtitle.setHtml(formattedSubtitle);
            } catch (Exception e) {
                subtitle.setText(formattedSubtitle);
            }

        }

    }

}
