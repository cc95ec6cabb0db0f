// Stands in for the ad SDK's MultiInterstitialAdListener: told whether an interstitial ad was received or closed.
package com.paranlive.sdk.callback;

public interface MultiInterstitialAdListener {
    void onReceivedAd();

    void onFailedToReceiveAd(int errorCode);

    void onClose();
}
