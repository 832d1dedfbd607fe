package com.galdarix.scamera.webrtc;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.VideoFrame;

/**
 * org.webrtc's renderer that can also turn the picture by 0/90/180/270 degrees. The turn is added
 * to each frame's rotation, so layout, aspect and snapshots follow it.
 */
public class SurfaceViewRenderer extends org.webrtc.SurfaceViewRenderer {
    private volatile int rotate;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotate(int degrees) {
        rotate = ((degrees % 360) + 360) % 360;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        int degrees = rotate;
        super.onFrame(degrees == 0 ? frame
                : new VideoFrame(frame.getBuffer(), (frame.getRotation() + degrees) % 360, frame.getTimestampNs()));
    }
}
