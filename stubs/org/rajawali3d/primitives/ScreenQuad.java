// Stand-in for the 3D engine's (modified Rajawali fork) full-screen quad of post-processing.
package org.rajawali3d.primitives;

import android.opengl.GLES20;

import org.rajawali3d.Object3D;

/**
 * Two triangles covering the viewport, with texture coordinates from 0 to 1.
 */
public class ScreenQuad extends Object3D {

    public ScreenQuad() {
        setData(new float[]{-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0}, GLES20.GL_STATIC_DRAW,
                null, GLES20.GL_STATIC_DRAW,
                new float[]{0, 0, 1, 0, 1, 1, 0, 1}, GLES20.GL_STATIC_DRAW,
                null, GLES20.GL_STATIC_DRAW,
                new int[]{0, 1, 2, 0, 2, 3}, GLES20.GL_STATIC_DRAW, true);
    }
}
