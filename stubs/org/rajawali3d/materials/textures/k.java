// Stand-in for the 3D engine's (modified Rajawali fork) empty 2D texture of a given size.
package org.rajawali3d.materials.textures;

import android.opengl.GLES20;

/**
 * A 2D RGBA texture of width x height with no initial pixels.
 */
public class k extends ATexture {

    private int mWidth;
    private int mHeight;

    public k(String managerId, String textureName, int width, int height) {
        super(managerId, textureName);
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void add() {
        boolean added = mAdded;
        super.add();
        if (!added) {
            resize();
        }
    }

    @Override
    public void resize() {
        if (mAdded) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
