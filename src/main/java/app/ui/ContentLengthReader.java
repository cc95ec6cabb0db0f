/*
 * Asks a server for a file's size without downloading its body.
 */
package app.ui;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote file's size from the Content-Length of a HEAD request; 0 when that fails.
 */
public class ContentLengthReader {
    public long readLength(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            long length = conn.getContentLengthLong();
            conn.disconnect();
            // A missing Content-Length comes back as -1 and is turned into 0, the same as any
            // failure, so 0 means the size is unknown.
            return length > 0 ? length : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
