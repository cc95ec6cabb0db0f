/*
 * Turns each position of a JSON menu array into a new fragment for ViewPager2. The page count is
 * the array's length, and each page is created again whenever the pager asks for it.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.fragment.CacheRefresher;

import com.lorlarix.bmm823.App;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One page per menu row by its "name": TAG is a TagFragment, FILE a CacheRefresher and any other
 * (CHART) a DownloadListFragment; each page gets its JSON row as the "data" string.
 */
public class ChartPagerAdapter extends FragmentStateAdapter {
    private JSONArray items;

    public ChartPagerAdapter(FragmentActivity fa, JSONArray ja) {
        super(fa);
        this.items = ja;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        // Stays "" when the row or its name cannot be read, so such a row falls through to a
        // DownloadListFragment.
        String name = "";
        try {
            name = items.getJSONObject(position).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (name.equals("TAG")) fragment = new TagFragment();
        else if (name.equals("FILE")) fragment = new CacheRefresher();
        else fragment = new DownloadListFragment();

        Bundle args = new Bundle();
        try {
            // The row is passed as its JSON text. If the row cannot be read, the "data" argument
            // is simply missing.
            args.putString("data", String.valueOf(items.getJSONObject(position)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fragment.setArguments(args);
        // Set on every creation, so it holds the page created most recently.
        App.currentFragment = fragment;
        return fragment;
    }

    @Override
    public int getItemCount() {
        return items.length();
    }
}
