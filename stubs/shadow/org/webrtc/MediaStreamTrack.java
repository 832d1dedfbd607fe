// Stand-in for org.webrtc.MediaStreamTrack (stream-webrtc-android 1.3.10), a wrapper of a native track.
// Here: id, kind and enabled flag in Java. Like the real one, a disposed track throws
// IllegalStateException when used.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    final String trackId;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.trackId = id;
        this.kind = kind;
    }

    public String kind() {
        checkAlive();
        return kind;
    }

    public boolean enabled() {
        checkAlive();
        return enabled;
    }

    /** True when the flag changed, as the native call reports. */
    public boolean setEnabled(boolean enable) {
        checkAlive();
        boolean changed = enabled != enable;
        enabled = enable;
        return changed;
    }

    public void dispose() {
        checkAlive();
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    void checkAlive() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
