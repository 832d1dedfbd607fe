/*
 * Wraps one loaded native ad so it can sit as a row between device rows.
 */
package com.galdarix.scamera.ui.fragment.item;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A native-ad row.
 */
public class AdItem extends BaseItem {
    public NativeAd nativeAd;

    public AdItem(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
