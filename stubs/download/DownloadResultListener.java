// Stands in for the download library's result listener: told that the file is complete or failed.
package download;

public interface DownloadResultListener {
    void onComplete();

    void onError(DownloadError error);
}
