// Part of the media composition stand-ins: the GL context that the native composer, exporters
// and editor make current on their own thread before they call a Java filter, and the
// framebuffer that the filter draws into.
package com.melsatra.arcompose.shadows;

import android.opengl.GLES20;

import com.melsatra.arcompose.EglCore;
import com.melsatra.arcompose.FboTarget;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Made and released on the worker thread.
 */
public final class OffscreenGl {
    private final EglCore mEglCore;
    private final EGLSurface mSurface;
    private final FboTarget mTarget;

    public OffscreenGl(int width, int height) {
        mEglCore = new EglCore(EGL10.EGL_NO_CONTEXT, false);
        mSurface = mEglCore.createOffscreenSurface(1, 1);
        mEglCore.makeCurrent(mSurface, mSurface);
        mTarget = new FboTarget(Math.max(1, width), Math.max(1, height));
    }

    public int framebuffer() {
        return mTarget.getFramebuffer();
    }

    /**
     * A texture that a decoded frame would be in.
     */
    public int newTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        return ids[0];
    }

    /**
     * Binds the framebuffer, as the encoder's input, before a filter draws into it.
     */
    public void bind() {
        mTarget.bind();
    }

    public void release() {
        mTarget.release();
        mEglCore.destroyEglSurface(mSurface);
        mEglCore.release();
    }
}
