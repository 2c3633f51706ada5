/*
 * Wraps a native image-processing instance that works on raw frames in NV12, I420 or RGBA buffers.
 * The static block loads the native libraries once per process, before any instance exists. The
 * constructor used fixes mNewAPI, and each process call checks that flag to pick a native routine.
 * The single-argument constructor path accepts all three formats, while the five-argument path
 * handles only NV12 and logs an error for the others. release frees the native side at most once,
 * and finalize calls it if the caller never did.
 */
package com.melsatra.algorithm;

import android.util.Log;

import java.nio.ByteBuffer;

public class TailClear {
    private static final String TAG = "OneTailClear";
    static {
        // Runs when the class is initialized, so the libraries are loaded before the first native
        // method is called.
        NativeLibsLoader.load();
    }

    public TailClear(int width, int height, String modelPath, String tailPath, String liveParam) {
        Log.i(TAG, "TailClear old");
        nativeCreate(width, height, modelPath, tailPath, liveParam);
        mNewAPI = false;
    }

    public TailClear(String liveParam) {
        Log.i(TAG, "TailClear new");
        nativeCreate2(liveParam);
        mNewAPI = true;
    }

    /**
     * The old and new paths call different native NV12 routines; both receive the luma plane and
     * the interleaved chroma plane as separate buffers.
     */
    public void processNV12(ByteBuffer y, ByteBuffer uv, int width, int height) {
        if (mNewAPI)
            nativeProcessNV12Type(y, uv, width, height);
        else
            nativeProcessNV12(y, uv, width, height);
    }

    public void processI420(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        if (mNewAPI)
            nativeProcessI420(y, u, v, width, height);
        else
            Log.e(TAG, "old not support i420");
    }

    public void processRGBA(ByteBuffer rgba, int width, int height) {
        if (mNewAPI)
            nativeProcessRGBA(rgba, width, height);
        else
            Log.e(TAG, "old not support i420");
    }

    public void release() {
        // The flag is set before the native call, so any later call, including the one from
        // finalize, returns early.
        if (mReleased)
            return;
        mReleased = true;

        nativeRelease();
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased)
            release();
        super.finalize();
    }

    private native void nativeCreate(int inWidth, int inHeight, String modelPath, String tailPath, String liveParam);
    private native void nativeCreate2(String liveParam);
    private native void nativeProcessNV12(ByteBuffer y, ByteBuffer uv, int width, int height);
    private native void nativeProcessI420(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height);
    private native void nativeProcessNV12Type(ByteBuffer y, ByteBuffer uv, int width, int height);
    private native void nativeProcessRGBA(ByteBuffer rgba, int width, int height);
    private native void nativeRelease();

    private long mNativeInstance;
    private boolean mReleased;
    /**
     * Set only by whichever constructor ran, and fixed for the life of the instance.
     */
    private final boolean mNewAPI;

    public static class NativeLibsLoader {
        private static boolean mLoaded;

        private static final Object mSyncObject = new Object();

        public static void load() {
            // The lock and flag make concurrent or repeated calls load the libraries only once; if
            // a load throws, mLoaded stays false and a later call starts again from the first
            // library.
            synchronized (mSyncObject) {
                if (mLoaded)
                    return;
                System.loadLibrary("c++_shared");
                System.loadLibrary("apeg");
                System.loadLibrary("opencv_java3");
                System.loadLibrary("arblender");
                mLoaded = true;
            }
        }
    }
}
