package com.galdarix.scamera.util;

import android.graphics.Bitmap;

import com.galdarix.scamera.webrtc.CustomDrawer;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands the next frame once, as an upright ARGB bitmap brightened like its low-light drawer, to a
 * callback on a worker thread. Also holds the frame readers the detectors and recorder share.
 */
public class CaptureImageController implements VideoSink {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final CustomDrawer drawer;
    private FrameCallback callback;
    private boolean mirror;

    public interface FrameCallback {
        void onFrame(Bitmap bitmap);
    }

    public CaptureImageController(CustomDrawer drawer) {
        this.drawer = drawer;
    }

    /**
     * mirror: flip the picture left to right (the front camera).
     */
    public synchronized void setFrameListener(FrameCallback callback, boolean mirror) {
        this.callback = callback;
        this.mirror = mirror;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        FrameCallback target;
        boolean flip;
        synchronized (this) {
            target = callback;
            flip = mirror;
            callback = null;
        }
        if (target == null)
            return;
        frame.retain();
        executor.execute(() -> {
            Bitmap bitmap;
            try {
                bitmap = toBitmap(frame, 0, flip, drawer.gain());
            } finally {
                frame.release();
            }
            target.onFrame(bitmap);
        });
    }

    public synchronized void release() {
        callback = null;
    }

    /**
     * The frame upright as an ARGB bitmap, at most maxSide pixels on its long side (0: full size).
     */
    public static Bitmap toBitmap(VideoFrame frame, int maxSide, boolean mirror, float gain) {
        int w = frame.getRotatedWidth(), h = frame.getRotatedHeight();
        if (maxSide > 0 && Math.max(w, h) > maxSide) {
            float scale = (float) maxSide / Math.max(w, h);
            w = Math.max(1, Math.round(w * scale));
            h = Math.max(1, Math.round(h * scale));
        }
        return Bitmap.createBitmap(sample(frame, w, h, mirror, true, gain), w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Reads the frame into w x h upright (optionally mirrored) pixels: ARGB colours when rgb, else
     * luma 0..255. gain is the low-light curve (1 = none).
     */
    public static int[] sample(VideoFrame frame, int w, int h, boolean mirror, boolean rgb, float gain) {
        int rotation = frame.getRotation();
        boolean turned = rotation % 180 != 0;
        VideoFrame.Buffer buffer = frame.getBuffer();
        // Scaling first is cheap for camera textures and keeps the read small.
        VideoFrame.Buffer scaled = buffer.cropAndScale(0, 0, buffer.getWidth(), buffer.getHeight(),
                turned ? h : w, turned ? w : h);
        VideoFrame.I420Buffer i420 = scaled.toI420();
        scaled.release();
        try {
            int bw = i420.getWidth(), bh = i420.getHeight();
            ByteBuffer y = i420.getDataY(), u = i420.getDataU(), v = i420.getDataV();
            int sy = i420.getStrideY(), su = i420.getStrideU(), sv = i420.getStrideV();
            int[] curve = new int[256];
            for (int i = 0; i < 256; i++)
                curve[i] = gain == 1f ? i : (int) (255 * Math.pow(i / 255.0, 1 / gain) + 0.5);
            int[] out = new int[w * h];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    // Output pixel (i, j) comes from buffer pixel (x, yy) before the rotation.
                    int di = mirror ? w - 1 - i : i;
                    int x, yy;
                    if (rotation == 90) {
                        x = j;
                        yy = bh - 1 - di;
                    } else if (rotation == 180) {
                        x = bw - 1 - di;
                        yy = bh - 1 - j;
                    } else if (rotation == 270) {
                        x = bw - 1 - j;
                        yy = di;
                    } else {
                        x = di;
                        yy = j;
                    }
                    x = Math.min(x, bw - 1);
                    yy = Math.min(yy, bh - 1);
                    int l = curve[y.get(yy * sy + x) & 0xff];
                    if (!rgb) {
                        out[j * w + i] = l;
                        continue;
                    }
                    int cu = (u.get(yy / 2 * su + x / 2) & 0xff) - 128, cv = (v.get(yy / 2 * sv + x / 2) & 0xff) - 128;
                    int r = clamp(l + (359 * cv >> 8)), g = clamp(l - ((88 * cu + 183 * cv) >> 8)), b = clamp(l + (454 * cu >> 8));
                    out[j * w + i] = 0xff000000 | r << 16 | g << 8 | b;
                }
            }
            return out;
        } finally {
            i420.release();
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }
}
