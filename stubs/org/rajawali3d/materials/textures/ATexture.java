// Stand-in for the 3D engine's (modified Rajawali fork) texture base. Textures get GL names from
// GLES20 (no pixels under the host); what each kind hands to players is in its subclass.
package org.rajawali3d.materials.textures;

import android.opengl.GLES20;

import org.rajawali3d.math.Matrix4;

/**
 * A texture of one renderer's texture manager. add, reset and remove run on the render thread,
 * queued by {@link TextureManager}.
 */
public abstract class ATexture {

    /** Texture sampling. */
    public enum FilterType {
        NEAREST, LINEAR
    }

    /** Texture wrapping. */
    public enum WrapType {
        CLAMP, REPEAT
    }

    /** Thrown when a texture cannot be attached. */
    public static class b extends Exception {

        public b(String message) {
            super(message);
        }
    }

    protected final String mManagerId;
    protected final String mTextureName;
    protected int mTextureId = -1;
    protected boolean mMipmap = true;
    protected boolean mShouldRecycle;
    protected Matrix4 mTextureMatrix;
    protected boolean mAdded;

    protected ATexture(String managerId, String textureName) {
        mManagerId = managerId;
        mTextureName = textureName;
    }

    public void setMipmap(boolean mipmap) {
        mMipmap = mipmap;
    }

    public void setTextureId(int textureId) {
        mTextureId = textureId;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void setTextureMatrix(Matrix4 matrix) {
        mTextureMatrix = matrix;
    }

    /** Whether remove frees the texture's pixel data (its bitmap) as well. */
    public void shouldRecycle(boolean shouldRecycle) {
        mShouldRecycle = shouldRecycle;
    }

    /** Re-allocates the texture's storage for its current size. */
    public void resize() {
        // only textures with storage of their own have something to re-allocate
    }

    /** Creates the GL texture. Adding an added texture does nothing. */
    public void add() {
        if (mAdded) {
            return;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTextureId = ids[0];
        mAdded = true;
    }

    /** Frees the GL texture; it can be added again. */
    public void reset() {
        if (!mAdded) {
            return;
        }
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        mAdded = false;
    }

    /** Frees the GL texture and, when asked to, its pixel data. */
    public void remove() {
        reset();
    }
}
