package com.galdarix.scamera.ui.listener;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

/**
 * Receives the native ads BaseActivity has loaded so far (the same growing list on every call).
 */
public interface NativeAdListener {
    void onAdLoaded(List<NativeAd> nativeAds);
}
