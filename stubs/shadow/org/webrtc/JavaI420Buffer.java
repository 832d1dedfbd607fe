// Stand-in for org.webrtc.JavaI420Buffer (stream-webrtc-android 1.3.10), which allocates through
// JniCommon and crops/scales with native libyuv. Same members; allocation is a direct ByteBuffer and
// cropAndScale is done in Java (nearest sample).
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final RefCountDelegate refCountDelegate;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                           ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.refCountDelegate = new RefCountDelegate(releaseCallback);
    }

    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                                      ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        if (dataY == null || dataU == null || dataV == null) throw new IllegalArgumentException("Data buffers cannot be null.");
        if (!dataY.isDirect() || !dataU.isDirect() || !dataV.isDirect()) throw new IllegalArgumentException("Data buffers must be direct byte buffers.");
        dataY = dataY.slice();
        dataU = dataU.slice();
        dataV = dataV.slice();
        int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
        checkCapacity(dataY, width, height, strideY);
        checkCapacity(dataU, chromaWidth, chromaHeight, strideU);
        checkCapacity(dataV, chromaWidth, chromaHeight, strideV);
        return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback);
    }

    private static void checkCapacity(ByteBuffer data, int width, int height, int stride) {
        int minCapacity = stride * (height - 1) + width;
        if (data.capacity() < minCapacity) {
            throw new IllegalArgumentException("Buffer must be at least " + minCapacity + " bytes, but was " + data.capacity());
        }
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaHeight = (height + 1) / 2, strideUV = (width + 1) / 2;
        int uPos = width * height, vPos = uPos + strideUV * chromaHeight;
        ByteBuffer buffer = JniCommon.nativeAllocateByteBuffer(vPos + strideUV * chromaHeight);
        return new JavaI420Buffer(width, height, slice(buffer, 0, uPos), width, slice(buffer, uPos, vPos - uPos), strideUV,
                slice(buffer, vPos, strideUV * chromaHeight), strideUV, () -> JniCommon.nativeFreeByteBuffer(buffer));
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
    @Override public int getStrideY() { return strideY; }
    @Override public int getStrideU() { return strideU; }
    @Override public int getStrideV() { return strideV; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override public void retain() { refCountDelegate.retain(); }
    @Override public void release() { refCountDelegate.release(); }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    public static VideoFrame.Buffer cropAndScaleI420(VideoFrame.I420Buffer buffer, int cropX, int cropY, int cropWidth,
                                                     int cropHeight, int scaleWidth, int scaleHeight) {
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(buffer.getDataY(), buffer.getStrideY(), cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY, scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2, ch = (scaleHeight + 1) / 2;
        int sx = cropX / 2, sy = cropY / 2, sw = Math.max(1, (cropWidth + 1) / 2), sh = Math.max(1, (cropHeight + 1) / 2);
        scalePlane(buffer.getDataU(), buffer.getStrideU(), sx, sy, sw, sh, out.dataU, out.strideU, cw, ch);
        scalePlane(buffer.getDataV(), buffer.getStrideV(), sx, sy, sw, sh, out.dataV, out.strideV, cw, ch);
        return out;
    }

    static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h, ByteBuffer dst, int dstStride, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int row = (y0 + y * h / dh) * srcStride + x0;
            for (int x = 0; x < dw; x++) dst.put(y * dstStride + x, src.get(row + x * w / dw));
        }
    }
}
