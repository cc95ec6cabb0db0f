package com.lorlarix.sdk.callback;

/**
 * Receives a string result together with a flag saying whether it succeeded.
 */
public interface StringResultCallback {
    public void getResult(String result, boolean isSuccess);
}
