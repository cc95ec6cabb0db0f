/*
 * Pager adapter over a JSON array of page descriptions. Position 1 gets an ItemFragment and every
 * other position gets a DownloadListFragment, and each page receives its element as a JSON string
 * under "data". App.currentFragment is set to each page as it is created.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lorlarix.bmm823.App;

import org.json.JSONArray;
import org.json.JSONException;

public class MainPagerAdapter extends FragmentStateAdapter {
    private JSONArray items;

    public MainPagerAdapter(FragmentActivity fa, JSONArray ja) {
        super(fa);
        this.items = ja;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        // An ItemFragment page exists only when the array has at least two elements.
        if(position == 1) fragment = new app.fragment.ItemFragment();
        else fragment = new DownloadListFragment();

        Bundle args = new Bundle();
        try {
            args.putString("data", String.valueOf(items.getJSONObject(position)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fragment.setArguments(args);
        App.currentFragment = fragment;
        return fragment;
    }

    @Override
    public int getItemCount() {
        return items.length();
    }
}
