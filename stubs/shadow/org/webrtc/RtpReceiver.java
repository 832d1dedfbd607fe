// Stand-in for org.webrtc.RtpReceiver (stream-webrtc-android 1.3.10), a wrapper of a native receiver.
// Its track is the remote track the PeerConnection makes when the remote side sends; disposing the
// receiver disposes that track, as the real one does.
package org.webrtc;

public class RtpReceiver {
    private final String kind;
    private volatile MediaStreamTrack track;

    RtpReceiver(String kind) {
        this.kind = kind;
    }

    void startRemoteTrack(String trackId) {
        track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind) ? new VideoTrack(trackId, null) : new AudioTrack(trackId);
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void dispose() {
        MediaStreamTrack t = track;
        if (t != null && !t.isDisposed()) t.dispose();
    }
}
