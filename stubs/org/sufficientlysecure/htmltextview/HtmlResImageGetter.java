// Stands in for html-textview's image getter built from a TextView; the app's HTML has no <img>.
package org.sufficientlysecure.htmltextview;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

public class HtmlResImageGetter implements Html.ImageGetter {
    public HtmlResImageGetter(TextView textView) {
    }

    @Override
    public Drawable getDrawable(String source) {
        // Always null, so images are dropped; html-textview loads the drawable resource named by
        // src.
        return null;
    }
}
