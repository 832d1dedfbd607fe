// Stand-in for org.webrtc.AudioSource (stream-webrtc-android 1.3.10), a native audio source (no audio
// engine here: only its life cycle, from MediaSource).
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
