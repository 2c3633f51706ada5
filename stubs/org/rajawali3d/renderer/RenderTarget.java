// Stand-in for the 3D engine's (modified Rajawali fork) render target: a framebuffer with a
// colour texture, drawn into offscreen.
package org.rajawali3d.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.k;

/**
 * A framebuffer of width x height whose colour goes to its texture; drawing into it uses the
 * viewport at its offset.
 */
public class RenderTarget {

    private static final String TAG = "RenderTarget";

    private final String mName;
    private final int mGlType;
    private final k mTexture;
    private int mWidth;
    private int mHeight;
    private int mOffsetX;
    private int mOffsetY;
    private int mFrameBufferHandle;

    public RenderTarget(String rendererId, String name, int width, int height) {
        this(rendererId, name, width, height, 0, 0, false, false, GLES20.GL_TEXTURE_2D,
                Bitmap.Config.ARGB_8888, ATexture.FilterType.LINEAR, ATexture.WrapType.CLAMP);
    }

    public RenderTarget(String rendererId, String name, int width, int height, int offsetX, int offsetY,
                        boolean mipmaps, boolean depthBuffer, int glType, Bitmap.Config bitmapConfig,
                        ATexture.FilterType filterType, ATexture.WrapType wrapType) {
        mName = name;
        mWidth = width;
        mHeight = height;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        mGlType = glType;
        // Only the mipmap flag reaches the texture in this stub; the depthBuffer, bitmapConfig,
        // filterType and wrapType arguments are ignored, whereas Rajawali's render target passes
        // its filter and wrap types on to its texture.
        mTexture = new k(rendererId, name + "FBTex", width, height);
        mTexture.setMipmap(mipmaps);
    }

    /** Makes the framebuffer and its texture; throws when the framebuffer is incomplete. */
    public void create() {
        int[] handles = new int[1];
        GLES20.glGenFramebuffers(1, handles, 0);
        mFrameBufferHandle = handles[0];
        mTexture.add();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferHandle);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, mGlType,
                mTexture.getTextureId(), 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Could not create framebuffer " + mName + ": status " + status);
        }
    }

    public void createAndCatchException() {
        try {
            create();
        } catch (RuntimeException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /** Makes the framebuffer again, for the texture's current size. */
    public void reload() {
        deinit();
        createAndCatchException();
    }

    public void deinit() {
        GLES20.glDeleteFramebuffers(1, new int[]{mFrameBufferHandle}, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferHandle);
        GLES20.glViewport(mOffsetX, mOffsetY, mWidth, mHeight);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getFrameBufferHandle() {
        return mFrameBufferHandle;
    }

    public ATexture getTexture() {
        return mTexture;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setWidth(int width) {
        mWidth = width;
        mTexture.setSize(mWidth, mHeight);
    }

    public void setHeight(int height) {
        mHeight = height;
        mTexture.setSize(mWidth, mHeight);
    }

    public void setOffsetX(int offsetX) {
        mOffsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        mOffsetY = offsetY;
    }
}
