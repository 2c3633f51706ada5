/*
 * Adapts the platform android.media.MediaCodec to ICodec by forwarding each call, with its
 * arguments and result unchanged, to one MediaCodec held for the wrapper's whole life. Instances
 * come only from createDecoderByType, because the constructor is private. The call order, the
 * buffer indices and the exceptions are MediaCodec's own: configure, start, dequeue and queue
 * input, dequeue and release output, then stop and release.
 */
package com.melsatra.arplayer.Codec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ICodec over the platform's android.media.MediaCodec.
 */
public class MCodec implements ICodec {
    /**
     * The one platform codec every method forwards to; being final, it is never swapped, so a
     * released MCodec cannot be reused.
     */
    private final MediaCodec mCodec;

    private MCodec(MediaCodec codec) {
        mCodec = codec;
    }

    /**
     * The IOException from MediaCodec.createDecoderByType passes straight through when no decoder
     * for mime can be made.
     */
    public static MCodec createDecoderByType(String mime) throws IOException {
        return new MCodec(MediaCodec.createDecoderByType(mime));
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mCodec.configure(format, surface, crypto, flags);
    }

    @Override
    public void start() {
        mCodec.start();
    }

    @Override
    public void stop() {
        mCodec.stop();
    }

    @Override
    public void flush() {
        mCodec.flush();
    }

    @Override
    public void release() {
        mCodec.release();
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        return mCodec.getInputBuffer(index);
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        return mCodec.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        mCodec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        // Returns a buffer index of 0 or more, or one of MediaCodec's negative INFO_ codes such as
        // INFO_TRY_AGAIN_LATER.
        return mCodec.dequeueOutputBuffer(info, timeoutUs);
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        mCodec.releaseOutputBuffer(index, render);
    }
}
