/*
 * Keeps at most one native ad loaded ahead of use. fetchAd starts a load through AdLoader with the
 * ad unit id from resources. A delivered ad is stored and clears the loading flag. A failed load
 * only clears the flag, so a later fetchAd can try again. isAdAvailable and getNativeAd read the
 * stored ad without taking it away.
 */
package com.galdarix.scamera.util;

import com.galdarix.scamera.App;
import com.galdarix.scamera.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Loads one native ad ahead of time and keeps it for the app.
 */
public class NativeAdsManager {
    private final App app;
    private NativeAd nativeAd;
    private boolean loading;

    public NativeAdsManager(App app) {
        this.app = app;
    }

    /**
     * Does nothing while a load runs or an ad is already held.
     */
    public void fetchAd() {
        // Only the load callback sets nativeAd, and nothing here clears it, so once an ad has
        // arrived every later call returns here.
        if (loading || nativeAd != null) return;
        loading = true;
        AdLoader adLoader = new AdLoader.Builder(app, app.getString(R.string.ad_unit_id))
                .forNativeAd(ad -> {
                    loading = false;
                    nativeAd = ad;
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loading = false;
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public boolean isAdAvailable() {
        return nativeAd != null;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
