/*
 * Shows a second file page with the same lifecycle as CacheRefresher, but over a MediaListAdapter,
 * and builds its rows with CacheRefresher.mediaItems. Its static instance is separate from
 * CacheRefresher's, so scrollToTop here moves only this page. refresh starts the same background
 * folder reload as the other page.
 */
package app.fragment;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MediaListAdapter;

import cache.ImageCache;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;

import java.util.ArrayList;
import java.util.List;

/**
 * FILE page of DownFileActivity: the same files as CacheRefresher, in a MediaListAdapter.
 */
public class ItemFragment extends Fragment {
    public static ItemFragment instance;
    RecyclerView recyclerView;
    MediaListAdapter adapter;
    /**
     * Handed to the adapter by reference, so showFiles refills it in place instead of assigning a
     * new list.
     */
    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blank, container, false);
        recyclerView = rootView.findViewById(R.id.fragment_recyclerView);
        adapter = new MediaListAdapter(getContext(), null, items, 0);
        adapter.setImageCache(new ImageCache());
        recyclerView.setAdapter(adapter);
        instance = this;
        refresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the fragment that set instance clears it, so a newer page stays registered.
        if (instance == this) instance = null;
    }

    public static void refresh() {
        App.loadFileListAsync(false);
    }

    public static void scrollToTop() {
        if (instance != null) instance.recyclerView.scrollToPosition(0);
    }

    public void showFiles() {
        items.clear();
        // Uses the same row building as CacheRefresher, so media ids and subtitles match on both
        // pages.
        items.addAll(CacheRefresher.mediaItems(getContext()));
        adapter.notifyDataSetChanged();
    }
}
