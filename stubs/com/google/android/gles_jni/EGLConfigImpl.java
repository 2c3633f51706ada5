// Stand-in for the platform's native EGL config handle (com.google.android.gles_jni), pure Java.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * An EGL config: the attribute list it was chosen with answers eglGetConfigAttrib.
 */
public class EGLConfigImpl extends EGLConfig {
    private long mEGLConfig;
    final int[] mAttribs;

    EGLConfigImpl(long config) {
        this(config, null);
    }

    EGLConfigImpl(long config, int[] attribs) {
        mEGLConfig = config;
        mAttribs = attribs;
    }

    long get() {
        return mEGLConfig;
    }
}
