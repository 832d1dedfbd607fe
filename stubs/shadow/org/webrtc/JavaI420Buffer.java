// Stand-in for org.webrtc.JavaI420Buffer (stream-webrtc-android 1.3.10), which allocates through
// JniCommon and crops/scales with native libyuv (both native). Here allocation is a plain direct
// ByteBuffer and cropAndScale is done in Java (nearest sample).
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final RefCountDelegate refCountDelegate = new RefCountDelegate(null); // the GC frees the buffer

    /** Planes packed in one buffer: Y with stride width, then U and V with stride (width + 1) / 2. */
    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        int uPos = width * height, chromaSize = (width + 1) / 2 * ((height + 1) / 2);
        ByteBuffer buffer = ByteBuffer.allocateDirect(uPos + 2 * chromaSize);
        dataY = slice(buffer, 0, uPos);
        dataU = slice(buffer, uPos, chromaSize);
        dataV = slice(buffer, uPos + chromaSize, chromaSize);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int size) {
        ByteBuffer b = buffer.duplicate();
        b.position(offset);
        b.limit(offset + size);
        return b.slice();
    }

    /** Fills a buffer with one luma and one chroma value (e.g. 16/128 for black). */
    static void fill(JavaI420Buffer b, int y, int uv) {
        for (int i = 0; i < b.dataY.capacity(); i++) b.dataY.put(i, (byte) y);
        for (int i = 0; i < b.dataU.capacity(); i++) b.dataU.put(i, (byte) uv);
        for (int i = 0; i < b.dataV.capacity(); i++) b.dataV.put(i, (byte) uv);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override public void retain() { refCountDelegate.retain(); }
    @Override public void release() { refCountDelegate.release(); }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // A new buffer is always allocated and filled, even when the scale size equals the crop
        // size. In that case the library returns a cropped view that shares this buffer's memory
        // and retains it.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(dataY, getStrideY(), cropX, cropY, cropWidth, cropHeight, out.dataY, out.getStrideY(), scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2, ch = (scaleHeight + 1) / 2;
        int sx = cropX / 2, sy = cropY / 2, sw = Math.max(1, (cropWidth + 1) / 2), sh = Math.max(1, (cropHeight + 1) / 2);
        scalePlane(dataU, getStrideU(), sx, sy, sw, sh, out.dataU, out.getStrideU(), cw, ch);
        scalePlane(dataV, getStrideV(), sx, sy, sw, sh, out.dataV, out.getStrideV(), cw, ch);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h, ByteBuffer dst, int dstStride, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int row = (y0 + y * h / dh) * srcStride + x0;
            for (int x = 0; x < dw; x++) dst.put(y * dstStride + x, src.get(row + x * w / dw));
        }
    }
}
