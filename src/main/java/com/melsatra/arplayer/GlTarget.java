/*
 * Java side of a native GL render target. The native object is created on construction, optionally
 * sharing an EGL context handle. Frames go in through putFrame, and rendered textures come back
 * through notifyFrameRender to the registered callback. Any Bundle given with a frame is parked in
 * mOpaqueMap under a fresh id that travels with the frame, and is reattached to the ShadowTexture
 * carrying that id.
 */
package com.melsatra.arplayer;

import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.Surface;

public class GlTarget {

    public interface OnFrameRenderCallback {
        void onFrameRender(GlTarget target, ShadowTexture shadowTexture);
    }

    private long mNativeInstance;
    private Surface mSurface;
    private OnFrameRenderCallback mCallback;
    /**
     * Every access is synchronized on the map itself. Keys only increase, so append adds at the
     * end without searching.
     */
    private final LongSparseArray<Bundle> mOpaqueMap = new LongSparseArray<>();
    private volatile long mOpaqueId;
    private boolean mReleased;

    public GlTarget() {
        nativeCreate(0);
    }

    public GlTarget(long eglContextHandle) {
        nativeCreate(eglContextHandle);
    }

    public void release() {
        mReleased = true;
        nativeRelease();
    }

    public void createInputSurface() {
        if (mSurface == null) {
            mSurface = nativeCreateInputSurface();
        }
    }

    public Surface getInputSurface() {
        return mSurface;
    }

    public Surface ensureInputSurface() {
        createInputSurface();
        return mSurface;
    }

    /**
     * The counter starts at 0 and is pre-incremented, so ids begin at 1 and notifyFrameRender can
     * treat 0 as having no bundle. A null bundle is still stored under its id.
     */
    public int putFrame(SelfRenderableFrame frame, long originPts, Bundle opaqueObject) {
        long opaqueId;
        synchronized (mOpaqueMap) {
            opaqueId = ++mOpaqueId;
            mOpaqueMap.append(opaqueId, opaqueObject);
        }
        return nativePutFrame(frame, originPts, opaqueId);
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            release();
        }
        super.finalize();
    }

    public void setOnFrameRenderCallback(OnFrameRenderCallback callback) {
        mCallback = callback;
    }

    /**
     * Each bundle is removed as it is looked up, so it is handed out once. A texture with an
     * unknown or already used id gets null.
     */
    private void notifyFrameRender(ShadowTexture shadowTexture) {
        long opaqueId = shadowTexture.getOpaqueId();
        if (opaqueId != 0) {
            Bundle opaqueObject;
            synchronized (mOpaqueMap) {
                opaqueObject = mOpaqueMap.get(opaqueId);
                mOpaqueMap.remove(opaqueId);
            }
            shadowTexture.setOpaqueObject(opaqueObject);
        }
        mCallback.onFrameRender(this, shadowTexture);
    }

    public void setTextureCount(int count) {
        nativeSetTextureCount(count);
    }

    private native void nativeCreate(long eglContextHandle);
    private native void nativeRelease();
    private native Surface nativeCreateInputSurface();
    private native void nativeSetTextureCount(int count);
    private native int nativePutFrame(SelfRenderableFrame frame, long originPts, long opaqueId);

    static {
        ARPlayer.NativeLibsLoader.load();
    }
}
