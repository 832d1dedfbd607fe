// Stand-in for org.webrtc.SurfaceViewRenderer (stream-webrtc-android 1.3.10), which draws frames with
// EGL/OpenGL on its own render thread. Here it is a plain SurfaceView and VideoSink that draws nothing:
// each frame it gets after init is "rendered" on the calling thread, so RendererEvents hear the first
// frame and resolution changes, the layout follows the frame size, and frame listeners get a Bitmap of
// the next frame (converted from I420 on the CPU: rotation, scale and mirror applied; the GlDrawer's
// shading is not).
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink, RendererCommon.RendererEvents {
    private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private final List<Object[]> frameListeners = new ArrayList<>();
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.GlDrawer drawer;
    private boolean initialized;
    private boolean firstFrameRendered;
    private volatile boolean mirror;
    private int reportedWidth, reportedHeight, reportedRotation;
    private int rotatedFrameWidth, rotatedFrameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes,
                     RendererCommon.GlDrawer drawer) {
        ThreadUtils.checkIsOnMainThread();
        synchronized (frameListeners) {
            if (initialized) throw new IllegalStateException("SurfaceViewRenderer: Already initialized");
            initialized = true;
            firstFrameRendered = false;
            reportedWidth = reportedHeight = reportedRotation = 0;
            this.rendererEvents = rendererEvents;
            this.drawer = drawer;
        }
        rotatedFrameWidth = rotatedFrameHeight = 0;
    }

    /** Stops rendering; the drawer is released and pending frame listeners are dropped. */
    public void release() {
        RendererCommon.GlDrawer old;
        synchronized (frameListeners) {
            if (!initialized) return;
            initialized = false;
            frameListeners.clear();
            old = drawer;
            drawer = null;
        }
        if (old != null) old.release();
    }

    /** The listener gets the next frame once, as a Bitmap scaled by scale (ignored when not initialized). */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        synchronized (frameListeners) {
            if (initialized) frameListeners.add(new Object[]{listener, scale});
        }
    }

    /** Kept for the real API: it sizes the GL surface buffer, which this stand-in does not draw into. */
    public void setEnableHardwareScaler(boolean enabled) {
        ThreadUtils.checkIsOnMainThread();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        ThreadUtils.checkIsOnMainThread();
        videoLayoutMeasure.setScalingType(scalingType);
        requestLayout();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        boolean first, changed;
        List<Object[]> listeners;
        synchronized (frameListeners) {
            if (!initialized) return;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            changed = frame.getRotatedWidth() != reportedWidth || frame.getRotatedHeight() != reportedHeight
                    || frame.getRotation() != reportedRotation;
            reportedWidth = frame.getRotatedWidth();
            reportedHeight = frame.getRotatedHeight();
            reportedRotation = frame.getRotation();
            listeners = new ArrayList<>(frameListeners);
            frameListeners.clear();
        }
        if (first) onFirstFrameRendered();
        if (changed) onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        for (Object[] l : listeners) ((EglRenderer.FrameListener) l[0]).onFrame(toBitmap(frame, (Float) l[1], mirror));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnMainThread();
        Point size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    public void onFirstFrameRendered() {
        RendererCommon.RendererEvents events = rendererEvents;
        if (events != null) events.onFirstFrameRendered();
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        RendererCommon.RendererEvents events = rendererEvents;
        if (events != null) events.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        int width = rotation == 0 || rotation == 180 ? videoWidth : videoHeight;
        int height = rotation == 0 || rotation == 180 ? videoHeight : videoWidth;
        Runnable layout = () -> {
            rotatedFrameWidth = width;
            rotatedFrameHeight = height;
            requestLayout();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) layout.run();
        else post(layout);
    }

    /** The frame as the renderer shows it, scaled; null when the scaled size is 0 (as the real one). */
    private static Bitmap toBitmap(VideoFrame frame, float scale, boolean mirror) {
        int rw = frame.getRotatedWidth(), rh = frame.getRotatedHeight(), rotation = frame.getRotation();
        int w = (int) (scale * rw), h = (int) (scale * rh);
        if (w == 0 || h == 0) return null;
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        try {
            int bw = i420.getWidth(), bh = i420.getHeight();
            ByteBuffer yp = i420.getDataY(), up = i420.getDataU(), vp = i420.getDataV();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int fx = x * rw / w, fy = y * rh / h;
                    if (mirror) fx = rw - 1 - fx;
                    int bx = rotation == 90 ? fy : rotation == 180 ? bw - 1 - fx : rotation == 270 ? bw - 1 - fy : fx;
                    int by = rotation == 90 ? bh - 1 - fx : rotation == 180 ? bh - 1 - fy : rotation == 270 ? fx : fy;
                    int c = 298 * ((yp.get(by * i420.getStrideY() + bx) & 0xff) - 16) + 128;
                    int u = (up.get(by / 2 * i420.getStrideU() + bx / 2) & 0xff) - 128;
                    int v = (vp.get(by / 2 * i420.getStrideV() + bx / 2) & 0xff) - 128;
                    pixels[y * w + x] = 0xff000000 | clamp((c + 409 * v) >> 8) << 16
                            | clamp((c - 100 * u - 208 * v) >> 8) << 8 | clamp((c + 516 * u) >> 8);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } finally {
            i420.release();
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
