// Stands in for the download library's DownloadProgressListener: told the bytes received so far.
package download;

import com.downloader.Progress;

public interface DownloadProgressListener {
    void onProgress(Progress progress);
}
