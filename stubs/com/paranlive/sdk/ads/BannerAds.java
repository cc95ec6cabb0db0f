// Stands in for the ad SDK's BannerAds: shows no ad and tells the listener that none was received.
package com.paranlive.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.paranlive.sdk.callback.BannerAdListener;

public class BannerAds {
    public static final int ERROR_NO_AD = 1;
    private BannerAdListener listener;

    public BannerAds(Context context) {
    }

    public void setLayout(ViewGroup layout) {
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void showBannerAd() {
        new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onFailedToReceiveAd(ERROR_NO_AD); });
    }

    public void pause() {
    }

    public void resume() {
    }
}
