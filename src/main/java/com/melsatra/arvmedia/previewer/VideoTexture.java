/*
 * Holds a handle to a native video texture that it either owns or borrows. A primary instance
 * creates its native object and frees it on release. A secondary instance only wraps a handle
 * supplied by the caller and never frees it. Texture queries go to native code, and render
 * notifications reach the single registered callback through notifyTextureRender.
 */
package com.melsatra.arvmedia.previewer;

import com.melsatra.insbase.arlog.Log;

public class VideoTexture {

    public interface OnVideoTextureRenderCallback {
        void onTextureRender(VideoTexture textureHolder);
    }

    private long mNativeInstance;

    private boolean mReleased;

    private boolean mIsSecondray;

    private OnVideoTextureRenderCallback mCallback;

    public VideoTexture(boolean secondray, long textureNativeInstance) {
        if (secondray) {
            mNativeInstance = textureNativeInstance;
        } else {
            mNativeInstance = nativeInit();
        }
        mIsSecondray = secondray;
    }

    public void release() {
        // A borrowed handle is owned elsewhere, so only owned objects are freed here. The handle
        // is then zeroed, so getNativeInstanceId returns 0 afterwards.
        if (!mIsSecondray) {
            nativeRelease();
        }
        mReleased = true;
        mNativeInstance = 0;
    }

    public TextureInfo updateTexture() {
        return nativeUpdateTexture();
    }

    public int getTextureId() {
        return nativeGetTextureId();
    }

    public int getSecTextureId() {
        return nativeGetSecTextureId();
    }

    public long getNativeInstanceId() {
        return mNativeInstance;
    }

    public void setCallback(OnVideoTextureRenderCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void finalize() throws Throwable {
        // Catches instances that were never released: it logs an error and frees them during
        // garbage collection.
        if (!mReleased) {
            Log.e("VideoTexture", "MUST release manually");
            release();
        }
        super.finalize();
    }

    private void notifyTextureRender() {
        // A local copy keeps a concurrent setCallback from changing the reference between the
        // check and the call.
        OnVideoTextureRenderCallback callback = mCallback;
        if (callback != null) {
            callback.onTextureRender(this);
        }
    }

    private native long nativeInit();

    private native TextureInfo nativeUpdateTexture();

    private native int nativeGetTextureId();

    private native int nativeGetSecTextureId();

    private native void nativeRelease();

}
