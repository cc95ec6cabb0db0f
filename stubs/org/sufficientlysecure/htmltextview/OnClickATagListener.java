// Stands in for html-textview's OnClickATagListener: called when a link in an HtmlTextView is clicked.
package org.sufficientlysecure.htmltextview;

import android.view.View;

public interface OnClickATagListener {
    /** Returns true when the click is handled; false lets the link open its href. */
    boolean onClick(View widget, String spannedText, String href);
}
