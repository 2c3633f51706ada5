/*
 * Describes where dual-stream output goes: either a pair of Surfaces, or shadow textures tied to
 * the EGL context that was current when the target was built. Each rendered result is forwarded to
 * one callback, together with this target. DualShadowObj carries a left and a right texture plus a
 * DualExtra, which holds the origin timestamp and a gyro matrix for the frame.
 */
package com.melsatra.arplayer;

import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class DualStreamTarget {

    public static final String TAG = "OneDualStreamTarget";

    public enum Type {
        SURFACE,
        SHADOW_TEXTURE,
    }

    private Type mType;
    private Surface mSurface;
    private Surface mSecSurface;
    private OnDualStreamFrameRenderCallback mOnFrameRenderCallback;

    private EGLContext mEGLContext;

    /**
     * Shadow-texture target: it captures whatever EGL context is current on the calling thread, so
     * it should be built on the thread whose GL context the textures belong to. getEGLContext
     * later returns that captured context.
     */
    public DualStreamTarget(OnDualStreamFrameRenderCallback onFrameRenderCallback) {
        mOnFrameRenderCallback = onFrameRenderCallback;

        mEGLContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        mType = Type.SHADOW_TEXTURE;
    }

    /**
     * Surface target: no EGL context is captured, so getEGLContext returns null for targets built
     * this way.
     */
    public DualStreamTarget(OnDualStreamFrameRenderCallback onFrameRenderCallback, Surface surface, Surface secSurface) {
        mOnFrameRenderCallback = onFrameRenderCallback;
        mType = Type.SURFACE;
        mSurface = surface;
        mSecSurface = secSurface;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public Surface getSecSurface() {
        return mSecSurface;
    }

    public boolean isSurface() {
        return mType == Type.SURFACE;
    }

    public EGLContext getEGLContext() {
        return mEGLContext;
    }

    /**
     * Both notify methods pass this target along, so a single callback shared by several targets
     * can tell which one produced the frame.
     */
    public void notifyFrameRender(DualShadowObj dualShadowObj) {
        mOnFrameRenderCallback.onDualStreamFrameRender(this, dualShadowObj);
    }

    public void notifyDualSurfaceRender(DualExtra dualExtraObj) {
        mOnFrameRenderCallback.onDualStreamSurfaceRender(this, dualExtraObj);
    }

    public interface OnDualStreamFrameRenderCallback {
        void onDualStreamFrameRender(DualStreamTarget target, DualShadowObj dualShadowObj);

        void onDualStreamSurfaceRender(DualStreamTarget target, DualExtra dualExtraObj);
    }

    public static class DualShadowObj {
        public DualStreamShadowTexture mLeft;
        public DualStreamShadowTexture mRight;
        public DualExtra mDualExtra;
    }

    public static class DualExtra {
        private long mOriginPts;
        private float[] mGyroMatrix;

        public long getOriginPts() {
            return mOriginPts;
        }

        public void setOriginPts(long originPts) {
            mOriginPts = originPts;
        }

        public float[] getGyroMatrix() {
            return mGyroMatrix;
        }

        public void setGyroMatrix(float[] gyroMatrix) {
            mGyroMatrix = gyroMatrix;
        }
    }
}
