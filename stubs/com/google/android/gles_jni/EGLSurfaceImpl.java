// Stand-in for the platform's native EGL surface handle (com.google.android.gles_jni), pure Java.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL surface known by its handle, with the size it was created with; 0 is EGL_NO_SURFACE.
 */
public class EGLSurfaceImpl extends EGLSurface {
    long mEGLSurface;
    int mWidth;
    int mHeight;

    public EGLSurfaceImpl() {
        this(0);
    }

    public EGLSurfaceImpl(long surface) {
        mEGLSurface = surface;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLSurfaceImpl && ((EGLSurfaceImpl) o).mEGLSurface == mEGLSurface;
    }

    @Override
    public int hashCode() {
        return (int) (mEGLSurface ^ (mEGLSurface >>> 32));
    }
}
