/*
 * Holds a texture id and its size, and reports the id to a listener when the texture is released.
 * Release happens either through an explicit directRelease call or, if that never happened, when
 * the garbage collector finalizes the object. The static factory fills every field in one step.
 */
package com.melsatra.arplayer;

import android.util.Log;

public class DualStreamShadowTexture {

    private static final String TAG = "OneDualSShTexture";

    private int mWidth;
    private int mHeight;
    private int mTextureId;
    private boolean mReleased;
    private onShadowTexutureListener mListener;

    public interface onShadowTexutureListener {
        void onDirectRelease(int textureId);
    }

    public int getTextureId() {
        return mTextureId;
    }

    /**
     * mReleased is set before the listener runs, so a later finalize does not report the same id
     * again. Calling this method twice still calls the listener twice.
     */
    public void directRelease() {
        mReleased = true;
        if (null != mListener) {
            mListener.onDirectRelease(mTextureId);
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public static DualStreamShadowTexture createShadowTexture(int textureId, int width, int height, onShadowTexutureListener listener) {
        DualStreamShadowTexture shadowTexture = new DualStreamShadowTexture();
        shadowTexture.mTextureId = textureId;
        shadowTexture.mWidth = width;
        shadowTexture.mHeight = height;
        shadowTexture.mListener = listener;
        return shadowTexture;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            Log.i(TAG, "finalizing... DualStreamShadowTexture release!");
            directRelease();
        }
        super.finalize();
    }

    @Override
    public String toString() {
        return "mWidth=" + mWidth + ", mHeight=" + mHeight + ", mTextureId=" + mTextureId;
    }
}
