// Stands in for the ad SDK's NativeAdListener: told whether a custom ad was received.
package com.paranlive.sdk.callback;

public interface NativeAdListener {
    void onReceivedAd();

    void onFailedToReceiveAd(int errorCode);
}
