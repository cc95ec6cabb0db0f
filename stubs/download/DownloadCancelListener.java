// Stands in for the download library's DownloadCancelListener: told that the download was cancelled.
package download;

public interface DownloadCancelListener {
    void onCancel();
}
