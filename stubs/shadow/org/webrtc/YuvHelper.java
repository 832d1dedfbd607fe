// Stand-in for org.webrtc.YuvHelper (stream-webrtc-android 1.3.10), whose conversions are native
// libyuv. Only copyPlane is reached here (VideoFrameDrawer uploading a padded I420 plane); it is a
// plain Java copy.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    public static void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) dst.put(y * dstStride + x, src.get(y * srcStride + x));
        }
    }
}
