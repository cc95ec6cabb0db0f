/*
 * Lists search suggestion strings, highlights the current App.searchQuery in each one, and opens
 * MediaUtils.openTubeList with the tapped string. The list is static, so every instance of this
 * adapter shares and clears the same entries; addItem does not notify, while clearItems does.
 */
package app.adapter;

import app.core.MediaUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;

import java.util.ArrayList;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> {

    private Context context;
    private static ArrayList<String> items = new ArrayList<>();

    public void addItem(String item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_searchlist, parent, false);
        context = parent.getContext();

        return new SearchHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SearchHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class SearchHolder extends RecyclerView.ViewHolder {
        private HtmlTextView searchText;

        SearchHolder(View itemView) {
            super(itemView);

            searchText = itemView.findViewById(R.id.searchText);
            searchText.setTypeface(App.fontNexa, Typeface.NORMAL);

            // The position is read when the row is tapped, and that string is passed to
            // MediaUtils.openTubeList. A tap while the list is cleared or re-laid out has no
            // position and opens nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        MediaUtils.openTubeList(v.getContext(), items.get(getAdapterPosition()));
                }
            });
        }

        // Highlights the current search keyword in the accent colour
        void bind(String item) {
            // Every occurrence of the query is wrapped in a font tag with the accent colour; for
            // example, query "lo" in "hello" gives "hel<font color='…'>lo</font>". Matching is
            // case-sensitive, so "Lo" stays plain.
            String newStr = item.replace(App.searchQuery, "<font color='" + App.accentColor1 + "'>" + App.searchQuery + "</font>");
            searchText.setHtml(newStr);
            // Cleared after setHtml, so the text view applies no movement method to this row's
            // text.
            searchText.setMovementMethod(null);
        }
    }

}
