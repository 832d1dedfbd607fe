package com.galdarix.scamera.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A full-screen layer over the activity's content that blacks the screen out. While dark it takes
 * every touch, and a touch wakes the screen; while clear it lets touches through, and after the
 * cool time without a touch it goes dark again. It stays until dismiss.
 */
public class DimmerView extends View {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dimRunnable = this::dim;
    private int cooltime = 10000;
    private boolean showDimmer;
    private boolean enable;
    private boolean dimmed;
    private DimmerCallback callback;

    public interface DimmerCallback {
        void onDimmerStart();
        void onDimmerStop();
    }

    public DimmerView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public DimmerView setCooltime(int ms) {
        cooltime = ms;
        return this;
    }

    /**
     * true dims at once (lock button); false first waits the cool time (auto sleep).
     */
    public DimmerView setShowDimmer(boolean showDimmer) {
        this.showDimmer = showDimmer;
        return this;
    }

    public void show(DimmerCallback callback) {
        this.callback = callback;
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        enable = true;
        if (showDimmer) {
            dim();
        } else {
            handler.postDelayed(dimRunnable, cooltime);
        }
    }

    public boolean isEnable() {
        return enable;
    }

    private void dim() {
        if (!enable || dimmed) return;
        dimmed = true;
        setBackgroundColor(Color.BLACK);
        setBrightness(0.01f);
        if (callback != null) callback.onDimmerStart();
    }

    private void wake() {
        dimmed = false;
        setBackgroundColor(Color.TRANSPARENT);
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setBrightness(float value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = value;
        activity.getWindow().setAttributes(lp);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(dimRunnable);
            handler.postDelayed(dimRunnable, cooltime);
            if (dimmed) {
                wake();
                if (callback != null) callback.onDimmerStop();
                return true;
            }
        }
        // While dark the whole gesture is swallowed; while clear it goes to the views below.
        return dimmed;
    }

    /**
     * Removes the layer and restores the brightness, without a callback (callers pass false).
     */
    public void dismiss(boolean notify) {
        handler.removeCallbacks(dimRunnable);
        if (dimmed) wake();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        enable = false;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        callback = null;
    }
}
