/*
 * Lists chart songs by rank, turning the rank-999999 row into a promotional entry configured in
 * App.appConfig. Items are added to a static list with addChart. Each bind sets the index label,
 * colours it with App.accentColor1 and fills the title and artist as HTML. onBindViewHolder then
 * attaches one click handler to the row, title and subtitle. Clicking the promotional row uses the
 * url and urlGubun that bind stored in adapter fields, and clicking any other row opens
 * TubeListActivity with the song's title and artist.
 */
package app.adapter;

import app.core.MediaUtils;
import app.model.ChartItem;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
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

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartHolder> {

    /**
     * Static, so all ChartAdapter instances share the same chart, and clearCharts empties it for
     * every one of them.
     */
    private static ArrayList<ChartItem> charts = new ArrayList<>();
    /**
     * Overwritten from the "chartlistad" config whenever the promotional row is bound. onItemClick
     * reads url and urlGubun from here.
     */
    String url = "", text = "", gubun = "", title = "", subtitle = "", urlGubun = "";

    public void clearCharts() {
        charts.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ChartHolder holder, @SuppressLint("RecyclerView") final int position) {
        try {
            holder.bind(charts.get(position));

            // Each listener captures the bind-time position. They are attached only if bind
            // completes without a JSONException.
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

        // For the promotional row, "web" opens url in a browser and "store" opens it as a Play
        // Store app id. Any other value does nothing.
        if (charts.get(position).getRank() == 999999) {
            if (urlGubun.equals("web")) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(webIntent);

            } else if (urlGubun.equals("store")) {
                // Open the App Store
                try {
                    // Pins the intent to the Play Store package. If that start throws, the catch
                    // opens the same id on the Play Store website instead.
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
            intent.putExtra("title", charts.get(position).getTitle());
            // Both title and artist are passed, unlike the artist-song list, which sends an empty
            // artist.
            intent.putExtra("artist", charts.get(position).getArtist());
            view.getContext().startActivity(intent);
        }

    }

    @Override
    public ChartHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chart, parent, false);
        return new ChartHolder(view);
    }

    @Override
    public int getItemCount() {
        return charts.size();
    }

    @Override
    public long getItemId(int position) {
        // The rank serves as the item id, so items with equal ranks share an id.
        return charts.get(position).getRank();
    }

    /**
     * Appends without notifying the adapter, so the caller has to trigger the refresh.
     */
    public void addChart(ChartItem chart) {
        charts.add(chart);
    }

    class ChartHolder extends RecyclerView.ViewHolder {
        private LinearLayout itemLayout;
        private TextView index;
        private HtmlTextView title;
        private HtmlTextView subtitle;

        ChartHolder(View view) {
            super(view);

            itemLayout = view.findViewById(R.id.itemMain);
            title = view.findViewById(com.lorlarix.sdk.R.id.title);
            title.setTypeface(App.fontNexa, Typeface.NORMAL);
            subtitle = view.findViewById(R.id.subtitle);
            subtitle.setTypeface(App.fontNexa, Typeface.NORMAL);
            index = view.findViewById(R.id.index);
            index.setTypeface(App.fontNexa, Typeface.NORMAL);

        }

        void bind(ChartItem chartItem) throws JSONException {

            // The subtitle defaults to the artist and only the promotional row replaces it. Rank 0
            // shows "TOP", and other ranks show rank + 1, so rank 0 would never read "1".
            String indexNumber = "", formattedTitle = chartItem.getTitle(), formattedSubtitle = chartItem.getArtist();

            if (chartItem.getRank() == 999999) {
                JSONObject jsonAds = App.appConfig.getJSONObject("chartlistad");

                url = jsonAds.getString("url");
                text = jsonAds.getString("text");
                gubun = jsonAds.getString("gubun");
                ChartAdapter.this.title = jsonAds.getString("title");
                ChartAdapter.this.subtitle = jsonAds.getString("subtitle");
                urlGubun = jsonAds.getString("urlgubun");
                indexNumber = ChartAdapter.this.title;
                index.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                formattedTitle = text;
                formattedSubtitle = ChartAdapter.this.subtitle;

            } else if (chartItem.getRank() == 0) {
                indexNumber = "TOP";
                index.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                formattedTitle = MediaUtils.boldFirstChar(chartItem.getTitle());

            } else {
                // For example, rank 2 is shown as "3" at 16dip, while "TOP" and promotional labels
                // use 15dip.
                indexNumber = String.valueOf(chartItem.getRank() + 1);
                index.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                formattedTitle = MediaUtils.boldFirstChar(chartItem.getTitle());

            }

            index.setText(indexNumber);
            // Color.parseColor accepts strings such as "#RRGGBB" and throws
            // IllegalArgumentException for text it cannot parse. That exception is not a
            // JSONException, so the catch in onBindViewHolder does not handle it.
            index.setTextColor(Color.parseColor(App.accentColor1));

            // On a setHtml failure the title falls back to plain text. The subtitle below has no
            // such fallback.
            try {
                title.setHtml(formattedTitle);
            } catch (Exception e) {
                title.setText(formattedTitle);
            }
            subtitle.setHtml(formattedSubtitle);

        }

    }

}
