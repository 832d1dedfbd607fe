// Stand-in for org.webrtc.AudioTrack (stream-webrtc-android 1.3.10), a wrapper of a native track. There
// is no audio engine here: no audio ever reaches a sink, so sinks are not kept.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void addSink(AudioTrackSink sink) {
        checkAlive();
    }

    public void removeSink(AudioTrackSink sink) {
    }
}
