// Stands in for the ad SDK's BannerAdListener: told whether a banner ad was received.
package com.paranlive.sdk.callback;

public interface BannerAdListener {
    void onReceivedAd();

    void onFailedToReceiveAd(int errorCode);
}
