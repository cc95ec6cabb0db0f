package com.lorlarix.sdk.callback;

/**
 * Callback with no arguments for a single event notice.
 */
public interface SimpleListener {
    public void onEvent();
}
