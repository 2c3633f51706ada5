package com.melsatra.arcompose;

import android.view.Surface;

/**
 * Native helpers on EGL and window objects that Java cannot reach.
 */
public class JniUtils {

    static {
        NativeLibsLoader.load();
    }

    /**
     * @return the EGLContext current on the calling thread, as a native handle; 0 if none
     */
    public static long getCurrentEglContextNativeHandle() {
        return nativeGetCurrentEglContext();
    }

    /**
     * Sets the size of the buffers that the surface's window hands out.
     */
    public static void setSurfaceBufferSize(Surface surface, int width, int height) {
        if (surface == null) {
            return;
        }
        nativeSetSurfaceBufferSize(surface, width, height);
    }

    private static native long nativeGetCurrentEglContext();

    private static native void nativeSetSurfaceBufferSize(Surface surface, int width, int height);
}
