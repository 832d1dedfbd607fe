// Stand-in for org.webrtc.JniCommon (stream-webrtc-android 1.3.10), whose members are all native: the
// byte buffers it hands out (JavaI420Buffer.allocate, YuvConverter) are plain direct ByteBuffers, and
// there are no native objects to count references of.
package org.webrtc;

import java.nio.ByteBuffer;

public class JniCommon {
    public static void nativeAddRef(long refCountedPointer) {
    }

    public static void nativeReleaseRef(long refCountedPointer) {
    }

    public static ByteBuffer nativeAllocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    public static void nativeFreeByteBuffer(ByteBuffer buffer) {
    }
}
