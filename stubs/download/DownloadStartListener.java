// Stands in for the download library's DownloadStartListener: told that the download has started.
package download;

public interface DownloadStartListener {
    void onStart();
}
