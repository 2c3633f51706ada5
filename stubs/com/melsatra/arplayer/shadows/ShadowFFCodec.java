// Stand-in for the native part of com.melsatra.arplayer.Codec.FFCodec (a Robolectric shadow), the
// library's FFmpeg decoder for what the platform codec does not take (MJPEG). Nothing is decoded:
// each queued input comes out again as the output buffer of the same index, in order, with its
// pts, flags and size.
package com.melsatra.arplayer.shadows;

import com.melsatra.arplayer.Codec.BufferInfo;
import com.melsatra.arplayer.Codec.FFCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * BUFFER_COUNT buffers go round: an input index is free again once its output is released.
 */
@Implements(FFCodec.class)
public class ShadowFFCodec {

    private static final int BUFFER_COUNT = 4;
    private static final int INFO_TRY_AGAIN_LATER = -1;

    private final ArrayDeque<Integer> mFree = new ArrayDeque<>();
    /** index, flags, size and pts of each buffer decoded and not yet dequeued. */
    private final ArrayDeque<long[]> mDecoded = new ArrayDeque<>();

    @Implementation
    protected synchronized int nativeStart() {
        nativeFlush();
        return 0;
    }

    @Implementation
    protected synchronized int nativeFlush() {
        mFree.clear();
        mDecoded.clear();
        for (int i = 0; i < BUFFER_COUNT; i++) {
            mFree.add(i);
        }
        return 0;
    }

    @Implementation
    protected synchronized int nativeDequeueInputBuffer(long timeoutUs) {
        return mFree.isEmpty() ? INFO_TRY_AGAIN_LATER : mFree.poll();
    }

    @Implementation
    protected synchronized int nativeQueueInputBuffer(int index, ByteBuffer buffer, int offset, int size, long presentationTimeUs, int flags) {
        mDecoded.add(new long[]{index, flags, size, presentationTimeUs});
        return 0;
    }

    @Implementation
    protected synchronized int nativeDequeueOutputBuffer(BufferInfo info, long timeoutUs) {
        long[] decoded = mDecoded.poll();
        if (decoded == null) {
            return INFO_TRY_AGAIN_LATER;
        }
        info.flags = (int) decoded[1];
        info.size = (int) decoded[2];
        info.presentationTimeUs = decoded[3];
        return (int) decoded[0];
    }

    @Implementation
    protected synchronized int nativeReleaseOutputBuffer(int index, boolean render) {
        mFree.add(index);
        return 0;
    }
}
