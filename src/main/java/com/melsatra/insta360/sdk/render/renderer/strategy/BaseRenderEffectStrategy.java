/*
 * Holds the view state for a render effect: a horizontal and a vertical degree, plus a field of
 * view and a camera distance kept in two sets, one for view mode 0 and one for every other mode.
 * Each setter stores a value only when it lies within the inclusive min and max for that slot, and
 * otherwise leaves the state untouched. Subclasses supply the FOV and distance values, and may
 * change the degree bounds, in initParams, which the constructor calls. changeDefaultOrientation
 * combines the stored degrees with a given orientation to build a new quaternion.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import java.io.Serializable;

import org.rajawali3d.math.Quaternion;

/**
 * Render Effect Processing
 * To inherit different logics, construct different constraint values
 *
 */
public abstract class BaseRenderEffectStrategy implements IRenderEffectStrategy, Serializable {

    private static final long serialVersionUID = 7479048298019459433L;

    protected double mDegreeX;
    protected double mDegreeY;
    /**
     * Base field initializers like these run before the constructor body, so any values set in
     * initParams replace them.
     */
    protected double mMinDegreeX = -90;
    protected double mMaxDegreeX = 90;
    protected double mMinDegreeY = Double.NEGATIVE_INFINITY;
    protected double mMaxDegreeY = Double.POSITIVE_INFINITY;

    protected double mNormalFov;
    protected double mNormalMinFov;
    protected double mNormalMaxFov;
    protected double mVRFov;
    protected double mVRMinFov;
    protected double mVRMaxFov;

    protected double mNormalDistance;
    protected double mNormalMinDistance;
    protected double mNormalMaxDistance;
    protected double mVRDistance;
    protected double mVRMinDistance;
    protected double mVRMaxDistance;

    public BaseRenderEffectStrategy() {
        // Double.MAX_VALUE marks that no vertical degree has been set, and
        // changeDefaultOrientation then keeps the vertical angle taken from the given orientation.
        // The default Y bounds are infinite, so setDegreeY can still store any finite value.
        mDegreeY = Double.MAX_VALUE;
        // Runs inside the base constructor, before any subclass field initializers and constructor
        // body, so initParams cannot rely on subclass fields, and subclass initializers can
        // overwrite what it assigns to them.
        initParams();
    }

    // View mode 0 selects the normal values, any other mode the VR values
    @Override
    public double getFov(int viewMode) {
        return viewMode == 0 ? mNormalFov : mVRFov;
    }

    @Override
    public void setFov(int viewMode, double fov) {
        // Bounds are inclusive and out-of-range values are dropped without any signal: with a
        // normal range of 60 to 120, setFov(0, 130) keeps the old FOV, while setFov(0, 120) stores
        // 120.
        if (viewMode == 0) {
            if (mNormalMinFov <= fov && mNormalMaxFov >= fov) {
                mNormalFov = fov;
            }
        } else {
            if (mVRMinFov <= fov && mVRMaxFov >= fov) {
                mVRFov = fov;
            }
        }
    }

    @Override
    public double getMaxFov(int viewMode) {
        return viewMode == 0 ? mNormalMaxFov : mVRMaxFov;
    }

    @Override
    public double getMinFov(int viewMode) {
        return viewMode == 0 ? mNormalMinFov : mVRMinFov;
    }

    @Override
    public double getCameraDistance(int viewMode) {
        return viewMode == 0 ? mNormalDistance : mVRDistance;
    }

    @Override
    public void setCameraDistance(int viewMode, double cameraDistance) {
        // Uses the same inclusive check as setFov, so a rejected distance leaves the old one in
        // place.
        if (viewMode == 0) {
            if (mNormalMinDistance <= cameraDistance && mNormalMaxDistance >= cameraDistance) {
                mNormalDistance = cameraDistance;
            }
        } else {
            if (mVRMinDistance <= cameraDistance && mVRMaxDistance >= cameraDistance) {
                mVRDistance = cameraDistance;
            }
        }
    }

    @Override
    public double getMaxCameraDistance(int viewMode) {
        return viewMode == 0 ? mNormalMaxDistance : mVRMaxDistance;
    }

    @Override
    public double getMinCameraDistance(int viewMode) {
        return viewMode == 0 ? mNormalMinDistance : mVRMinDistance;
    }

    @Override
    public double getDegreeX() {
        return mDegreeX;
    }

    @Override
    public void setDegreeX(double degreeX) {
        // With the default bounds of -90 to 90, setDegreeX(95) is ignored and setDegreeX(-90) is
        // stored.
        if (mMinDegreeX <= degreeX && mMaxDegreeX >= degreeX) {
            mDegreeX = degreeX;
        }
    }

    @Override
    public double getMaxDegreeX() {
        return mMaxDegreeX;
    }

    @Override
    public double getMinDegreeX() {
        return mMinDegreeX;
    }

    @Override
    public double getDegreeY() {
        return mDegreeY;
    }

    @Override
    public void setDegreeY(double degreeY) {
        if (mMinDegreeY <= degreeY && mMaxDegreeY >= degreeY) {
            mDegreeY = degreeY;
        }
    }

    @Override
    public double getMaxDegreeY() {
        return mMaxDegreeY;
    }

    @Override
    public double getMinDegreeY() {
        return mMinDegreeY;
    }

    protected abstract void initParams();

    @Override
    public Quaternion changeDefaultOrientation(Quaternion defaultOrientation) {
        // Only the first two Euler values are used: the first replaces the vertical degree when
        // none has been set, and the second is passed through unchanged as the third angle.
        double[] euler = QuaternionUtils.quaternion2euler(defaultOrientation);
        double degreeX = getDegreeX();
        double degreeY;
        // The stored degrees are in degrees and go through toRadians, while the Euler value is
        // used as it is; for example, degreeX 30 becomes about 0.5236 rad.
        if (mDegreeY != Double.MAX_VALUE) {
            degreeY = mDegreeY;
            degreeX = Math.toRadians(degreeX);
            degreeY = Math.toRadians(degreeY);
        } else {
            degreeX = Math.toRadians(degreeX);
            degreeY = euler[0];
        }
        return QuaternionUtils.angleQuaternion(degreeX, degreeY, euler[1]);
    }

    @Override
    public String toString() {
        // Lists the FOV, distance and X-degree fields; the vertical degree and its bounds are not
        // included.
        return this.getClass().getSimpleName() +
                "{" +
                "mNormalFov=" + mNormalFov +
                ", mNormalMinFov=" + mNormalMinFov +
                ", mNormalMaxFov=" + mNormalMaxFov +
                ", mVRFov=" + mVRFov +
                ", mVRMinFov=" + mVRMinFov +
                ", mVRMaxFov=" + mVRMaxFov +
                ", mNormalDistance=" + mNormalDistance +
                ", mNormalMinDistance=" + mNormalMinDistance +
                ", mNormalMaxDistance=" + mNormalMaxDistance +
                ", mVRDistance=" + mVRDistance +
                ", mVRMinDistance=" + mVRMinDistance +
                ", mVRMaxDistance=" + mVRMaxDistance +
                ", mDegreeX=" + mDegreeX +
                ", mMinDegreeX=" + mMinDegreeX +
                ", mMaxDegreeX=" + mMaxDegreeX +
                '}';
    }

}
