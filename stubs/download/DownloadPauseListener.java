// Stands in for the download library's DownloadPauseListener: told that the download was paused.
package download;

public interface DownloadPauseListener {
    void onPause();
}
