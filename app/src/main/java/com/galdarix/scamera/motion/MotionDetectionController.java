package com.galdarix.scamera.motion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.galdarix.scamera.App;
import com.galdarix.scamera.R;
import com.galdarix.scamera.ui.view.OverlayView;
import com.galdarix.scamera.util.CaptureImageController;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.webrtc.CustomDrawer;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.List;

/**
 * Motion detection by frame differencing: five times a second the frame is read as a small luma
 * grid, and motion is reported when enough cells inside the detection area changed. Also reports
 * when the scene turns dark or light.
 */
public class MotionDetectionController implements VideoSink, OverlayView.DrawCallback {
    private static final String TAG = "MotionDetection";
    private static final int GRID_LONG = 32, GRID_SHORT = 24;
    private static final long FRAME_INTERVAL_MS = 200;
    // Per sensitivity index (low, medium, high): luma change of a cell, and share of changed cells.
    private static final int[] THRESHOLDS = {40, 25, 15};
    private static final float[] SHARES = {0.06f, 0.03f, 0.015f};
    // Mean luma under DARK turns dark, over LIGHT turns light again.
    private static final int DARK = 40, LIGHT = 60;
    private final CustomDrawer drawer;
    private final Paint paint = new Paint();
    private FrameListener listener;
    private boolean debug;
    private volatile boolean enable = true;
    private volatile boolean phoneInMotion = true;
    private volatile int sensitivity = 1;
    private volatile long startAt;
    private volatile RectF area;
    private int[] previous;
    private Boolean dark;
    private long lastFrameMs;
    private volatile float aspect = 4 / 3f;
    // Cells (frame fractions) of the last detection, drawn for a second.
    private volatile List<RectF> changed = new ArrayList<>();
    private volatile long changedAt;

    public MotionDetectionController(CustomDrawer drawer) {
        this.drawer = drawer;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);
        reloadDetectionArea();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setSensitivity(int index) {
        sensitivity = Math.max(0, Math.min(THRESHOLDS.length - 1, index));
    }

    /**
     * When on, a change over most of the picture is taken for the phone being moved and not reported.
     */
    public void setPhoneInMotion(boolean phoneInMotion) {
        this.phoneInMotion = phoneInMotion;
    }

    /** No motion is reported for this long from now. */
    public void setStartDelayTime(long ms) {
        startAt = System.currentTimeMillis() + ms;
    }

    public void reloadDetectionArea() {
        area = loadArea(App.getApp());
    }

    public void release() {
        listener = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        long now = System.currentTimeMillis();
        if (listener == null || now - lastFrameMs < FRAME_INTERVAL_MS)
            return;
        lastFrameMs = now;
        aspect = (float) frame.getRotatedWidth() / frame.getRotatedHeight();
        int gw, gh;
        if (aspect >= 1) {
            gw = GRID_LONG;
            gh = GRID_SHORT;
        } else {
            gw = GRID_SHORT;
            gh = GRID_LONG;
        }
        // Mirrored like the front camera preview, so the area matches what the user picked.
        boolean front = HelperUtil.getPrefernceToBoolean(R.string.face_key, R.string.default_face_key);
        process(CaptureImageController.sample(frame, gw, gh, front, false, 1f), gw, gh, now);
        FrameListener target = listener;
        if (target != null)
            target.onPostFrame();
    }

    private void process(int[] luma, int gw, int gh, long now) {
        FrameListener target = listener;
        long sum = 0;
        for (int l : luma)
            sum += l;
        boolean nowDark = sum / luma.length < (Boolean.TRUE.equals(dark) ? LIGHT : DARK);
        if (dark == null || nowDark != dark) {
            dark = nowDark;
            if (target != null)
                target.onLightChanged(nowDark);
        }
        int[] before = previous;
        previous = luma;
        if (before == null || before.length != luma.length || !enable || now < startAt || target == null)
            return;
        // Differences are amplified like the low-light picture, so dark scenes still count.
        float gain = drawer.gain();
        RectF detectArea = area;
        List<RectF> cells = new ArrayList<>();
        int inArea = 0, changedAll = 0;
        for (int j = 0; j < gh; j++) {
            for (int i = 0; i < gw; i++) {
                boolean diff = Math.abs(luma[j * gw + i] - before[j * gw + i]) * gain > THRESHOLDS[sensitivity];
                if (diff)
                    changedAll++;
                if (detectArea.contains((i + 0.5f) / gw, (j + 0.5f) / gh)) {
                    inArea++;
                    if (diff)
                        cells.add(new RectF((float) i / gw, (float) j / gh, (float) (i + 1) / gw, (float) (j + 1) / gh));
                }
            }
        }
        if (debug)
            Log.d(TAG, "changed " + cells.size() + "/" + inArea + ", all " + changedAll);
        if (phoneInMotion && changedAll > luma.length * 6 / 10)
            return;
        if (!cells.isEmpty() && cells.size() >= inArea * SHARES[sensitivity]) {
            changed = cells;
            changedAt = now;
            target.onMotionDetected();
        }
    }

    @Override
    public void drawCallback(Canvas canvas) {
        if (System.currentTimeMillis() - changedAt > 1000)
            return;
        for (RectF cell : changed)
            canvas.drawRect(toCanvas(cell, aspect, canvas), paint);
    }

    /**
     * A rectangle in frame fractions mapped onto a canvas over the renderer, which fits the whole frame
     * centred in its view (SCALE_ASPECT_FIT).
     */
    public static RectF toCanvas(RectF r, float aspect, Canvas canvas) {
        float w = Math.min(canvas.getWidth(), canvas.getHeight() * aspect), h = w / aspect;
        float x = (canvas.getWidth() - w) / 2, y = (canvas.getHeight() - h) / 2;
        return new RectF(x + r.left * w, y + r.top * h, x + r.right * w, y + r.bottom * h);
    }

    /**
     * The detection area "l,t,r,b" (fractions) that AreaSelectionActivity stores; the whole frame when
     * unset.
     */
    public static RectF loadArea(Context context) {
        String[] p = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.detection_area_key), "0.0,0.0,1.0,1.0").split(",");
        return new RectF(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
    }
}
