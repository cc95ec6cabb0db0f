/*
 * Fills a RecyclerView with main-screen chart rows built from MainChartItem models, and sends taps
 * to the right screen. Rows whose category is "top" show a header with the title and today's date.
 * Every other row shows a title, a subtitle and a Glide-loaded icon. The row with id 999999 takes
 * its texts, image and link from the "mainlistad" object in App.appConfig. bind stores that link
 * in the adapter's ad fields and onItemClick reads them back, so the promotional row must be bound
 * before a tap on it can act. The row list is static, so every instance of this adapter reads and
 * clears the same items.
 */
package app.adapter;

import app.core.MediaUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.MainActivity;
import com.lorlarix.bmm823.R;
import com.lorlarix.bmm823.SearchActivity;
import com.lorlarix.bmm823.artistActivity;
import com.lorlarix.bmm823.chartActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

import app.model.MainChartItem;

public class MainChartAdapter extends RecyclerView.Adapter<MainChartAdapter.MainChartHolder> {

    /**
     * Set from the parent in onCreateViewHolder and later used by bind to size the rounded
     * corners, so it only holds a value once a holder has been created.
     */
    private Context context;
    /**
     * Static, so it is shared by all adapter instances; addItem does not notify, so callers must
     * call a notify method after adding rows.
     */
    private static ArrayList<MainChartItem> items = new ArrayList<>();
    /**
     * bind fills these for the promotional row from the "mainlistad" config; onItemClick reads
     * adUrl and adUrlType to choose between a web link and a store link.
     */
    String adUrl = "";
    String adText = "";
    String adGubun = "";
    String adTitle = "";
    String adImage = "";
    String adUrlType = "";

    public void addItem(MainChartItem item) {
        items.add(item);
    }

