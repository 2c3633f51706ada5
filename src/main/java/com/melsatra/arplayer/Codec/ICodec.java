package com.melsatra.arplayer.Codec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * A video decoder driven the way android.media.MediaCodec is, so that a platform decoder
 * (MCodec) and the library's own (FFCodec) serve the players alike. Failures are thrown as
 * IllegalStateException.
 */
public interface ICodec {

    void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags);

    void start();

    void stop();

    void flush();

    void release();

    ByteBuffer getInputBuffer(int index);

    int dequeueInputBuffer(long timeoutUs);

    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);

    void releaseOutputBuffer(int index, boolean render);
}
