/*
 * Shows a list of video rows from VideoItem models, and handles taps on them. Each row draws a
 * title, a localized age with duration and uploader, and a Glide thumbnail. The row with id
 * 9999999 is promotional: bind reads its texts, image and link from the "mainlistad" object in
 * App.appConfig into the adapter's ad fields, and onItemClick later reads those fields, so the row
 * must be bound before a tap on it can act. Each tap reads the config again to decide between
 * opening YouTube and opening the in-app tubeViewActivity.
 */
package app.adapter;

import app.core.MediaUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;
import com.lorlarix.bmm823.tubeViewActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import app.model.VideoItem;

public class TubeAdapter extends RecyclerView.Adapter<TubeAdapter.TubeHolder> {

    /**
     * Set in onCreateViewHolder; bind passes it to Glide and to the corner-radius conversion, so
     * bind relies on a holder having been created first.
     */
    private Context context;
    /**
     * addItem does not notify the adapter.
     */
    private ArrayList<VideoItem> items = new ArrayList<>();
    private JSONObject jsonData = new JSONObject();

    /**
     * Only bind writes these, for the promotional row; onItemClick reads adUrl and adUrlType.
     */
    String adUrl = "";
    String adText = "";
    String adGubun = "";
    String adTitle = "";
    String adSubtitle = "";
    String adUrlType = "";

    public void addItem(VideoItem item) {
        items.add(item);
    }

