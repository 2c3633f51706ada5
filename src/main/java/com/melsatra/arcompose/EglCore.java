/*
 * Sets up EGL10 for GLES 2 drawing: the constructor gets the default display, initializes it,
 * picks one 8-bit RGBA config that can render GLES 2 and creates a client-version-2 context,
 * stopping at the first step that fails. Window and pbuffer surfaces are both made from that one
 * config, so a failed constructor leaves mEglConfig null and both create methods return
 * EGL_NO_SURFACE. Surfaces must be destroyed before release, because release resets the display
 * that destroyEglSurface hands to EGL.
 */
package com.melsatra.arcompose;

import android.view.Surface;

import com.melsatra.nativeutils.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL display, config and GLES2 context, with the window and pbuffer surfaces made on them.
 * EGL failures are logged and leave the EGL_NO_* values in place; they never throw, so a GL
 * thread that owns one keeps running.
 */
public class EglCore {
    private static final String TAG = "EglCore";

    /**
     * Attribute key put in the context attribute list to ask for a GLES 2 client context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Bit for EGL_RENDERABLE_TYPE, so the chosen config must support GLES 2 rendering.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    /**
     * Android extension attribute; given with the value 1 it asks for a config whose surfaces a
     * video encoder can consume.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGL10 mEgl;
    private EGLDisplay mEglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL10.EGL_NO_CONTEXT;
    /**
     * Null until eglChooseConfig succeeds and again after release; both create methods check it
     * before calling EGL.
     */
    private EGLConfig mEglConfig;

    /**
     * @param sharedContext context to share textures with, or EGL_NO_CONTEXT
     * @param recordable whether the surfaces feed a video encoder
     */
    public EglCore(EGLContext sharedContext, boolean recordable) {
        mEgl = (EGL10) EGLContext.getEGL();
        // A null shared context becomes EGL_NO_CONTEXT, so eglCreateContext always gets a valid
        // share argument and the new context shares nothing.
        if (sharedContext == null) {
            sharedContext = EGL10.EGL_NO_CONTEXT;
        }
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
            Log.e(TAG, "unable to get EGL display");
            return;
        }
        // The two-int array receives the EGL major and minor version, which are not used
        // afterwards.
        if (!mEgl.eglInitialize(mEglDisplay, new int[2])) {
            logError("eglInitialize");
            return;
        }
        // When recordable is false, EGL_NONE takes the place of the recordable key and ends the
        // list there, so the 1 after it is never read.
        int[] configAttribs = new int[] {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                recordable ? EGL_RECORDABLE_ANDROID : EGL10.EGL_NONE, 1,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested; eglChooseConfig can succeed with numConfigs of 0 when
        // nothing matches, hence the second check.
        if (!mEgl.eglChooseConfig(mEglDisplay, configAttribs, configs, 1, numConfigs) || numConfigs[0] <= 0) {
            logError("eglChooseConfig");
            return;
        }
        mEglConfig = configs[0];
        int[] contextAttribs = new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
        EGLContext context = mEgl.eglCreateContext(mEglDisplay, mEglConfig, sharedContext, contextAttribs);
        // Both null and EGL_NO_CONTEXT count as failure; mEglContext then keeps EGL_NO_CONTEXT.
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            logError("eglCreateContext");
            return;
        }
        mEglContext = context;
    }

    /**
     * @return EGL_NO_SURFACE when the surface is null or EGL refuses it
     */
    public EGLSurface createWindowSurface(Surface surface) {
        // A constructor that failed before choosing a config leaves mEglConfig null, which also
        // yields EGL_NO_SURFACE here.
        if (surface == null || mEglConfig == null) {
            Log.e(TAG, "createWindowSurface: no surface or no config");
            return EGL10.EGL_NO_SURFACE;
        }
        EGLSurface eglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface,
                new int[] {EGL10.EGL_NONE});
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            logError("eglCreateWindowSurface");
            return EGL10.EGL_NO_SURFACE;
        }
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        if (mEglConfig == null) {
            Log.e(TAG, "createOffscreenSurface: no config");
            return EGL10.EGL_NO_SURFACE;
        }
        // The pbuffer is sized width by height and gives a draw target when no window surface
        // exists.
        EGLSurface eglSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig,
                new int[] {EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            logError("eglCreatePbufferSurface");
            return EGL10.EGL_NO_SURFACE;
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface drawSurface, EGLSurface readSurface) {
        if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
            Log.e(TAG, "makeCurrent: no display");
            return;
        }
        // Failure is only logged; nothing is returned, so the caller cannot tell from this call
        // whether a context is now current.
        if (!mEgl.eglMakeCurrent(mEglDisplay, drawSurface, readSurface, mEglContext)) {
            logError("eglMakeCurrent");
        }
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        // Returns EGL's result without logging; after release the display is EGL_NO_DISPLAY, so
        // the call returns false.
        return mEgl.eglSwapBuffers(mEglDisplay, eglSurface);
    }

    public void destroyEglSurface(EGLSurface eglSurface) {
        // Accepting null and EGL_NO_SURFACE lets callers pass the result of a failed create
        // without checking it first.
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            return;
        }
        mEgl.eglDestroySurface(mEglDisplay, eglSurface);
    }

    public EGLContext getEGLContext() {
        return mEglContext;
    }

    /**
     * Releases the context; the display's own reference count keeps it for other cores.
     */
    public void release() {
        if (mEglDisplay != EGL10.EGL_NO_DISPLAY) {
            // The context is unbound from this thread first, so it can be destroyed at once
            // instead of staying alive while current.
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (mEglContext != EGL10.EGL_NO_CONTEXT) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            }
            mEgl.eglTerminate(mEglDisplay);
        }
        // The fields are reset even if no display was ever obtained, so a second release does
        // nothing and later create calls return EGL_NO_SURFACE.
        mEglDisplay = EGL10.EGL_NO_DISPLAY;
        mEglContext = EGL10.EGL_NO_CONTEXT;
        mEglConfig = null;
    }

    private void logError(String operation) {
        // eglGetError gives the last error of the calling thread, printed in hex.
        Log.e(TAG, operation + " failed: 0x" + Integer.toHexString(mEgl.eglGetError()));
    }
}
