/*
 * Inflates one file-list row and looks up its thumbnail, title and info views once, so adapters
 * reach them as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlarix.bmm823.R;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * View binding of layout item (one row of the file lists).
 */
public final class ItemBinding {
    /**
     * The row's root; a layout whose root is not a LinearLayout fails in inflate.
     */
    private final LinearLayout rootView;
    public final ImageView thumbnail;
    public final TextView title;
    public final HtmlTextView info;

    private ItemBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.thumbnail = rootView.findViewById(R.id.thumbnail);
        this.title = rootView.findViewById(R.id.title);
        this.info = rootView.findViewById(R.id.info);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching and added by hand only when asked, so the layout params still
        // come from parent.
        View root = inflater.inflate(R.layout.item, parent, false);
        if (attachToParent) parent.addView(root);
        // A root that is not a LinearLayout throws ClassCastException here.
        return new ItemBinding((LinearLayout) root);
    }
}
