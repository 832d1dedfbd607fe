// Stand-in for org.webrtc.AudioTrack (stream-webrtc-android 1.3.10), a wrapper of a native track. Here
// the track keeps its sinks; no audio reaches the sinks (no media engine).
package org.webrtc;

import java.util.concurrent.CopyOnWriteArraySet;

public class AudioTrack extends MediaStreamTrack {
    private final CopyOnWriteArraySet<AudioTrackSink> sinks = new CopyOnWriteArraySet<>();

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void addSink(AudioTrackSink sink) {
        if (sink == null) throw new IllegalArgumentException("The AudioTrackSink is not allowed to be null");
        checkAlive();
        sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        checkAlive();
        sinks.clear();
        super.dispose();
    }
}
