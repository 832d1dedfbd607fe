// Stand-in for org.webrtc.VideoSource (stream-webrtc-android 1.3.10), whose frames go through native
// code (NativeAndroidVideoTrackSource) to its tracks. Here the capturer observer crops and scales each
// frame to the adaptOutputFormat request (turned to the frame's orientation; centre crop to its aspect,
// down to its pixel count; no frame dropping) and hands it to the sinks of the tracks made from this
// source, on the capturer's thread.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int[] outputFormat; // {long side, short side}

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (isDisposed()) return;
            VideoFrame out = adapt(frame);
            for (VideoTrack track : tracks) track.deliver(out);
            if (out != frame) out.release();
        }
    };

    VideoSource() {
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        checkAlive();
        outputFormat = new int[]{Math.max(width, height), Math.min(width, height)};
    }

    private VideoFrame adapt(VideoFrame frame) {
        int[] f = outputFormat;
        int w = frame.getBuffer().getWidth(), h = frame.getBuffer().getHeight();
        if (f == null || f[1] <= 0) return frame;
        int tw = w >= h ? f[0] : f[1], th = w >= h ? f[1] : f[0];
        int cw = w, ch = h;
        if ((long) w * th > (long) h * tw) cw = (int) ((long) h * tw / th);
        else ch = (int) ((long) w * th / tw);
        double scale = Math.min(1, Math.sqrt((double) tw * th / ((double) cw * ch)));
        int ow = Math.max(2, (int) (cw * scale) & ~1), oh = Math.max(2, (int) (ch * scale) & ~1);
        if (ow == w && oh == h) return frame;
        return new VideoFrame(frame.getBuffer().cropAndScale((w - cw) / 2, (h - ch) / 2, cw, ch, ow, oh),
                frame.getRotation(), frame.getTimestampNs());
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
