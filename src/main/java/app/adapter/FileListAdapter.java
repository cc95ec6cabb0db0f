/*
 * Lists media files and opens the chosen one in an audio or video viewer. Items live in a static
 * list, and bind derives the display name and extension from each file path. It loads the item's
 * album-art bitmap or a placeholder through Glide and builds styled title and subtitle text. A tap
 * calls openFile, which records the file's index, id, path and album art in static App fields
 * before starting the viewer. The Glide calls in bind use the context saved by onCreateViewHolder.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.FileItem;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;
import com.lorlarix.bmm823.fileViewAudio;
import com.lorlarix.bmm823.fileViewVideo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileHolder> {

    /**
     * Static, so the same file list is shared by every FileListAdapter instance.
     */
    private static ArrayList<FileItem> files = new ArrayList<>();
    private Context context;

    /**
     * The App fields are written before startActivity, so they are already set when the viewer
     * starts.
     */
    public void openFile(View view, int position) {
        String url = files.get(position).getPath();

        // get the file extension
        String extension = FilenameUtils.getExtension(url).toUpperCase();

        App.currentFileIndex = position;
        App.currentFileId = files.get(position).getId();
        App.currentFilePath = url;

        App.albumArtBitmap = files.get(position).getAlbumArt();

        Intent intent;
        // MP3 and M4A open fileViewAudio, and every other extension opens fileViewVideo. For
        // "/music/song.m4a" the extension becomes "M4A", so the audio viewer opens.
        if (extension.equals("MP3") || extension.equals("M4A")) {
            intent = new Intent(view.getContext(), fileViewAudio.class);
        } else {
            intent = new Intent(view.getContext(), fileViewVideo.class);
        }

        intent.putExtra("filename", url);
        view.getContext().startActivity(intent);
    }

    @Override
    public void onBindViewHolder(FileHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Any exception from bind is caught and logged, and the click listener is then not
        // attached for this bind.
        try {
            holder.bind(files.get(position));

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured at bind time, so openFile receives the index the
                    // row had when last bound.
                    openFile(view, position);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filelist, parent, false);
        context = parent.getContext();
        return new FileHolder(view);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each FileItem's own id rather than its position.
        return files.get(position).getId();
    }

    class FileHolder extends RecyclerView.ViewHolder {

        private LinearLayout itemLayout;
        private TextView title;
        private HtmlTextView subtitle;
        private ImageView icon;

        FileHolder(View view) {
            super(view);

            itemLayout = view.findViewById(R.id.itemMain);
            title = view.findViewById(com.lorlarix.sdk.R.id.title);
            title.setTypeface(App.fontNexa, Typeface.NORMAL);

            subtitle = view.findViewById(R.id.subtitle);
            subtitle.setTypeface(App.fontNexa, Typeface.NORMAL);

            icon = view.findViewById(com.lorlarix.sdk.R.id.icon);
        }

        void bind(FileItem fileItem) {
            Log.i("Abc", "fileAllData =>" + fileItem.getPath());
            // getBaseName drops folders and the last extension, so "/music/song.mp3" gives "song".
            // "/music/.mp3" gives an empty name, and bind then returns before loading art or
            // setting any text.
            String url = fileItem.getPath(), fileName = FilenameUtils.getBaseName(url);

            String extension = FilenameUtils.getExtension(url).toUpperCase();
            Bitmap fileArt = fileItem.getAlbumArt();

            if (fileName.equals("")) return;

            RequestBuilder<Drawable> requestBuilder;

            // Only MP3 and MP4 files load the item's own bitmap. M4A and other files always get
            // the placeholder, even though openFile treats M4A as audio. A failed load also shows
            // the placeholder, and circleCrop draws the image as a circle.
            if (extension.equals("MP3") || extension.equals("MP4")) {
                requestBuilder = Glide.with(context).load(fileArt);
            } else {
                requestBuilder = Glide.with(context).load(R.drawable.empty_albumart);
            }

            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.empty_albumart)
                    .circleCrop()
                    .into(icon);

            //for title
            try {
                // The first character is made bold and white. The empty-name return above
                // guarantees at least one character, so the 0-to-1 span range fits. Any failure
                // falls back to the unstyled name.
                SpannableString spannableString = new SpannableString(fileName);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(spannableString);

            } catch (Exception e) {
                title.setText(fileName);

            }

            //for subtitle
            String artistname = "";
            String prefix = "";

            // Only M4A, MP3 and MP4 get a format tag and an AUDIO or VIDEO label. For any other
            // extension both stay empty and the subtitle becomes a single space.
            if (extension.equals("M4A")) {
                prefix = "<b>M<b>4A";
                artistname = "<font color='#c6ff00'><b>AUDIO</b></font>";
            } else if (extension.equals("MP3")) {
                prefix = "<b>M<b>P3";
                artistname = "<font color='#c6ff00'><b>AUDIO</b></font>";
            } else if (extension.equals("MP4")) {
                prefix = "<b>M<b>P4";
                artistname = "<font color='#c6ff00'><b>VIDEO</b></font>";
            }

            String subtitlefontwithcolor = prefix + " " + artistname;

            subtitle.setHtml(subtitlefontwithcolor);
            // With no movement method, the subtitle's HTML does not respond to link touches, and
            // taps fall through to the row's click listener.
            subtitle.setMovementMethod(null);

        }

    }

}
