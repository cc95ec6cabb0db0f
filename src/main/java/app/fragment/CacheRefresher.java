/*
 * Lists the media files that App.downloadFiles holds as a RecyclerView page, and exposes the live
 * page through the static instance. onCreateView builds the adapter over the items list, registers
 * the page and asks App for a background reload of the folder. showFiles then rebuilds items from
 * App.downloadFiles through mediaItems and notifies the adapter. The adapter holds the same list
 * object, so items is only ever changed in place, never replaced.
 */
package app.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MediaListAdapter2;
import app.core.MediaUtils;

import cache.ImageCache;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * FILE page of MainActivity, networkerrorActivity and updateActivity: the media files of the
 * public Downloads folder (App.downloadFiles, filled by App.loadFileListAsync) in a MediaListAdapter2.
 */
public class CacheRefresher extends Fragment {
    /**
     * Set when a view is created and cleared only by the fragment that set it, so static calls
     * such as scrollToTop reach either a page with a live view or nothing.
     */
    public static CacheRefresher instance;
    RecyclerView recyclerView;
    MediaListAdapter2 adapter;
    /**
     * Starts empty and stays empty until showFiles fills it.
     */
    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blank, container, false);
        recyclerView = rootView.findViewById(R.id.fragment_recyclerView);
        // The adapter gets the items list itself, not a copy, which is why showFiles clears and
        // refills that same list.
        adapter = new MediaListAdapter2(getContext(), null, items, null, null, 0);
        adapter.setCache(new ImageCache());
        recyclerView.setAdapter(adapter);
        // Registered before the reload is requested, so the page is already reachable through
        // instance when the reload is done.
        instance = this;
        refresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A newer page may already have replaced instance; this check stops an old view from
        // clearing it.
        if (instance == this) instance = null;
    }

    /**
     * Reads the folder again in the background; App then calls showFiles.
     */
    public static void refresh() {
        App.loadFileListAsync(false);
    }

    public static void scrollToTop() {
        // Does nothing when no page has a live view.
        if (instance != null) instance.recyclerView.scrollToPosition(0);
    }

    /**
     * Changes the adapter's list and notifies it, so it must run on the main thread, and the
     * fragment must be attached because mediaItems queries through its context.
     */
    public void showFiles() {
        items.clear();
        items.addAll(mediaItems(getContext()));
        adapter.notifyDataSetChanged();
    }

    /**
     * One item per file of App.downloadFiles: the title is the file name, the subtitle the artist
     * of an MP3, the media id "ALL_SONGS|" and the file's MediaStore id (its time when MediaStore
     * has no row for it).
     */
    static List<MediaBrowserCompat.MediaItem> mediaItems(Context context) {
        List<MediaBrowserCompat.MediaItem> list = new ArrayList<>();
        // A list that has not been read yet gives an empty page instead of an error.
        if (App.downloadFiles == null) return list;
        for (File file : App.downloadFiles) {
            String artist = null;
            try {
                // Only names ending in mp3, in any case, get an artist; a failed read is logged
                // and leaves the subtitle empty. MediaUtils.readArtist receives the bare name, not
                // the path.
                if (FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("mp3")) artist = MediaUtils.readArtist(file.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Fallback id: the file's modification time in milliseconds. It stays in place when
            // the query finds no row or fails.
            long id = file.lastModified();
            // Looks the file up by its full path in the external Files table and takes the _ID of
            // the first matching row. Try-with-resources closes the cursor.
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}, null)) {
                if (cursor != null && cursor.moveToFirst()) id = cursor.getLong(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A file whose MediaStore _ID is 42 becomes media id "ALL_SONGS|42". A missing artist
            // gives an empty subtitle rather than null.
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId("ALL_SONGS|" + id)
                    .setTitle(file.getName()).setSubtitle(artist == null ? "" : artist).build();
            // Every file is marked playable, whatever its extension.
            list.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return list;
    }
}
