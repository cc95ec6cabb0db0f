package com.lorlarix.sdk.callback;

/**
 * Receives text messages and then one completion signal through onDone.
 */
public interface MessageListener {
    public void onMessage(String message);

    public void onDone();
}
