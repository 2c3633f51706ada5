// Stand-in for the platform's native EGL display handle (com.google.android.gles_jni), pure Java.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An EGL display known by its handle; 0 is EGL_NO_DISPLAY.
 */
public class EGLDisplayImpl extends EGLDisplay {
    long mEGLDisplay;

    public EGLDisplayImpl(long display) {
        mEGLDisplay = display;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLDisplayImpl && ((EGLDisplayImpl) o).mEGLDisplay == mEGLDisplay;
    }

    @Override
    public int hashCode() {
        return (int) (mEGLDisplay ^ (mEGLDisplay >>> 32));
    }
}
