// Stand-in for the 3D engine's (modified Rajawali fork) orthographic camera.
package org.rajawali3d.cameras;

import org.rajawali3d.math.Matrix4;

/**
 * An orthographic camera showing a width x height window around its axis; without a set window
 * it shows the viewport's aspect ratio by 1.
 */
public class OrthographicCamera extends Camera {

    private double mDstWidth;
    private double mDstHeight;

    public void setDstWidthAndHeight(double width, double height) {
        mDstWidth = width;
        mDstHeight = height;
        updateProjection();
    }

    @Override
    protected void updateProjection() {
        double w = mDstWidth;
        double h = mDstHeight;
        if (w <= 0 || h <= 0) {
            if (mLastWidth <= 0 || mLastHeight <= 0) {
                return;
            }
            w = (double) mLastWidth / mLastHeight;
            h = 1;
        }
        double[] m = new double[16];
        m[0] = 2 / w;
        m[5] = 2 / h;
        m[10] = -2 / (mFarPlane - mNearPlane);
        m[14] = -(mFarPlane + mNearPlane) / (mFarPlane - mNearPlane);
        m[15] = 1;
        mProjMatrix = new Matrix4(m);
    }
}
