// Stand-in for org.webrtc.VideoTrack (stream-webrtc-android 1.3.10), whose sinks are fed by native code.
// Here a local track passes on the frames its VideoSource's capturer observer gets; while disabled its
// sinks get black frames of the same size, as the real broadcaster sends. A remote track (made by a
// PeerConnection) gets no frames from the peer (no media crosses): a test hands them in with
// deliverRemoteFrame.
package org.webrtc;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    private static final CopyOnWriteArrayList<VideoTrack> REMOTE = new CopyOnWriteArrayList<>();
    private final Object application = RuntimeEnvironment.getApplication();
    private final CopyOnWriteArraySet<VideoSink> sinks = new CopyOnWriteArraySet<>();
    private final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) source.tracks.add(this);
        else REMOTE.add(this);
    }

    /**
     * Test hook: hands the frame to the sinks of every live remote video track of this test's
     * application, on the caller's thread, as if the peer had sent it. Returns how many tracks got it.
     */
    public static int deliverRemoteFrame(VideoFrame frame) {
        Object application = RuntimeEnvironment.getApplication();
        REMOTE.removeIf(t -> t.isDisposed() || t.application != application);
        for (VideoTrack track : REMOTE) track.deliver(frame);
        return REMOTE.size();
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        checkAlive();
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        checkAlive();
        sinks.clear();
        if (source != null) source.tracks.remove(this);
        REMOTE.remove(this);
        super.dispose();
    }

    void deliver(VideoFrame frame) {
        if (sinks.isEmpty() || isDisposed()) return;
        if (enabled()) {
            for (VideoSink sink : sinks) sink.onFrame(frame);
            return;
        }
        JavaI420Buffer black = JavaI420Buffer.allocate(frame.getBuffer().getWidth(), frame.getBuffer().getHeight());
        JavaI420Buffer.fill(black, 16, 128);
        VideoFrame blackFrame = new VideoFrame(black, frame.getRotation(), frame.getTimestampNs());
        for (VideoSink sink : sinks) sink.onFrame(blackFrame);
        blackFrame.release();
    }
}
