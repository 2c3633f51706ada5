/*
 * Puts a native decoder behind the ICodec interface, using the same call sequence as MediaCodec:
 * configure, start, dequeue and queue input, dequeue and release output, then flush, stop or
 * release. The constructor creates the native instance. Every later call forwards to a native
 * method, and a non-zero return code becomes an IllegalStateException. Input buffers are direct
 * ByteBuffers owned on the Java side. One is allocated the first time native dequeue returns a
 * given index, reused on later dequeues and dropped on flush. Release is guarded by a flag, so an
 * explicit release followed by finalization destroys the native instance once.
 */
package com.melsatra.arplayer.Codec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.SparseArray;
import android.view.Surface;

import com.melsatra.arplayer.ARPlayer;
import com.melsatra.nativeutils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FFCodec implements ICodec{
    private long mNativeInstance;
    private boolean mReleased;
    /**
     * Maps each input index to its direct buffer. An entry exists only after dequeueInputBuffer
     * has returned that index since the last flush.
     */
    private SparseArray<ByteBuffer> mInputBufs = new SparseArray<>(20);
    private static final String TAG = "FFCodec-java";

    /**
     * 1024 * 1024 * 3 = 3,145,728 bytes per input buffer, so every queued sample must fit in this
     * size.
     */
    static final int kInputBufferSize = 1024 * 1024 * 3;

    static {
        // Loads the native libraries before any native method of this class can be called.
        ARPlayer.NativeLibsLoader.load();
    }

    public static FFCodec createDecoderByType(String mime) throws IOException {
        // The mime is not used. Every FFCodec is created the same way and learns its format in
        // configure.
        return new FFCodec();
    }

    FFCodec(){
        nativeCreate();
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // Mime, width and height are mandatory because they are passed straight to
        // nativeConfigure.
        if(!format.containsKey(MediaFormat.KEY_MIME))
            throw new RuntimeException("mime not set in MediaFormat");
        if(!format.containsKey(MediaFormat.KEY_WIDTH))
            throw new RuntimeException("width not set in MediaFormat");
        if(!format.containsKey(MediaFormat.KEY_HEIGHT))
            throw new RuntimeException("height not set in MediaFormat");
        // Only decoding is supported, so the MediaCodec encode flag is rejected.
        if((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0)
            throw new RuntimeException("encoder not support");

        String mime = format.getString(MediaFormat.KEY_MIME);
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        byte[] csd0 = null;
        // Codec-specific data is optional. When present, its remaining bytes are copied into an
        // array for the native call. When absent, null is passed.
        if(format.containsKey("csd-0")){
            ByteBuffer bb = format.getByteBuffer("csd-0");
            csd0 = new byte[bb.remaining()];
            bb.get(csd0);
        }

        int retv = nativeConfigure(mime, width, height, csd0, surface);
        if(retv != 0){
            throw new IllegalStateException("configure error: " + retv);
        }
    }

    @Override
    public void start() {
        int retv = nativeStart();
        if(retv != 0){
            throw new IllegalStateException("start error: " + retv);
        }
    }

    @Override
    public void stop() {
        int retv = nativeStop();
        if(retv != 0){
            throw new IllegalStateException("stop error: " + retv);
        }
    }

    @Override
    public void flush() {
        int retv = nativeFlush();
        // The buffer map is cleared even if the native flush failed, so new buffers are allocated
        // on the next dequeues.
        mInputBufs.clear();
        if(retv != 0){
            throw new IllegalStateException("flush error: " + retv);
        }
    }

    @Override
    public void release() {
        // Repeated calls, including the one from finalize, return without touching the native side
        // again.
        if(mReleased)
            return;
        nativeDestroy();
        mReleased = true;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        int keyIndex = mInputBufs.indexOfKey(index);
        // Only indices handed out by dequeueInputBuffer since the last flush are valid here.
        if(keyIndex < 0){
            throw new IllegalStateException("input buffer " + index + "not exists");
        }
        return mInputBufs.get(index);
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        int index = nativeDequeueInputBuffer(timeoutUs);
        // Negative results from the native side are passed through unchanged, and no buffer is
        // allocated for them.
        if(index < 0)
            return index;

        // A buffer is allocated only on the first sight of an index. Later dequeues of the same
        // index reuse that buffer.
        if(mInputBufs.indexOfKey(index) < 0){
            Log.i(TAG, "alloc input buffer for index: " + index);
            ByteBuffer buffer = ByteBuffer.allocateDirect(kInputBufferSize);
            mInputBufs.append(index, buffer);
        }

        return index;
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        int keyIndex = mInputBufs.indexOfKey(index);
        // Looks the index up again with the same result as keyIndex. valueAt then reads the entry
        // at that position.
        if(mInputBufs.indexOfKey(index) < 0){
            throw new IllegalStateException("input buffer " + index + "not exists");
        }
        ByteBuffer buffer = mInputBufs.valueAt(keyIndex);
        int retv = nativeQueueInputBuffer(index, buffer, offset, size, presentationTimeUs, flags);
        if(retv != 0) {
            throw new IllegalStateException("queue input buffer failed: " + retv);
        }
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        // A fresh BufferInfo receives the native result. Its fields are then copied into the
        // caller's MediaCodec.BufferInfo.
        BufferInfo infoLocal = new BufferInfo();
        int index = nativeDequeueOutputBuffer(infoLocal, timeoutUs);
        info.flags = infoLocal.flags;
        info.presentationTimeUs = infoLocal.presentationTimeUs;
        // Offset is always reported as 0, whatever the native side produced.
        info.offset = 0;
        info.size = infoLocal.size;
        // The native index is returned as-is, including negative status values.
        return index;
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        int retv = nativeReleaseOutputBuffer(index, render);
        if(retv != 0)
            throw new IllegalStateException("release output buffer failed: " + index);
    }

    private native void nativeCreate();
    private native int nativeConfigure(String mime, int width, int height, byte[] csd0, Surface surface);
    private native int nativeStart();
    private native int nativeFlush();
    private native int nativeStop();
    private native void nativeDestroy();
    private native int nativeDequeueInputBuffer(long timeoutUs);
    private native int nativeQueueInputBuffer(int index, ByteBuffer buffer, int offset, int size, long presentationTimeUs, int flags);
    private native int nativeDequeueOutputBuffer(BufferInfo info, long timeoutUs);
    private native int nativeReleaseOutputBuffer(int index, boolean render);

}