    /**
     * Empties the list and redraws; unlike the chart and search adapters, this list belongs to a
     * single instance.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Reads "update" from the config on every tap; if the key is missing or not a string, the
     * JSONException becomes a RuntimeException thrown from the click handler.
     */
    public void onItemClick(View view, int position) {
        try {
            // Unless "update" is "N", videos open on YouTube instead of the in-app player
            if (!App.appConfig.getString("update").equals("N")) {
                // In this branch the promotional row opens like any other row, using its own
                // videoId.
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + items.get(position).getVideoId()));
                view.getContext().startActivity(intent1);
            } else {
                // Id 9999999 marks the promotional entry configured under "mainlistad"
                if (items.get(position).getId() != 9999999) {
                    // Extras are keyed title, videoid, playtime and thumb, taken from the item's
                    // name, video id, duration and thumbnail URL.
                    Intent intent = new Intent(view.getContext(), tubeViewActivity.class);
                    intent.putExtra("title", items.get(position).getName());
                    intent.putExtra("videoid", items.get(position).getVideoId());
                    intent.putExtra("playtime", items.get(position).getDuration());
                    intent.putExtra("thumb", items.get(position).getThumbnailUrl());

                    view.getContext().startActivity(intent);
                } else {
                    Intent intent;

                    // "web" opens adUrl directly. "store" treats adUrl as a package id for the
                    // Play Store app and, if that launch throws, opens the Play Store web page
                    // instead. Other types do nothing.
                    if (adUrlType.equals("web")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                        view.getContext().startActivity(intent);
                    } else {
                        if (adUrlType.equals("store")) {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adUrl));
                                intent.setPackage("com.android.vending");
                                view.getContext().startActivity(intent);
                            } catch (Exception e) {
                                view.getContext().startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + adUrl))
                                );
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public TubeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_tubelist, parent, false);
        context = parent.getContext();

        return new TubeHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TubeHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Each listener keeps the position passed to this bind, and the layout, subtitle and title
        // all go to the same onItemClick.
        holder.bind(items.get(position));

        (holder.getItemLayout()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(view, position);
            }
        });
        (holder.getSubtitleView()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(view, position);
            }
        });
        (holder.getTitleView()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the model's id, so the promotional row reports 9999999.
        return items.get(position).getId();
    }

    class TubeHolder extends RecyclerView.ViewHolder {
        private HtmlTextView titleView;
        private HtmlTextView subtitleView;
        private ImageView iconView;
        private ImageView iconOverView;
        private LinearLayout itemLayout;

        TubeHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(com.lorlarix.sdk.R.id.title);
            titleView.setTypeface(App.fontNexa, Typeface.NORMAL);

            subtitleView = itemView.findViewById(R.id.subtitle);
            subtitleView.setTypeface(App.fontNexa, Typeface.NORMAL);

            iconView = itemView.findViewById(com.lorlarix.sdk.R.id.icon);
            iconOverView = itemView.findViewById(R.id.iconover);

            itemLayout = itemView.findViewById(R.id.itemMain);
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

        /**
         * thumb starts empty and is set either from the config "img" for the promotional row or
         * from the item's thumbnail URL, and then it is loaded into the icon.
         */
        void bind(VideoItem videoItem) {
            String title = videoItem.getName();
            String thumb = "";

            if (videoItem.getId() == 9999999) {
                // A missing key stops this block at that read: the error is logged, the title and
                // subtitle keep their earlier text, and thumb stays empty unless "img" had been
                // reached.
                try {
                    JSONObject jsonObject = App.appConfig.getJSONObject("mainlistad");
                    adUrl = jsonObject.getString("url");
                    adText = jsonObject.getString("text");
                    adGubun = jsonObject.getString("gubun");
                    jsonObject.getString("title");
                    String subtitle = jsonObject.getString("subtitle");
                    adUrlType = jsonObject.getString("urlgubun");
                    thumb = jsonObject.getString("img");

                    titleView.setHtml(adText);
                    subtitleView.setHtml(subtitle);
                } catch (Exception e) {
                    Log.i("abc", "mainlistad 에러 => " + e.getMessage());
                }
            } else {
                thumb = videoItem.getThumbnailUrl();

                try {
                    SpannableString spannableString = new SpannableString(title);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

                    // Only the first character is bold and white; an empty title makes setSpan
                    // throw, and the catch then sets the plain title.
                    spannableString.setSpan(boldSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    titleView.setText(spannableString);

                    // Translates English relative-time words into Korean, handling plural before
                    // singular so that "years" does not become "년s"; for example, "3 weeks ago"
                    // becomes "3 주 전".
                    String subtitleText = videoItem.getUploadDate().replace("years", "년")
                            .replace("year", "년")
                            .replace("months", "개월")
                            .replace("month", "개월")
                            .replace("weeks", "주")
                            .replace("week", "주")
                            .replace("days", "일")
                            .replace("day", "일")
                            .replace("hours", "시간")
                            .replace("hour", "시간")
                            .replace("ago", "전");

                    // The duration is appended straight after the age text, followed by " • " and
                    // the uploader; for example, "3 주 전" with "4:05" and "Chan" gives "3 주 전4:05 •
                    // Chan".
                    subtitleText += videoItem.getDuration() + " • " + videoItem.getUploaderName();

                    subtitleView.setText(subtitleText);
                } catch (Exception e) {
                    // Any failure above, such as a null upload date, resets the title to the plain
                    // name and leaves the subtitle as it was.
                    titleView.setText(videoItem.getName());
                }
            }

            // Style 1 uses circular backgrounds and a circle crop. Other styles use rectangles
            // with a center crop and 10 dp rounded corners. All of them cache on disk and show
            // empty_albumart on error.
            if (App.style == 1) {
                iconView.setBackgroundResource(R.drawable.circle_white);
                iconOverView.setBackgroundResource(R.drawable.circle_black);

                Glide.with(TubeAdapter.this.context).load(thumb).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.empty_albumart).circleCrop()
                        .into(iconView);
            } else {
                iconView.setBackgroundResource(R.drawable.rect_white);
                iconOverView.setBackgroundResource(R.drawable.rect_black);

                Glide.with(TubeAdapter.this.context).load(thumb).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.empty_albumart)
                        .transform(new CenterCrop(), new RoundedCorners(MediaUtils.dpToPx(TubeAdapter.this.context, 10.0F)))
                        .into(iconView);
            }
        }
    }

}
