// Stand-in for com.google.android.gms:play-services-ads (no usable version served): ads never fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

/** Native ad requests: none fill, so the native ad listener is never called. */
public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) AdRequest.noFill(adListener::onAdFailedToLoad);
    }

    /** One "no fill" for the whole batch. */
    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {
        loadAd(adRequest);
    }

    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
