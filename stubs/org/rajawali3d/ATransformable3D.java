// Stand-in for the 3D engine's (modified Rajawali fork) transformable base: position, scale and
// orientation of a scene object or camera.
package org.rajawali3d;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * Something placed in the scene: a position, a scale and an orientation, from which its model
 * matrix is made.
 */
public abstract class ATransformable3D {

    protected final Vector3 mPosition = new Vector3();
    protected final Vector3 mScale = new Vector3(1, 1, 1);
    protected final Quaternion mOrientation = new Quaternion();

    /** A copy of the orientation. */
    public Quaternion getOrientation() {
        return mOrientation.clone();
    }

    public void setOrientation(Quaternion quaternion) {
        mOrientation.setAll(quaternion);
    }

    /** Takes the orientation from the rotation in the matrix's upper 3x3. */
    public void setRotation(Matrix4 matrix) {
        mOrientation.fromMatrix(matrix);
    }

    /** The position itself, not a copy. */
    public Vector3 getPosition() {
        return mPosition;
    }

    public void setX(double x) {
        mPosition.x = x;
    }

    public void setY(double y) {
        mPosition.y = y;
    }

    public void setZ(double z) {
        mPosition.z = z;
    }

    public double getX() {
        return mPosition.x;
    }

    public double getY() {
        return mPosition.y;
    }

    public double getZ() {
        return mPosition.z;
    }

    public Vector3 getScale() {
        return mScale;
    }

    public void setScaleY(double y) {
        mScale.y = y;
    }

    /** translation * rotation * scale. */
    protected Matrix4 getLocalMatrix() {
        Matrix4 m = mOrientation.toRotationMatrix();
        double[] v = m.getDoubleValues();
        for (int row = 0; row < 3; row++) {
            v[row] *= mScale.x;
            v[4 + row] *= mScale.y;
            v[8 + row] *= mScale.z;
        }
        v[12] = mPosition.x;
        v[13] = mPosition.y;
        v[14] = mPosition.z;
        return m;
    }
}
