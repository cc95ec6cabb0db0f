// Stands in for the ad SDK's CustomAds: loads no ad and tells the listener that none was received.
package com.paranlive.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.paranlive.sdk.callback.NativeAdListener;

public class CustomAds {
    private NativeAdListener listener;

    public CustomAds(Context context) {
    }

    public void setLayout(ViewGroup layout) {
    }

    public void setSize(int width, int height) {
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void preLoad() {
        new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onFailedToReceiveAd(BannerAds.ERROR_NO_AD); });
    }

    public boolean isLoaded() {
        return false;
    }

    /** Never loaded, so there is nothing to show. */
    public void showNativeAd() {
    }
}
