package app.ui;

import app.core.MediaUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;
import com.lorlarix.bmm823.SearchActivity;
import com.lorlarix.bmm823.Util.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;

public class TagFragment extends Fragment implements View.OnClickListener {

    public View rootView;
    /**
     * Static so that inflateRootView can inflate after onCreateView has returned.
     */
    public static LayoutInflater inflater;
    public static ViewGroup container;

    public static FrameLayout popupBackground;

    public static Activity hostActivity;
    /**
     * Search bar views, all wired to this fragment's onClick in onCreateView.
     */
    public LinearLayout searchTopLayout;
    public ImageView searchIcon;
    public RelativeLayout searchIconWrap;

    /**
     * Compared with App's current theme and style in onResume.
     */
    public int savedTheme = App.theme;
    public int savedStyle = App.style;
    /**
     * Read from the argument's "name" key in onCreateView.
     */
    public String listType = "";
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Replaces the tags shown. Each tag needs "text", "link" and "color"; a missing key throws and
     * stops adding further tags.
     */
    public void addTagViews() throws JSONException {
        JSONArray tags = App.appConfig.getJSONArray("mainTag");
        ViewGroup view = rootView.findViewById(R.id.flowlayout);
        // Cleared first, so a rebuild replaces the tags instead of adding a second set.
        view.removeAllViews();
        for(int i=0; i<tags.length(); i++){
            JSONObject tag = tags.getJSONObject(i);
            final String text = tag.getString("text");
            final String link = tag.getString("link");
            final String color = tag.getString("color");
            TextView tagView = new TextView(getContext());
            tagView.setText(text);
            tagView.setTextColor(Color.WHITE);
            // Values "1" to "6" pick one of six backgrounds; any other value, such as "7" or "",
            // falls back to the first.
            if (color.equals("1")){
                tagView.setBackgroundResource(R.drawable.tag_round_1);
            } else if (color.equals("2")) {
                tagView.setBackgroundResource(R.drawable.tag_round_2);
            } else if (color.equals("3")) {
                tagView.setBackgroundResource(R.drawable.tag_round_3);
            } else if (color.equals("4")) {
                tagView.setBackgroundResource(R.drawable.tag_round_4);
            } else if (color.equals("5")) {
                tagView.setBackgroundResource(R.drawable.tag_round_5);
            } else if (color.equals("6")) {
                tagView.setBackgroundResource(R.drawable.tag_round_6);
            } else {
                tagView.setBackgroundResource(R.drawable.tag_round_1);
            }
            // Text size is in sp and padding is in pixels.
            tagView.setTextSize(15);
            tagView.setTypeface(App.fontNexa, Typeface.BOLD);
            tagView.setIncludeFontPadding(false);
            tagView.setPadding(50, 40, 50, 40);
            FlowLayout.FlowLayoutParams lp = new FlowLayout.FlowLayoutParams(40, 40);
            tagView.setLayoutParams(lp);
            view.addView(tagView);

            // Each listener captures its own link, so each tag opens its own target.
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(v, link);
                }
            });
        }
    }

    /**
     * Picks the target by the link's form. The scheme test comes first and matches anywhere in the
     * string. A leading "#" passes the rest to MediaUtils, so "#chill" passes "chill". Anything
     * else is treated as a package id. An empty link throws at charAt(0).
     */
    public void openLink(View v, String link) {
        final char firstChar = link.charAt(0);
        final String firstCharString = String.valueOf(firstChar);

        if (link.contains("https://") || link.contains("http://")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(i);
        } else if (firstCharString.equals("#")) {
            MediaUtils.openTubeList(v.getContext(), link.substring(1));
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link));
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + link));
                startActivity(intent);
            }
        }
    }

    /**
     * Keeps the shown root view (see inflateRootView) and adds the tags to it again.
     */
    public void reloadTags() {
        inflateRootView();
        try {
            addTagViews();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the root view only while the page shows none yet; later calls keep the shown one.
     */
    public void inflateRootView() {
        rootView = getView() != null ? getView() : inflater.inflate(R.layout.fragment_tag, container, false);
    }

    @Override
    public void onClick(View view) {
        Intent searchPage;
        // Every listed id opens the same search screen; other ids do nothing.
        switch (view.getId()) {
            case R.id.searchicon:
                searchPage = new Intent(view.getContext(), SearchActivity.class);
                view.getContext().startActivity(searchPage);
                break;
            case R.id.searchiconWrap:
            case R.id.searchTop:
                searchPage = new Intent(view.getContext(), SearchActivity.class);
                view.getContext().startActivity(searchPage);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // reloadTags already calls inflateRootView, so the call after it keeps the same view.
        reloadTags();
        inflateRootView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = getActivity();
        TagFragment.inflater = inflater;
        TagFragment.container = container;
        Resources.getSystem().getConfiguration();
        Bundle dataBundle = getArguments();
        JSONObject data = new JSONObject();
        try {
            data = new JSONObject(dataBundle.getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            listType = data.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The page has no view yet during onCreateView, so this inflates fragment_tag.
        inflateRootView();
        popupBackground = rootView.findViewById(R.id.popbg);

        // App.initialized is cleared only when all tags were added.
        try {
            addTagViews();
            App.initialized = false;
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // The weekday name is always in English, while day, month and year follow the default
        // locale. The text reads year, month, then the bold day, weekday and "Hot Keyword" in
        // white.
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        SimpleDateFormat day = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat month = new SimpleDateFormat("MM", Locale.getDefault());
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.getDefault());
        String formattedDay = day.format(c);
        String formattedMon = month.format(c);
        String formattedYear = year.format(c);
        String formattedDate = df.format(c);
        String today = formattedYear+". "+formattedMon+". <font color='#ffffff'><b>"+formattedDay+"</b>. "+formattedDate+" Hot Keyword</font>";
        HtmlTextView htmlView = rootView.findViewById(R.id.today);
        htmlView.setTypeface(App.fontNexa);
        htmlView.setHtml(today, new HtmlResImageGetter(htmlView));
        // The title view is given an empty HTML string, so it shows no text.
        htmlView = rootView.findViewById(R.id.toptitle);
        htmlView.setHtml("");

        searchTopLayout = rootView.findViewById(R.id.searchTop);
        searchIcon = rootView.findViewById(R.id.searchicon);
        searchIconWrap = rootView.findViewById(R.id.searchiconWrap);
        // All three views share this fragment's onClick.
        searchTopLayout.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        searchIconWrap.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.initialized = false;
        // On a theme or style change, rebuilds once more and stores the new values; the rebuild
        // below runs on every resume anyway.
        if (savedTheme != App.theme || savedStyle != App.style) {
            reloadTags();
            savedTheme = App.theme;
            savedStyle = App.style;
        }
        // Each resume rebuilds the tags from the current config.
        reloadTags();
    }
}
