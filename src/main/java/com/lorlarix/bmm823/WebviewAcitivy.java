/*
 * Displays HTML passed in the "html" extra inside a portrait WebView with JavaScript enabled and a
 * transparent background. A bridge named jsInterface lets the page close the activity, open a
 * store listing or open a URL in another app. The back key is ignored, so the page's exit call is
 * the way to close it.
 */
package com.lorlarix.bmm823;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebviewAcitivy extends Activity {
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // 세로
        } catch (IllegalStateException e) {}
        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.wView);

        loadHtml();
    }

    /**
     * Bridge exposed to page scripts as jsInterface; each annotated method can be called from the
     * loaded page.
     */
    public  class JsInterface {
        private Context context;
        JsInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void exit () {
            // Passes the open count unchanged and the close count minus one to
            // App.setOpenCloseCounts before closing.
            App.setOpenCloseCounts(App.openCount, App.closeCount -1);
            finish();
        }

        @JavascriptInterface
        public void goMarket (String pkg_name) {
            // An empty name means this app's own listing. The Play Store app is tried first, and
            // if no activity handles that intent, the same listing opens as a web page.
            if(pkg_name.equals("")) {
                pkg_name = getPackageName();
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +pkg_name));
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg_name)));
            }
        }

        @JavascriptInterface
        public void openBrowser (String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    public void loadHtml () {
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsInterface(this), "jsInterface");
        webView.setBackgroundColor(0x00000000); // 배경 투명
        // The html extra must be present; it is wrapped in a document whose html and body fill the
        // view with no margin.
        String html = getIntent().getExtras().getString("html");
        String htmlEx = "<!DOCTYPE html><html><head><style>html,body {width: 100%;height: 100%;margin: 0;}</style></head><body>" + html + "  </body></html>";
        // The HTML is handed over as it is, not as a data address where '#' and '%' would be read
        // as address syntax; the charset is given so non-ASCII text displays correctly.
        webView.loadDataWithBaseURL(null, htmlEx, "text/html", "UTF-8", null);
    }

    @Override
    public void onBackPressed() {
        // 뒤로가기 막아버리기...
    }
}
