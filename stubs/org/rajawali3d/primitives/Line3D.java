// Stand-in for the 3D engine's (modified Rajawali fork) line strip primitive.
package org.rajawali3d.primitives;

import android.opengl.GLES20;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.vector.Vector3;

import java.util.Stack;

/**
 * A line through the points, thickness pixels wide, in one colour.
 */
public class Line3D extends Object3D {

    private final float mLineThickness;

    public Line3D(Stack<Vector3> points, float thickness, int color) {
        mLineThickness = thickness;
        mDrawingMode = GLES20.GL_LINE_STRIP;
        float[] vertices = new float[points.size() * 3];
        int[] indices = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            Vector3 p = points.get(i);
            vertices[i * 3] = (float) p.x;
            vertices[i * 3 + 1] = (float) p.y;
            vertices[i * 3 + 2] = (float) p.z;
            indices[i] = i;
        }
        setData(vertices, GLES20.GL_STATIC_DRAW, null, GLES20.GL_STATIC_DRAW, null, GLES20.GL_STATIC_DRAW,
                null, GLES20.GL_STATIC_DRAW, indices, GLES20.GL_STATIC_DRAW, true);
        setColor(color);
    }

}
