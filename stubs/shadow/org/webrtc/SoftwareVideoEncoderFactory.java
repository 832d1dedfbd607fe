// Stand-in for org.webrtc.SoftwareVideoEncoderFactory (stream-webrtc-android 1.3.10), whose codecs
// (libvpx, dav1d) are native. The stand-in engine moves no media, so it offers no software codecs;
// DefaultVideoEncoderFactory (real) wraps it.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
