package com.galdarix.scamera.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galdarix.scamera.App;
import com.galdarix.scamera.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app-open ad when the app comes to the foreground, if one has been loaded, and loads the
 * next one. Premium users get none.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private final App app;
    private AppOpenAd appOpenAd;
    private boolean loading;
    private int startedActivities;

    public AppOpenManager(App app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    // Runs only from onActivityStarted, after the premium check and after any held ad was shown.
    private void fetchAd() {
        if (loading) return;
        loading = true;
        AppOpenAd.load(app, app.getString(R.string.ad_unit_id_app_open), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        loading = false;
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loading = false;
                    }
                });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first started activity means the app came to the foreground.
        if (startedActivities++ > 0 || HelperUtil.isPremium()) return;
        if (appOpenAd != null) {
            AppOpenAd ad = appOpenAd;
            appOpenAd = null;
            ad.show(activity);
        }
        fetchAd();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
