package com.galdarix.scamera.ui.view;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galdarix.scamera.ui.listener.ZoomSliderListener;
import com.google.android.material.slider.Slider;

import java.util.Locale;

/**
 * Zoom slider (1x..10x, the value sent as FuncType.Zoom) laid over the activity's content. Any touch
 * on the screen shows it; it hides itself a few seconds after the last touch. Touches outside the
 * slider go on to the views below.
 */
public class ZoomSliderLayout extends FrameLayout {
    private static final float MIN_ZOOM = 1f, MAX_ZOOM = 10f;
    private static final long HIDE_DELAY_MS = 3000;
    private final Handler handler;
    private final Slider slider;
    private final Runnable hideRunnable;

    /**
     * margin is in dp, kept from the sides and the bottom of the screen.
     */
    public ZoomSliderLayout(Activity activity, Handler handler, int margin) {
        super(activity);
        this.handler = handler;
        int px = (int) (margin * getResources().getDisplayMetrics().density);
        slider = new Slider(activity);
        slider.setValueFrom(MIN_ZOOM);
        slider.setValueTo(MAX_ZOOM);
        slider.setLabelFormatter(value -> String.format(Locale.US, "x%.1f", value));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(px, 0, px, px);
        addView(slider, lp);
        hideRunnable = () -> slider.setVisibility(GONE);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showSlider();
    }

    public void setListener(ZoomSliderListener listener) {
        slider.addOnSliderTouchListener(listener);
        slider.addOnChangeListener(listener);
    }

    /**
     * Values outside the range (0 means no zoom reported yet) are clamped into it.
     */
    public void setValue(float value) {
        slider.setValue(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value)));
    }

    private void showSlider() {
        slider.setVisibility(VISIBLE);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch, also a drag on the slider, restarts the hide countdown.
        showSlider();
        return super.dispatchTouchEvent(ev);
    }
}
