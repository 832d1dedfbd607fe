// Stand-in for com.google.android.gms:play-services-ads (no usable version served): ads never fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Tells a loader's failure callback, on the main thread, that the request got no ad. */
    public static void noFill(Consumer<LoadAdError> onAdFailedToLoad) {
        new Handler(Looper.getMainLooper()).post(() -> onAdFailedToLoad.accept(
                new LoadAdError(ERROR_CODE_NO_FILL, "No fill", "com.google.android.gms.ads")));
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
