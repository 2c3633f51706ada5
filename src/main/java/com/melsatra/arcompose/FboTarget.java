/*
 * Makes an offscreen render target: a texture of the given size is allocated and attached as
 * colour attachment 0 of a new framebuffer, so whatever is drawn after bind lands in that texture,
 * which getTexture exposes for sampling. resize and release delete both GL objects, and after
 * release both ids are 0. Every method issues GL calls and needs a current context on the calling
 * thread.
 */
package com.melsatra.arcompose;

import android.opengl.GLES20;

import com.melsatra.nativeutils.Log;

/**
 * A framebuffer with an RGBA texture as its colour attachment; call on the GL thread.
 */
public class FboTarget {
    private static final String TAG = "FboTarget";

    private int mFramebuffer;
    private int mTexture;
    private int mWidth;
    private int mHeight;

    public FboTarget(int width, int height) {
        create(width, height);
    }

    private void create(int width, int height) {
        mWidth = width;
        mHeight = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // Passing null allocates the storage without uploading pixels, so the contents are
        // undefined until something is drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filtering without mipmaps keeps the texture complete with only level 0; clamping
        // keeps samples at the edges from wrapping to the other side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // The same one-element array is reused; ids[0] now holds the framebuffer name.
        GLES20.glGenFramebuffers(1, ids, 0);
        mFramebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTexture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // An incomplete framebuffer is only logged; both ids are kept.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "framebuffer incomplete: 0x" + Integer.toHexString(status) + ", " + width + "x" + height);
        }
        // Both bindings are set back to 0, so creating the target leaves the default framebuffer
        // and no texture bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Binds the framebuffer and sets the viewport to its size.
     */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        // GL does not tie the viewport to a framebuffer, so without this, drawing would keep the
        // previous target's size.
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    public void unbind() {
        // Only the binding is restored; the caller must set the viewport for whatever it draws
        // next.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getFramebuffer() {
        return mFramebuffer;
    }

    public int getTexture() {
        return mTexture;
    }

    /**
     * Re-creates the texture and framebuffer at the new size; the ids change.
     */
    public void resize(int width, int height) {
        // An unchanged size keeps the existing ids, so callers that cached getTexture or
        // getFramebuffer stay valid.
        if (width == mWidth && height == mHeight) {
            return;
        }
        release();
        create(width, height);
    }

    public void release() {
        // The zero checks make a second release, or a resize after release, harmless.
        if (mFramebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {mFramebuffer}, 0);
            mFramebuffer = 0;
        }
        if (mTexture != 0) {
            GLES20.glDeleteTextures(1, new int[] {mTexture}, 0);
            mTexture = 0;
        }
    }
}
