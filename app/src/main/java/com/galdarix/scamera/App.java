/*
 * Application subclass holding process-wide shared state: on creation it forces dark night mode,
 * stores itself as a static singleton, starts the Mobile Ads SDK and builds the app-open and
 * native ad managers. The native ad methods pass straight through to that native ads manager. A
 * video cache on disk is created lazily on first request. A static flag records whether an
 * activity is in the foreground; BaseActivity sets it on resume and clears it on pause.
 */
package com.galdarix.scamera;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import com.galdarix.scamera.util.AppOpenManager;
import com.galdarix.scamera.util.NativeAdsManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.File;

public class App extends Application {
    protected static final String TAG = App.class.toString();

    /**
     * True for every build type except "release", including any custom build type.
     */
    public static final boolean DEBUG = !BuildConfig.BUILD_TYPE.equals("release");
    private static SimpleCache videoCache;
    private static App app;
    private static AppOpenManager appOpenManager;
    private static NativeAdsManager nativeAdsManager;

    private static boolean cameraActivityVisible = false;

    /**
     * Synchronized so that two threads asking at the same time build only one SimpleCache, since
     * media3 refuses a second instance on the same folder.
     */
    public synchronized SimpleCache getVideoCache() {
        if (videoCache == null) {
            File cacheDirectory = new File(getCacheDir(), "video_cache");
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs();
            }
            // The evictor keeps the cache under 100 * 1024 * 1024 = 104,857,600 bytes by dropping
            // the least recently used entries first.
            videoCache = new SimpleCache(cacheDirectory, new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024), new StandaloneDatabaseProvider(this));
        }
        return videoCache;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // getApp() returns null until this runs, so static callers must not use it before the
        // Application is created.
        app = this;
        MobileAds.initialize(this, initializationStatus -> {
        });
        appOpenManager = new AppOpenManager(this);
        nativeAdsManager = new NativeAdsManager(this);
    }

    /**
     * nativeAdsManager is only assigned in onCreate, so these ad methods depend on it having run.
     */
    public NativeAd getNativeAd() {
        return nativeAdsManager.getNativeAd();
    }

    public void fetchNativeAd() {
        nativeAdsManager.fetchAd();
    }

    public boolean isAdAvailable() {
        return nativeAdsManager.isAdAvailable();
    }

    public static App getApp() {
        return app;
    }

    /**
     * Static, so one flag is shared by every activity; BaseActivity sets it in onResume and clears
     * it in onPause.
     */
    public static void onCameraActivityResume() {
        cameraActivityVisible = true;
    }

    public static void onCameraActivityPause() {
        cameraActivityVisible = false;
    }

    public static boolean isCameraActivityVisible() {
        return cameraActivityVisible;
    }
}
