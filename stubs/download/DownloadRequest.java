// Stands in for the download library's request: one HTTP GET (OkHttp) into dirPath/fileName on its
// own thread, with the listeners called on the main thread.
package download;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadRequest {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final AtomicInteger nextId = new AtomicInteger();

    private final String url, dirPath, fileName;
    private DownloadStartListener onStartListener;
    private DownloadCancelListener onCancelListener;
    private DownloadProgressListener onProgressListener;
    private Call call;
    private int downloadId;
    private volatile boolean cancelled;

    private DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public static class Builder {
        private final String url, dirPath, fileName;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, dirPath, fileName);
        }
    }

    public DownloadRequest setOnStartListener(DownloadStartListener listener) {
        onStartListener = listener;
        return this;
    }

    /** No pause is offered, so this listener is never called. */
    public DownloadRequest setOnPauseListener(DownloadPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(DownloadCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(DownloadProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** Returns the download id; the listeners are called after this returns. */
    public int start(DownloadResultListener resultListener) {
        // Ids count up per process, so the same url, dirPath and fileName get a new id on each
        // start; the library derives the id from those three.
        downloadId = nextId.incrementAndGet();
        call = client.newCall(new Request.Builder().url(url).build());
        FileDownloader.running.put(downloadId, this);
        new Thread(() -> run(resultListener), "download-" + downloadId).start();
        return downloadId;
    }

    private void run(DownloadResultListener resultListener) {
        post(() -> { if (onStartListener != null) onStartListener.onStart(); });
        File file = new File(dirPath, fileName);
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                finish(() -> resultListener.onError(new DownloadError(true, "HTTP " + response.code() + " " + response.message())));
                return;
            }
            ResponseBody body = response.body();
            long total = body.contentLength(), received = 0, lastPost = 0;
            file.getParentFile().mkdirs();
            // Bytes go straight into the target file with no resume, so a failed download leaves a
            // partial file and the next start begins at zero, unlike the library's resumable
            // downloads.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    long now = SystemClock.uptimeMillis();
                    if (onProgressListener != null && (now - lastPost >= 100 || received == total)) {
                        lastPost = now;
                        Progress progress = new Progress(received, total);
                        post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            finish(resultListener::onComplete);
        } catch (IOException e) {
            if (!cancelled) finish(() -> resultListener.onError(new DownloadError(false, e.toString())));
        }
        if (cancelled) file.delete();
    }

    void cancel() {
        cancelled = true;
        call.cancel();
        FileDownloader.running.remove(downloadId);
        mainHandler.post(() -> { if (onCancelListener != null) onCancelListener.onCancel(); });
    }

    private void finish(Runnable callback) {
        FileDownloader.running.remove(downloadId);
        post(callback);
    }

    /** Runs on the main thread unless the request was cancelled in the meantime. */
    private void post(Runnable callback) {
        mainHandler.post(() -> { if (!cancelled) callback.run(); });
    }
}
