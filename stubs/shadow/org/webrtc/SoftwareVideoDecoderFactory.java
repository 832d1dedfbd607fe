// Stand-in for org.webrtc.SoftwareVideoDecoderFactory (stream-webrtc-android 1.3.10), whose codecs
// (libvpx, dav1d) are native. The stand-in engine moves no media, so it offers no software codecs;
// DefaultVideoDecoderFactory (real) wraps it.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
