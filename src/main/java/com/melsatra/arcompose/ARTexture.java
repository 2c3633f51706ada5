package com.melsatra.arcompose;

import javax.microedition.khronos.egl.EGLContext;

/**
 * A GL texture handed from a producer (decoder target, offscreen renderer) to a consumer such as
 * {@link TextureEncoder}, with the EGL context it lives in and its system-clock timestamp.
 */
public class ARTexture {

    public enum Type {
        GLES2_2D,
        GLES2_OES,
    }

    public static final float[] IDENTITY_MATRIX = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    public final int textureId;
    public final Type type;
    /** texture coordinate transform, 4x4 column-major */
    public final float[] matrix;
    /** may be null */
    public final float[] gyroMatrix;
    public final EGLContext eglContext;
    public final long nativeEglContext;
    /** System.nanoTime() base */
    public final long timestampNsSysClock;

    public ARTexture(int textureId, Type type, float[] matrix, float[] gyroMatrix, EGLContext eglContext,
                     long nativeEglContext, long timestampNsSysClock) {
        this.textureId = textureId;
        this.type = type;
        this.matrix = matrix;
        this.gyroMatrix = gyroMatrix;
        this.eglContext = eglContext;
        this.nativeEglContext = nativeEglContext;
        this.timestampNsSysClock = timestampNsSysClock;
    }
}
