// Stand-in for org.webrtc.VideoSource (stream-webrtc-android 1.3.10), whose frames go through native
// code (NativeAndroidVideoTrackSource) to its tracks. Here the capturer observer crops and scales each
// frame to the adaptOutputFormat request (centre crop to its aspect, down to its pixel count; no frame
// dropping) and hands it to the sinks of the tracks made from this source, on the capturer's thread.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int[] outputFormat;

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
        int max = Math.max(width, height), min = Math.min(width, height);
        adaptOutputFormat(max, min, min, max, fps);
    }

    public void adaptOutputFormat(int landscapeWidth, int landscapeHeight, int portraitWidth, int portraitHeight, int fps) {
        checkAlive();
        outputFormat = new int[]{landscapeWidth, landscapeHeight, portraitWidth, portraitHeight};
    }

    private VideoFrame adapt(VideoFrame frame) {
        int[] f = outputFormat;
        int w = frame.getBuffer().getWidth(), h = frame.getBuffer().getHeight();
        int tw = f == null ? 0 : w >= h ? f[0] : f[2], th = f == null ? 0 : w >= h ? f[1] : f[3];
        if (tw <= 0 || th <= 0) return frame;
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
