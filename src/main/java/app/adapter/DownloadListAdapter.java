/*
 * Drives a RecyclerView list of download rows, each showing its thumbnail, format and status, with
 * a tap-to-open action panel and an MP3 conversion panel. Rows come from one static list of
 * DownloadItem objects. Click handlers change those items, persist the change through App, and
 * then rebind. updateFromServer copies progress from App's active-download and active-transcode
 * arrays into matching items on the main thread, and bindItem turns each item's status and
 * transcode status into view visibility and HTML subtitle text. Only one row at a time can have
 * its action panel open, tracked by selectedPosition.
 */
package app.adapter;

import app.core.MediaUtils;
import app.model.DownloadItem;
import app.ui.DownloadListFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder> {
    /**
     * Static, so every adapter instance and every bound row reads and changes this same list, and
     * it outlives any single adapter.
     */
    private static ArrayList<DownloadItem> items = new ArrayList<>();
    /**
     * Taken from the parent in onCreateViewHolder and used by bindItem for Glide loads and dp
     * conversion, so binding relies on a holder having been created first, which RecyclerView
     * always does.
     */
    private Context context;
    /**
     * Adapter position of the row whose action panel is open; -1 means no row is open. Only one
     * row can be open at a time because this is a single value.
     */
    private int selectedPosition = -1;

    /**
     * Appends without notifying the RecyclerView, so the new row appears only on the next notify
     * call or rebind.
     */
    public void addItem(DownloadItem item) {
        items.add(item);
    }

    /**
     * Empties the shared static list and rebinds, so every adapter using it shows no rows.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Binds item content first; the selection and click wiring below reuse the same position
        // captured at bind time.
        holder.bindItem(items.get(position));

        // The selected row swaps its normal content for the action panel; every other row is reset
        // to normal, which matters because holders are recycled and could still show a panel from
        // an earlier row.
        if (selectedPosition == position) {
            holder.getListMain().setVisibility(View.GONE);
            holder.getDownlistPop().setVisibility(View.VISIBLE);
        } else {
            holder.getListMain().setVisibility(View.VISIBLE);
            holder.getDownlistPop().setVisibility(View.GONE);
        }

        // Dismisses the finished conversion panel by setting the views directly instead of
        // rebinding, then marks the item transfinishExit with progress 100 so later binds take the
        // transfinishExit branch and show the normal content again.
        holder.getMp3TransWrapClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                holder.getContent1().setVisibility(View.VISIBLE);
                holder.getContent2().setVisibility(View.VISIBLE);
                holder.getMp3TransWrap().setVisibility(View.GONE);
                items.get(position).setTransStatus("transfinishExit");
                items.get(position).setTransProgress(100);
                items.get(position).setTransTime("");

                // Persists the same three values set on the item, so the stored record and the
                // in-memory row agree after a restart.
                App.updateDownloadRecord(
                        items.get(position).getDownId(), "transfinishExit", 100, "");
            }
        });

        // Queues MP3 conversion of this row's file. The item is marked transcodingReady and
        // rebound first, so the subtitle gains the waiting-for-conversion label before the request
        // goes out.
        holder.getMp3Trans().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                items.get(position).setTransStatus("transcodingReady");
                items.get(position).setTransProgress(0);
                items.get(position).setTransTime("");
                notifyDataSetChanged();

                App.updateDownloadRecord(
                        items.get(position).getDownId(), "transcodingReady", 0, "");

                // The request carries the item's thumb under the key url, a fixed mp3 target and
                // del set to N. A JSONException here is only printed, and the partly filled object
                // is still sent.
                JSONObject transcodeParams = new JSONObject();
                try {
                    transcodeParams.put("downId", items.get(position).getDownId());
                    transcodeParams.put("filename", items.get(position).getFilename());
                    transcodeParams.put("url", items.get(position).getThumb());
                    transcodeParams.put("gubun", "mp3");
                    transcodeParams.put("del", "N");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The parameters travel as their JSON string form. A JSONException from here
                    // or from building transcodeInfo skips the rest of this block.
                    App.startTranscoding(String.valueOf(transcodeParams));

                    // Registers the transcode in App's active list with gubun transcoding and
                    // progress 0; updateFromServer later matches entries in that list by downid to
                    // refresh the row.
                    JSONObject transcodeInfo = new JSONObject();
                    transcodeInfo.put("downid", items.get(position).getDownId());
                    transcodeInfo.put("gubun", "transcoding");
                    transcodeInfo.put("progress", 0);
                    transcodeInfo.put("time", "");

                    App.upsertActiveTranscode(transcodeInfo);

                    // Either caller name leads to the same scheduleProgressCheck call; the
                    // branches differ only in the log text written when it throws.
                    if (App.callerName.equals("DownFileActivity")) {
                        try {
                            DownloadListFragment.scheduleProgressCheck();
                        } catch (Exception e) {
                            Log.i("abc", "startDownload1 error => " + e.getMessage());
                        }
                    } else {
                        try {
                            DownloadListFragment.scheduleProgressCheck();
                        } catch (Exception e) {
                            Log.i("abc", "startDownload2 error => " + e.getMessage());
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Tapping the row body, title, subtitle or second content block all open this row's action
        // panel by storing the position and rebinding every row.
        holder.getList().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        // Same selection behaviour as the row body, so a tap on the title is not swallowed by the
        // title view.
        holder.getTitle().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        holder.getSubtitle().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        holder.getContent2().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        holder.getRedown().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing the panel before the rebind below keeps the row from reopening with its
                // action panel.
                selectedPosition = -1;

                // The row goes back to ready, and an MP3 also loses its transcode state. It is
                // rebound first. The request is sent 1000 ms later for the item read at click
                // time, so rows removed meanwhile don't change which item is requested.
                JSONObject downloadParams = new JSONObject();
                final DownloadItem redownItem = items.get(position);
                if (items.get(position).getFormat().equals("mp3")) {
                    items.get(position).setStatus("ready");
                    items.get(position).setTransStatus("");
                } else {
                    items.get(position).setStatus("ready");
                }
                notifyDataSetChanged();

                // Posted on the main looper, so the request is built and sent on the main thread
                // even though it runs later.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadParams.put("downId", redownItem.getDownId());
                            downloadParams.put("videoId", redownItem.getVideoId());
                            downloadParams.put("format", redownItem.getFormat());
                            downloadParams.put("title", redownItem.getTitle());
                            downloadParams.put("thumb", redownItem.getThumb());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Any failure from the subscription call is printed and dropped; the
                            // row stays in the ready state set above.
                            MediaUtils.subscribeDownload(downloadParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        });

        // Deletes one row. The stored record is removed first because its downId is read from the
        // item that items.remove then drops, and the panel is closed so no other row inherits the
        // open state.
        holder.getDel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = -1;

                App.removeDownloadRecord(items.get(position).getDownId());
                items.remove(position);
                notifyDataSetChanged();
            }
        });

        holder.getAllDel().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedPosition = -1;

                // The key all asks App to remove every stored record at once before the in-memory
                // list is cleared.
                App.removeDownloadRecord("all");
                // clearItems already rebinds, so the following notify call rebinds an empty list a
                // second time.
                clearItems();
                notifyDataSetChanged();
            }
        });

        // Closes the action panel without changing the item, returning the row to its normal
        // content on rebind.
        holder.getClose().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedPosition = -1;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; the parent is
        // passed only so layout parameters are resolved.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_downlist, parent, false);

        context = parent.getContext();
        return new DownloadViewHolder(view);
    }

    /**
     * Holds the views of one row layout, looked up once at construction, and fills them from a
     * DownloadItem in bindItem. The getters give the adapter access for click wiring and
     * visibility changes.
     */
    class DownloadViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private HtmlTextView subtitle;
        private ImageView icon, icon1, iconOver, iconOver1, mp3Trans, transbox1, transbox3, mp3TransWrapClose;
        private LinearLayout allDel, del, redown;
        private LinearLayout mp3TransWrap, transbox2, content1, content2,listMain,downlistPop;
        private RelativeLayout close, list;
        private HtmlTextView transtext;

        DownloadViewHolder(View itemView) {
            super(itemView);
            // The title and icon views are looked up with ids from a separate resource class,
            // unlike the other views, so layout changes for them must match that class.
            title = itemView.findViewById(com.lorlarix.sdk.R.id.title);
            title.setTypeface(App.fontNexa, Typeface.NORMAL);
            subtitle = itemView.findViewById(R.id.subtitle);
            subtitle.setTypeface(App.fontNexa, Typeface.NORMAL);
            icon = itemView.findViewById(com.lorlarix.sdk.R.id.icon);
            icon1 = itemView.findViewById(R.id.icon1);
            iconOver = itemView.findViewById(R.id.iconover);
            iconOver1 = itemView.findViewById(R.id.iconover1);
            mp3Trans = itemView.findViewById(R.id.mp3trans);
            mp3TransWrap = itemView.findViewById(R.id.mp3transWrap);
            transbox1 = itemView.findViewById(R.id.transbox_1);
            transbox2 = itemView.findViewById(R.id.transbox_2);
            transbox3 = itemView.findViewById(R.id.transbox_3);
            mp3TransWrapClose = itemView.findViewById(R.id.mp3transWrapClose);
            content1 = itemView.findViewById(R.id.content1);
            content2 = itemView.findViewById(R.id.content2);
            list = itemView.findViewById(R.id.list);
            listMain = itemView.findViewById(R.id.listMain);
            downlistPop = itemView.findViewById(R.id.downlistPop);
            redown = itemView.findViewById(R.id.redown);
            del = itemView.findViewById(R.id.del);
            allDel = itemView.findViewById(R.id.alldel);
            close = itemView.findViewById(R.id.close);
            transtext = itemView.findViewById(R.id.transtext);
            // Only the conversion panel text is bold; title and subtitle use the same font at
            // normal weight.
            transtext.setTypeface(App.fontNexa, Typeface.BOLD);
        }

        RelativeLayout getList() {
            return list;
        }

        LinearLayout getListMain() {
            return listMain;
        }

        LinearLayout getDownlistPop() {
            return downlistPop;
        }

        LinearLayout getContent1() {
            return content1;
        }

        LinearLayout getContent2() {
            return content2;
        }

        TextView getTitle() {
            return title;
        }

        HtmlTextView getSubtitle() {
            return subtitle;
        }

        ImageView getMp3Trans() {
            return mp3Trans;
        }

        LinearLayout getMp3TransWrap() {
            return mp3TransWrap;
        }

        ImageView getMp3TransWrapClose() {
            return mp3TransWrapClose;
        }

        LinearLayout getAllDel() {
            return allDel;
        }

        LinearLayout getRedown() {
            return redown;
        }

        LinearLayout getDel() {
            return del;
        }

        RelativeLayout getClose() {
            return close;
        }

        /**
         * Sets icons, theme drawables, title and subtitle for one item. The download status chain
         * runs first and the transcode status chain second, so a transcode state can hide content
         * or replace text that the download state set. Any exception inside, for example from
         * parsing a resolution, stops the rest of the binding and is only printed, leaving the
         * views as they were.
         */
        void bindItem(DownloadItem item) {
            String accent;

            try {
                // Style 1 draws both icon pairs as circles with circular-cropped thumbnails; any
                // other value uses rectangles with thumbnails center-cropped and rounded by 10 dp.
                if (App.style == 1) {
                    icon.setBackgroundResource(R.drawable.circle_white);
                    Glide
                            .with(context)
                            .load(R.drawable.circle_black)
                            .into(iconOver);

                    icon1.setBackgroundResource(R.drawable.circle_white);
                    Glide
                            .with(context)
                            .load(R.drawable.circle_black)
                            .into(iconOver1);

                    // Both icon and icon1 get the same thumbnail with full disk caching, falling
                    // back to the empty album art drawable when loading fails.
                    Glide
                            .with(context)
                            .load(item.getThumb())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.empty_albumart)
                            .circleCrop()
                            .into(icon);

                    Glide
                            .with(context)
                            .load(item.getThumb())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.empty_albumart)
                            .circleCrop()
                            .into(icon1);
                } else {
                    icon.setBackgroundResource(R.drawable.rect_white);
                    Glide
                            .with(context)
                            .load(R.drawable.rect_black)
                            .into(iconOver);

                    icon1.setBackgroundResource(R.drawable.rect_white);
                    Glide
                            .with(context)
                            .load(R.drawable.rect_black)
                            .into(iconOver1);

                    Glide
                            .with(context)
                            .load(item.getThumb())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.empty_albumart)
                            .transform(new CenterCrop(), new RoundedCorners(MediaUtils.dpToPx(context, 10.0f)))
                            .into(icon);

                    Glide
                            .with(context)
                            .load(item.getThumb())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.empty_albumart)
                            .transform(new CenterCrop(), new RoundedCorners(MediaUtils.dpToPx(context, 10.0f)))
                            .into(icon1);
                }

                // Theme 8 swaps in its own conversion panel drawables and uses the second accent
                // color; every other theme keeps the layout's drawables and uses the first accent
                // color.
                if (App.theme == 8) {
                    Glide
                            .with(context)
                            .load(R.drawable.transbox_9_1)
                            .fitCenter()
                            .into(transbox1);

                    transbox2.setBackgroundResource(R.drawable.transbox_9_2);

                    Glide
                            .with(context)
                            .load(R.drawable.transbox_9_3)
                            .fitCenter()
                            .into(transbox3);

                    Glide
                            .with(context)
                            .load(R.drawable.transbox_9_4)
                            .fitCenter()
                            .into(mp3TransWrapClose);

                    // The chosen accent color is inserted into every colored font tag below.
                    accent = App.accentColor2;
                } else {
                    accent = App.accentColor1;
                }

                try {
                    // Bolds and whitens only the first character of the title. An empty title
                    // makes setSpan fail for the range 0 to 1, and the catch falls back to plain
                    // text.
                    String titleText = item.getTitle();

                    SpannableString spannable = new SpannableString(titleText);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new android.text.style.ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(spannable);
                } catch (Exception e) {
                    title.setText(item.getTitle());
                }

                String videoInfo = "";
                String videoSd = "";
                // Format is compared upper-cased below, so mp3 and MP3 both count as MP3.
                String format = item.getFormat().toUpperCase();

                // MP3 items hide the convert button but keep its space, since converting to MP3
                // does not apply to them.
                if (format.equals("MP3")) {
                    mp3Trans.setVisibility(View.INVISIBLE);
                }

                // M4A, MP3 and WEBM are labelled AUDIO; every other format is labelled VIDEO and
                // gets an HD or SD tag from its resolution.
                if (format.equals("M4A") || format.equals("MP3")) {
                    videoInfo += "<font color='" + accent + "'><b>AUDIO</b></font>";
                } else if (format.equals("WEBM")) {
                    videoInfo += "<font color='" + accent + "'><b>AUDIO</b></font>";
                } else {
                    videoInfo += "<font color='" + accent + "'><b>VIDEO</b></font>";

                    // The video resolution is the part of the download id after the last '_'
                    int resolution = Integer.parseInt(
                            item.getDownId().substring
                                            (item.getDownId().lastIndexOf("_")+1
                                            ,item.getDownId().length())
                                    .toUpperCase()
                                    .replace("P","")
                    );

                    // Example: a downId ending in _720p gives 720P, then 720, so HD; _480p gives
                    // 480, so SD. A downId without a number after the last underscore makes
                    // parseInt throw, and the outer catch ends the binding.
                    if(resolution >= 720) {
                        videoSd = "HD";
                    } else {
                        videoSd = "SD";
                    }
                }

                // Example: format MP4 at 1080 gives <b>M</b>P4, then the VIDEO label, then HD. An
                // empty format makes substring throw and the outer catch ends the binding.
                String firstLetter = format.substring(0, 1);
                String remainingLetters = format.substring(1, format.length());
                String line1Text = "<b>" + firstLetter + "</b>" + remainingLetters + " " + videoInfo+ " " + videoSd;

                // Ready and downloading force the normal content visible and both conversion
                // controls gone; ready appends a waiting label, and downloading appends the
                // accent-colored DOWN progress percentage.
                if (item.getStatus().equals("ready")) {
                    content1.setVisibility(View.VISIBLE);
                    content2.setVisibility(View.VISIBLE);
                    mp3TransWrap.setVisibility(View.GONE);
                    mp3Trans.setVisibility(View.GONE);
                    line1Text += " " + "다운로드 대기중";
                    subtitle.setHtml(line1Text);
                } else if (item.getStatus().equals("downloading")) {
                    content1.setVisibility(View.VISIBLE);
                    content2.setVisibility(View.VISIBLE);
                    mp3TransWrap.setVisibility(View.GONE);
                    mp3Trans.setVisibility(View.GONE);
                    line1Text += " " + "<font color='" + accent + "'><b>DOWN " + item.getProgress() + "%</b></font>";
                    subtitle.setHtml(line1Text);
                } else if (item.getStatus().equals("finish")) {
                    // A finished row rebuilds the line without the bold first letter or any status
                    // text, and only non-MP3 formats show the convert button.
                    line1Text = format + " " + videoInfo+ " " + videoSd;
                    subtitle.setHtml(line1Text);

                    if (item.getStatus().equals("finish")) {
                        if (format.equals("MP3")) {
                            mp3Trans.setVisibility(View.INVISIBLE);
                        } else {
                            mp3Trans.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (item.getStatus().equals("error")) {
                    // Error and cancel rows append a colored failure or cancelled label but leave
                    // view visibility as the previous bind set it.
                    line1Text += " " + "<font color='" + accent + "'><b>다운로드 실패</b></font>";
                    subtitle.setHtml(line1Text);
                } else if (item.getStatus().equals("cancel")) {
                    line1Text += " " + "<font color='" + accent + "'><b>다운로드 취소</b></font>";
                    subtitle.setHtml(line1Text);
                }

                // transcodingReady appends its waiting label to whatever line the download status
                // produced, for example a finished MP4 line followed by the conversion waiting
                // label.
                if (item.getTransStatus().equals("transcodingReady")) {
                    line1Text += " " + "<font color='" + accent + "'><b>변환대기중</b></font>";
                    subtitle.setHtml(line1Text);
                } else {
                    // While converting, the normal content is hidden and the conversion panel
                    // shows progress and remaining time, without its close button, so the panel
                    // cannot be dismissed mid-conversion.
                    if (item.getTransStatus().equals("transcoding")) {
                        content1.setVisibility(View.GONE);
                        content2.setVisibility(View.GONE);
                        mp3TransWrap.setVisibility(View.VISIBLE);
                        mp3TransWrapClose.setVisibility(View.GONE);

                        line1Text = "<b>" +
                                "<font color='" + accent + "'>" +
                                "MP3 변환중 " + item.getTransProgress() + "%" +
                                "</font>" +
                                " " +
                                "<font color='#ffffff'>" +
                                "남은시간 " + item.getTransTime() +
                                "</font>" + "</b>";
                        transtext.setHtml(line1Text);
                    } else if (item.getTransStatus().equals("transfinish")) {
                        content1.setVisibility(View.GONE);
                        content2.setVisibility(View.GONE);
                        mp3TransWrap.setVisibility(View.VISIBLE);
                        mp3TransWrapClose.setVisibility(View.VISIBLE);

                        line1Text = format + " " + videoInfo + " " + videoSd;
                        subtitle.setHtml(line1Text);

                        line1Text = "<b>" +
                                "<font color='" + accent + "'>" +
                                "MP3 변환 완료" +
                                "</font>" +
                                " " +
                                "<font color='#ffffff'>" +
                                "<b>F</b> ILE <b>메뉴에서 확인</b>" +
                                "</font>" +
                                "</b>";
                        transtext.setHtml(line1Text);
                    } else if (item.getTransStatus().equals("transfinishExit")) {
                        line1Text = format + " " + videoInfo + " " + videoSd;
                        subtitle.setHtml(line1Text);

                        content1.setVisibility(View.VISIBLE);
                        content2.setVisibility(View.VISIBLE);

                        if (format.equals("MP3")) {
                            mp3Trans.setVisibility(View.INVISIBLE);
                        } else {
                            mp3Trans.setVisibility(View.VISIBLE);
                        }

                        mp3TransWrap.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies progress from App's active download and transcode arrays into matching rows. The new
     * thread only posts a runnable, so all reads, item updates and notify calls run on the host
     * activity's UI thread. Each array entry updates at most the first item whose downId equals
     * its downid, and only that row is rebound.
     */
    public void updateFromServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadListFragment.hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String strDownid = "";

                        // Each entry is read as a JSON object with downid, gubun and, depending on
                        // gubun, progress and filename; entries with an empty downid are skipped.
                        if (App.activeDownloads.length() > 0) {
                            for (int i = 0; i < App.activeDownloads.length(); i++) {
                                JSONObject inData = new JSONObject();

                                try {
                                    inData = App.activeDownloads.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    strDownid = inData.getString("downid");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (strDownid.length() != 0) {
                                    String strGubun = "";

                                    try {
                                        strGubun = inData.getString("gubun");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    for (int j = 0; j < items.size(); j++) {
                                        if (items.get(j).getDownId().equals(strDownid)) {
                                            // A downloading entry also clears the transcode
                                            // status, so a row that is downloading again no longer
                                            // shows an old conversion state.
                                            if (strGubun.equals("downloading")) {
                                                try {
                                                    items.get(j).setStatus("downloading");
                                                    items.get(j).setTransStatus("");
                                                    items.get(j).setProgress(inData.getInt("progress"));
                                                    items.get(j).setFilename(inData.getString("filename"));
                                                } catch (JSONException e) {
                                                }
                                            } else if (strGubun.equals("complete")) {
                                                // Completion marks the item finished at 100 percent
                                                // and persists that state.
                                                try {
                                                    items.get(j).setStatus("finish");
                                                    items.get(j).setProgress(100);
                                                    items.get(j).setFilename(inData.getString("filename"));
                                                    App.updateDownloadState(strDownid, "finish", 100);

                                                    JSONObject downItem = inData;
                                                    // A Handler built without a looper uses the current
                                                    // thread's looper, which is the main thread here.
                                                    // The entry stays in the active array for 3000 ms
                                                    // before removal.
                                                    new Handler().postDelayed(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                App.removeActiveDownload(downItem);
                                                            } catch (JSONException e) {
                                                            }
                                                        }
                                                    }, 3000L);
                                                } catch (JSONException e) {
                                                }
                                            } else if (strGubun.equals("error")) {
                                                // An error entry is removed from the active array at
                                                // once, with no delay, and any failure during this
                                                // is ignored.
                                                try {
                                                    items.get(j).setStatus("error");
                                                    items.get(j).setProgress(0);
                                                    items.get(j).setFilename(inData.getString("filename"));
                                                    App.removeActiveDownload(inData);
                                                } catch (Exception e) {
                                                }
                                            }

                                            // Only the matched row is rebound, and the break stops
                                            // the search at the first item with that downId.
                                            notifyItemChanged(j);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Same matching as the downloads loop, but transcode entries only change
                        // the transcode fields and never the download status.
                        if (App.activeTranscodes.length() > 0) {
                            for (int i = 0; i < App.activeTranscodes.length(); i++) {
                                JSONObject inData = new JSONObject();

                                try {
                                    inData = App.activeTranscodes.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    strDownid = inData.getString("downid");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (strDownid.length() != 0) {
                                    String strGubun = "";

                                    try {
                                        strGubun = inData.getString("gubun");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    for (int j = 0; j < items.size(); j++) {
                                        if (items.get(j).getDownId().equals(strDownid)) {
                                            // A transcoding entry copies progress and remaining
                                            // time; if either field is missing, the fields set
                                            // before the exception stay set.
                                            if (strGubun.equals("transcoding")) {
                                                try {
                                                    items.get(j).setTransStatus("transcoding");
                                                    items.get(j).setTransProgress(inData.getInt("progress"));
                                                    items.get(j).setTransTime(inData.getString("time"));
                                                } catch (JSONException e) {
                                                }
                                            } else if (strGubun.equals("transcomplete")) {
                                                // Completion is persisted as transfinish at 100, and
                                                // the entry is removed from the active array 3000 ms
                                                // later, as with downloads.
                                                try {
                                                    items.get(j).setTransStatus("transfinish");
                                                    items.get(j).setTransProgress(100);
                                                    items.get(j).setTransTime("");

                                                    App.updateDownloadRecord(
                                                            strDownid, "transfinish", 100, "");

                                                    final JSONObject finalInData = inData;

                                                    new Handler().postDelayed(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                App.removeActiveTranscode(finalInData);
                                                            } catch (JSONException e) {
                                                            }
                                                        }
                                                    }, 3000L);
                                                } catch (Exception e) {
                                                }
                                            }

                                            notifyItemChanged(j);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Counts the shared static list, so every adapter instance reports the same size.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Uses the item's own id instead of its position, so an id stays with its item when rows shift
     * after a delete.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }
}
