/*
 * Runs object detection on a sampled subset of the video frames and reports hits as motion to a
 * FrameListener. onFrame accepts at most one frame at a time, at least 500 ms apart, retains it
 * and hands it to a single worker thread. There detect turns it into a small bitmap, filters the
 * detector's results by target label, confidence and detection area, publishes them in kept and
 * calls the listener. drawCallback then paints the kept boxes on the overlay. With no detector or
 * no listener every frame is dropped, and relese closes the detector on the worker after any
 * detection already queued.
 */
package com.galdarix.scamera.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.galdarix.scamera.R;
import com.galdarix.scamera.motion.FrameListener;
import com.galdarix.scamera.motion.MotionDetectionController;
import com.galdarix.scamera.tensorflow.Detector;
import com.galdarix.scamera.tensorflow.TFLiteObjectDetectionAPIModel;
import com.galdarix.scamera.ui.view.OverlayView;
import com.galdarix.scamera.util.CaptureImageController;
import com.galdarix.scamera.util.HelperUtil;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AI detection: about twice a second a frame goes through the TFLite detector, and a detection of
 * a chosen target (e.g. "person") whose centre lies in the detection area counts as motion.
 */
public class TMotionDetectionController implements VideoSink, OverlayView.DrawCallback {
    private static final String TAG = "TMotionDetection";
    private static final long FRAME_INTERVAL_MS = 500;
    private static final float MIN_CONFIDENCE = 0.5f;
    // Long side of the picture handed to the detector (it resizes to its own input).
    private static final int INPUT_SIDE = 320;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean busy = new AtomicBoolean();
    private final Paint paint = new Paint();
    private volatile Detector detector;
    private FrameListener listener;
    private volatile Set<String> targets = Collections.singleton("person");
    private volatile RectF area = new RectF(0, 0, 1, 1);
    private long lastFrameMs;
    private volatile float aspect = 4 / 3f;
    // Kept detections, their boxes in frame fractions.
    private volatile List<Detector.Recognition> kept = new ArrayList<>();

    public void init(Context context, boolean debug) {
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(4);
        paint.setTextSize(36);
        try {
            detector = TFLiteObjectDetectionAPIModel.create(context, "detect.tflite", "labelmap.txt");
            detector.enableStatLogging(debug);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Detector not available", e);
        }
        reloadDetectionArea(context);
    }

    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    public void setDetectTargets(Set<String> targets) {
        // Copies the set so later changes by the caller do not reach the worker; the whole set is
        // swapped through the volatile field.
        this.targets = new HashSet<>(targets);
    }

    public void reloadDetectionArea(Context context) {
        area = MotionDetectionController.loadArea(context);
    }

    public void relese() {
        listener = null;
        // Closing on the worker makes it run after a detection already queued, and shutdown still
        // lets both finish.
        worker.execute(() -> {
            if (detector != null) {
                detector.close();
                detector = null;
            }
        });
        worker.shutdown();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        long now = System.currentTimeMillis();
        // The busy flag keeps at most one frame in flight. A frame skipped because detection is
        // still running does not move lastFrameMs, so the first frame after detection ends is
        // taken if 500 ms have passed.
        if (detector == null || listener == null || now - lastFrameMs < FRAME_INTERVAL_MS || !busy.compareAndSet(false, true))
            return;
        lastFrameMs = now;
        // The frame is used on the worker after onFrame returns, so it is retained here and
        // released in detect, or below if the executor rejects the task, for example after
        // shutdown.
        frame.retain();
        try {
            worker.execute(() -> detect(frame));
        } catch (RuntimeException e) {
            frame.release();
            busy.set(false);
        }
    }

    private void detect(VideoFrame frame) {
        try {
            Bitmap bitmap;
            try {
                // Uses the rotated size, e.g. a 1280x720 frame turned 90 degrees gives 720/1280 =
                // 0.5625, the aspect drawCallback maps boxes with.
                aspect = (float) frame.getRotatedWidth() / frame.getRotatedHeight();
                // Mirrored like the front camera preview, so boxes and area match the screen.
                boolean front = HelperUtil.getPrefernceToBoolean(R.string.face_key, R.string.default_face_key);
                bitmap = CaptureImageController.toBitmap(frame, INPUT_SIDE, front, 1f);
            } finally {
                // The frame is released as soon as the bitmap exists, before the slower inference.
                frame.release();
            }
            Detector model = detector;
            if (model == null)
                return;
            List<Detector.Recognition> found = new ArrayList<>();
            for (Detector.Recognition r : model.recognizeImage(bitmap)) {
                RectF box = r.getLocation();
                // Boxes become fractions of the bitmap, e.g. left 80 on a 320-wide bitmap is 0.25,
                // so they compare directly with the area in the same 0..1 units; only the box
                // centre must fall inside.
                RectF f = new RectF(box.left / bitmap.getWidth(), box.top / bitmap.getHeight(),
                        box.right / bitmap.getWidth(), box.bottom / bitmap.getHeight());
                if (targets.contains(r.getTitle()) && r.getConfidence() >= MIN_CONFIDENCE
                        && area.contains(f.centerX(), f.centerY()))
                    found.add(new Detector.Recognition(null, r.getTitle(), r.getConfidence(), f));
            }
            bitmap.recycle();
            // A new list replaces the old one, so drawCallback never sees a list being filled.
            kept = found;
            FrameListener target = listener;
            if (target != null) {
                if (!found.isEmpty())
                    target.onMotionDetected();
                // onPostFrame follows every completed detection, with or without a hit.
                target.onPostFrame();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Detection failed", e);
        } finally {
            // Cleared even after an error or an early return, otherwise no later frame would be
            // accepted.
            busy.set(false);
        }
    }

    @Override
    public void drawCallback(Canvas canvas) {
        for (Detector.Recognition d : kept) {
            RectF r = MotionDetectionController.toCanvas(d.getLocation(), aspect, canvas);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.FILL);
            // The label sits inside the box, 8 px from its left edge, with its baseline one text
            // height below the top.
            canvas.drawText(d.getTitle(), r.left + 8, r.top + paint.getTextSize(), paint);
        }
    }
}
