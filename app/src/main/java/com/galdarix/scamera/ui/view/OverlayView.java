package com.galdarix.scamera.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transparent view over the preview; every registered callback draws on it (detection boxes).
 */
public class OverlayView extends View {
    // Callbacks are swapped from the camera thread while onDraw runs on the UI thread.
    private final List<DrawCallback> callbacks = new CopyOnWriteArrayList<>();

    public interface DrawCallback {
        void drawCallback(Canvas canvas);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(DrawCallback callback) {
        callbacks.add(callback);
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawCallback callback : callbacks) {
            callback.drawCallback(canvas);
        }
    }
}
