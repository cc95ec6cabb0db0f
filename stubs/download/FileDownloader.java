// Stands in for the download library's entry point: builds requests and cancels running ones.
package download;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader {
    static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();
    static DownloaderConfig config = DownloaderConfig.newBuilder().build();

    /** Nothing to prepare: requests need no context, and no resume database is kept. */
    public static void initialize(Context context) {
    }

    /**
     * The config is only kept and no request reads it, so the database flag changes nothing; the
     * library uses it to store state for resuming.
     */
    public static void initialize(Context context, DownloaderConfig downloaderConfig) {
        config = downloaderConfig;
    }

    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName);
    }

    public static void cancel(int downloadId) {
        DownloadRequest request = running.get(downloadId);
        if (request != null) request.cancel();
    }

    public static void cancelAll() {
        for (DownloadRequest request : running.values()) request.cancel();
    }
}
