package com.galdarix.scamera.webrtc;

/**
 * Capture size, frame rate and bitrate cap of each quality level (quality_key "0" low, "1" medium,
 * "2" high).
 */
public class CaptureQualityController {
    private static final QualityData[] LEVELS = {
            new QualityData(640, 480, 15, 600),
            new QualityData(1280, 720, 20, 1500),
            new QualityData(1920, 1080, 24, 3000),
    };

    /** Unknown levels are clamped into the table. */
    public static QualityData calcCaptureData(int level) {
        return LEVELS[Math.max(0, Math.min(LEVELS.length - 1, level))];
    }

    public static class QualityData {
        public final int width;
        public final int height;
        public final int framerate;
        /** kbps */
        public final int maxBitrate;

        QualityData(int width, int height, int framerate, int maxBitrate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            this.maxBitrate = maxBitrate;
        }
    }
}
