/*
 * Pager adapter that builds one CacheRefresher page for each element of the JSON array given at
 * construction. Each page receives its element as a JSON string under the "data" argument key. The
 * item count follows the array's length, and App.currentFragment is set to the page built most
 * recently.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.fragment.CacheRefresher;

import com.lorlarix.bmm823.App;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemPagerAdapter extends FragmentStateAdapter {
    private JSONArray items;

    public ItemPagerAdapter(FragmentActivity fa, JSONArray ja) {
        super(fa);
        this.items = ja;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new CacheRefresher();
        Bundle args = new Bundle();
        // If position holds no JSON object, the exception is printed and the page gets an empty
        // argument bundle.
        try {
            args.putString("data", String.valueOf(items.getJSONObject(position)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Log.i("abc", "position => " + position+ " / " + items.getJSONObject(position));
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
