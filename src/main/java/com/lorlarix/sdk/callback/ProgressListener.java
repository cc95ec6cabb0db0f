package com.lorlarix.sdk.callback;

/**
 * Callback for a task that reports start, progress, stop and error.
 */
public interface ProgressListener {
    public void onStart();

    public void onProgress(int progress);

    public void onStop();

    public void onError(int progress);
}
