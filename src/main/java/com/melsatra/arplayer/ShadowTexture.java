/*
 * Java handle for a native texture, with its size, origin and first timestamps, and the opaque id
 * GlTarget uses to reattach a Bundle. acquire and both release calls go to native code for the
 * instance held in mNativeInstance. Either release marks the object released, and finalize falls
 * back to directRelease if neither was called.
 */
package com.melsatra.arplayer;

import android.os.Bundle;

import com.melsatra.nativeutils.Log;

public class ShadowTexture {

    private static final String TAG = "ShadowTexture";

    private int mWidth;
    private int mHeight;
    private long mOriginPts;
    private long mFirstPts;
    private long mOpaqueId;
    private Bundle mOpaqueObject;
    private boolean mReleased;

    private long mNativeInstance;

    public static final long INVALID_TIMESTAMP = Long.MIN_VALUE;

    public int acquire() {
        return nativeAcquire();
    }

    /**
     * On the Java side both release methods only set mReleased and hand off; the native routine
     * that runs is the one difference.
     */
    public void insertGlSyncAndRelease() {
        mReleased = true;
        nativeInsertGlSyncAndRelease();
    }

    public void directRelease() {
        mReleased = true;
        nativeDirectRelease();
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public long getOriginPts() {
        return mOriginPts;
    }

    public long getFirstPts() {
        return mFirstPts;
    }

    public long getOpaqueId() {
        return mOpaqueId;
    }

    public Bundle getOpaqueObject() {
        return mOpaqueObject;
    }

    public void setOpaqueObject(Bundle object) {
        mOpaqueObject = object;
    }

    /**
     * The class declares no constructor, so this factory is the one place in the class that sets
     * the native handle and frame values. An opaqueId of 0 means GlTarget attaches no bundle.
     */
    private static ShadowTexture createShadowTexture(
            long nativeInstance, int width, int height, long originPts, long firstPts, long opaqueId) {
        ShadowTexture shadowTexture = new ShadowTexture();
        shadowTexture.mNativeInstance = nativeInstance;
        shadowTexture.mWidth = width;
        shadowTexture.mHeight = height;
        shadowTexture.mOriginPts = originPts;
        shadowTexture.mFirstPts = firstPts;
        shadowTexture.mOpaqueId = opaqueId;
        return shadowTexture;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            Log.i(TAG, "finalizing... ShadowTexture release!");
            directRelease();
        }
        super.finalize();
    }

    @Override
    public String toString() {
        return "mWidth=" + mWidth + ", mHeight=" + mHeight
                + ", mOriginPts=" + mOriginPts + ", mFirstPts=" + mFirstPts;
    }

    private native int nativeAcquire();
    private native void nativeInsertGlSyncAndRelease();
    private native void nativeDirectRelease();
}