    /**
     * Empties the shared list and redraws, which also empties the rows seen by any other instance
     * of this adapter.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * For the promotional row, "web" opens adUrl in a viewer, "store" opens adUrl as a package id,
     * and any other type does nothing. Other rows open artistActivity when the query is "artist",
     * and chartActivity otherwise, with the row's query, category, title and subtitle as extras.
     */
    public void onItemClick(View view, int position) {
        Intent intent;

        // Id 999999 marks the promotional entry configured under "mainlistad"
        if (items.get(position).getId() == 999999) {
            if (adUrlType.equals("web")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                view.getContext().startActivity(intent);
            } else {
                if (adUrlType.equals("store")) {
                    try {
                        // Restricting the intent to the Play Store package makes startActivity
                        // throw when that app cannot take it, which lands in the catch and opens
                        // the store web page instead.
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adUrl));
                        storeIntent.setPackage("com.android.vending");
                        view.getContext().startActivity(storeIntent);
                    } catch (Exception e) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + adUrl))
                        );
                    }
                }
                // The promotional branches start their own activity, so nothing is left for the
                // shared launch at the end.
                intent = null;
            }
        } else {
            if (items.get(position).getQuery().equals("artist")) {
                // Artist rows are opened with no extras.
                intent = new Intent(view.getContext(), artistActivity.class);
            } else {
                intent = new Intent(view.getContext(), chartActivity.class);
                intent.putExtra("q", items.get(position).getQuery());
                intent.putExtra("cate", items.get(position).getCate());
                intent.putExtra("title", items.get(position).getTitle());
                intent.putExtra("subtitle", items.get(position).getSubtitle());
            }
        }

        // The shared launch is skipped for any row whose query is empty.
        if (!items.get(position).getQuery().equals("")) view.getContext().startActivity(intent);
    }

    @Override
    public MainChartHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_mainchart, parent, false);
        // Kept for bind's dp-to-pixel conversion of the corner radius.
        context = parent.getContext();

        return new MainChartHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MainChartHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.bind(items.get(position));

        (holder.getItemLayout()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, position);
            }
        });

        (holder.getTitleView()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, position);
            }
        });
        (holder.getSubtitleView()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, position);
            }
        });

        (holder.getSearchButton()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SearchActivity.class);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the model's id, so the promotional row reports 999999.
        return items.get(position).getId();
    }

    /**
     * Holds one row's views. The "top" header views under chartTopLayout and the regular row views
     * under chartItemLayout share one layout, and bind shows exactly one of the two groups.
     */
    class MainChartHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private ImageView iconOverView;
        private HtmlTextView titleView;
        private HtmlTextView subtitleView;
        private HtmlTextView topTitleView;
        private HtmlTextView todayView;
        private LinearLayout itemLayout;
        private ImageButton searchButton;
        private LinearLayout chartTopLayout;
        private LinearLayout chartItemLayout;

        MainChartHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.itemMain);

            iconView = itemView.findViewById(com.lorlarix.sdk.R.id.icon);
            iconOverView = itemView.findViewById(R.id.iconover);

            searchButton = itemView.findViewById(R.id.search);

            titleView = itemView.findViewById(com.lorlarix.sdk.R.id.title);
            titleView.setTypeface(App.fontNexa, Typeface.NORMAL);

            topTitleView = itemView.findViewById(R.id.toptitle);
            topTitleView.setTypeface(App.fontNexa, Typeface.NORMAL);

            todayView = itemView.findViewById(R.id.today);

            subtitleView = itemView.findViewById(R.id.subtitle);
            subtitleView.setTypeface(App.fontNexa, Typeface.NORMAL);

            chartTopLayout = itemView.findViewById(R.id.chartTop);
            chartItemLayout = itemView.findViewById(R.id.chartItem);
        }

        public LinearLayout getItemLayout() {
            return itemLayout;
        }

        public HtmlTextView getSubtitleView() {
            return subtitleView;
        }

        public HtmlTextView getTitleView() {
            return titleView;
        }

        public ImageButton getSearchButton() {
            return searchButton;
        }

        /**
         * Everything runs inside one try, so a failure anywhere is printed and the row keeps
         * whatever the recycled views showed before.
         */
        void bind(MainChartItem item) {
            try {
                String title = item.getTitle();
                String subtitle = item.getSubtitle();
                String imgUrl = "file:///android_asset/cate/" + item.getImageName() + ".png";

                if (item.getCate().equals("top")) {
                    chartTopLayout.setVisibility(View.VISIBLE);
                    chartItemLayout.setVisibility(View.GONE);

                    topTitleView.setHtml(item.getTitle(), new HtmlResImageGetter(topTitleView));
                    // This value is overwritten further down by the date string, so todayView ends
                    // up showing the date.
                    todayView.setHtml(item.getTitle(), new HtmlResImageGetter(todayView));
                    // Top rows with an id of 1 or more hide the search button and get a top margin
                    // from MediaUtils.dpToPxRounded for 15, so the button stays visible only on a
                    // top row with an id below 1.
                    if (item.getId() >= 1) {
                        searchButton.setVisibility(View.GONE);

                        int marginTop = MediaUtils.dpToPxRounded(MainActivity.appContext, 15);

                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) chartTopLayout.getLayoutParams();
                        layoutParams.topMargin = marginTop;
                        chartTopLayout.setLayoutParams(layoutParams);
                    }

                    Date cal = Calendar.getInstance().getTime();

                    // The weekday uses the English locale, so its name is in English on every
                    // device, while month, day and year use the device locale.
                    DateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                    DateFormat monthFormat = new SimpleDateFormat("MM", Locale.getDefault());
                    DateFormat dateFormat = new SimpleDateFormat("dd", Locale.getDefault());
                    DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

                    String getDayName = dayFormat.format(cal);
                    String getMonthName = monthFormat.format(cal);
                    String getDateName = dateFormat.format(cal);
                    String getYearName = yearFormat.format(cal);

                    // The text reads year, two-digit month, the two-digit day in bold white, then
                    // the English weekday, each followed by ". " except the last.
                    String sHtml = getYearName + ". " + getMonthName + ". <font color='" + "#ffffff" + "'><b>" + getDateName + "</b></font>. " + getDayName;

                    todayView.setTypeface(App.fontNexa);
                    todayView.setHtml(sHtml, new HtmlResImageGetter(todayView));
                } else {
                    // For the promotional row, the config subtitle and "img" replace the item's
                    // own values. If reading "mainlistad" throws, the error is logged, texts set
                    // before the failing key are kept, and the asset path is still loaded below
                    // unless "img" was reached.
                    if (item.getId() == 999999) {
                        try {
                            JSONObject jsonObject = App.appConfig.getJSONObject("mainlistad");
                            adUrl = jsonObject.getString("url");
                            adText = jsonObject.getString("text");
                            adGubun = jsonObject.getString("gubun");
                            jsonObject.getString("title");
                            subtitle = jsonObject.getString("subtitle");
                            adUrlType = jsonObject.getString("urlgubun");
                            imgUrl = jsonObject.getString("img");

                            titleView.setHtml(adText);
                            subtitleView.setHtml(subtitle);
                        } catch (Exception e) {
                            Log.i("abc", "mainlistad 에러 => " + e.getMessage());
                        }
                    } else {
                        titleView.setHtml(title);
                        // Regular subtitles are prefixed with the category and a space, and every
                        // "accentcolor" in them becomes App.accentColor1; for example, category
                        // "k" and subtitle "a accentcolor" give "k a " followed by the accent
                        // value.
                        subtitleView.setHtml(item.getCate() + " " + subtitle.replace("accentcolor", App.accentColor1));
                    }

                    chartTopLayout.setVisibility(View.GONE);
                    chartItemLayout.setVisibility(View.VISIBLE);

                    // Style 1 draws circular backgrounds and crops the icon to a circle. Any other
                    // style uses rectangles with a center crop and 10 dp rounded corners. Both
                    // cache on disk and show empty_albumart when a load fails.
                    if (App.style == 1) {
                        iconView.setBackgroundResource(R.drawable.circle_white);
                        iconOverView.setBackgroundResource(R.drawable.circle_black);

                        Glide.with(MainActivity.appContext).load(Uri.parse(imgUrl)).diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.drawable.empty_albumart).circleCrop()
                                .into(iconView);
                    } else {
                        iconView.setBackgroundResource(R.drawable.rect_white);
                        iconOverView.setBackgroundResource(R.drawable.rect_black);

                        Glide.with(MainActivity.appContext).load(Uri.parse(imgUrl)).diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.drawable.empty_albumart)
                                .transform(new CenterCrop(), new RoundedCorners(MediaUtils.dpToPx(MainChartAdapter.this.context, 10.0F)))
                                .into(iconView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
