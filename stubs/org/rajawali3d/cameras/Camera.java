// Stand-in for the 3D engine's (modified Rajawali fork) perspective camera.
package org.rajawali3d.cameras;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Matrix4;

/**
 * A perspective camera: the view matrix is the inverse of its placement, the projection comes
 * from its vertical field of view (degrees) and the viewport's aspect ratio.
 */
public class Camera extends ATransformable3D {

    protected double mFieldOfView = 45;
    protected double mNearPlane = 1;
    protected double mFarPlane = 120;
    protected int mLastWidth;
    protected int mLastHeight;
    protected boolean mNeedAutoResize = true;
    protected Matrix4 mProjMatrix = new Matrix4();

    public void setFieldOfView(double fieldOfView) {
        mFieldOfView = fieldOfView;
        updateProjection();
    }

    public double getFieldOfView() {
        return mFieldOfView;
    }

    public Matrix4 getViewMatrix() {
        return getLocalMatrix().inverse();
    }

    public Matrix4 getProjectionMatrix() {
        return mProjMatrix;
    }

    public void setProjectionMatrix(int width, int height) {
        mLastWidth = width;
        mLastHeight = height;
        updateProjection();
    }

    /** Whether the renderer re-sizes the projection when its viewport changes. */
    public void setNeedAutoResize(boolean needAutoResize) {
        mNeedAutoResize = needAutoResize;
    }

    public boolean isNeedAutoResize() {
        return mNeedAutoResize;
    }

    protected void updateProjection() {
        if (mLastWidth <= 0 || mLastHeight <= 0) {
            return;
        }
        double aspect = (double) mLastWidth / mLastHeight;
        double f = 1 / Math.tan(Math.toRadians(mFieldOfView) / 2);
        double[] m = new double[16];
        m[0] = f / aspect;
        m[5] = f;
        m[10] = (mFarPlane + mNearPlane) / (mNearPlane - mFarPlane);
        m[11] = -1;
        m[14] = 2 * mFarPlane * mNearPlane / (mNearPlane - mFarPlane);
        mProjMatrix = new Matrix4(m);
    }
}
