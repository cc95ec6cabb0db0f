// Stands in for the ad SDK's MultiInterstitialAds: loads no ad and tells the listener that none was received.
package com.paranlive.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.paranlive.sdk.callback.MultiInterstitialAdListener;

public class MultiInterstitialAds {
    private MultiInterstitialAdListener listener;

    public MultiInterstitialAds(Context context) {
    }

    public void setListener(MultiInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setShowCloseWithCountDown(boolean showCloseWithCountDown) {
    }

    public void preLoad() {
        new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onFailedToReceiveAd(BannerAds.ERROR_NO_AD); });
    }

    public boolean isLoaded() {
        return false;
    }

    /** Never loaded, so there is nothing to show. */
    public void showAds() {
    }
}
