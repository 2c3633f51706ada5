/*
 * Holds one keyframe of a camera view with its time. The view is a field of view and a z distance,
 * plus an orientation given either as two axis angles or as a quaternion, with optional
 * quaternions for two layers. States order by time through compareTo. clone() goes through the
 * copy constructor, so a state can be duplicated and given a new time with setTime without
 * changing the source.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import java.io.Serializable;

import org.rajawali3d.math.Quaternion;

public class AnimationState implements Serializable, Comparable<AnimationState> {

    private double mFov;
    private double mZDistance;
    private double mXAxisAngle;
    private double mYAxisAngle;
    private double mTime;
    /**
     * Null when the state was built from axis angles. In that case the angle fields carry the
     * orientation; in the quaternion constructors they stay 0.
     */
    private Quaternion mQuaternion;
    private Quaternion mLayer0Quaternion;
    private Quaternion mLayer1Quaternion;


    /**
     * Leaves all three quaternions null, so getOrientation returns null for states built this way.
     */
    public AnimationState(double fov, double zDistance, double xAxisAngle,
                          double yAxisAngle, double time) {
        mFov = fov;
        mZDistance = zDistance;
        mXAxisAngle = xAxisAngle;
        mYAxisAngle = yAxisAngle;
        mTime = time;
    }

    /**
     * The layer quaternions stay null and both axis angles stay 0.
     */
    public AnimationState(double fov, double zDistance, Quaternion quaternion, double time) {
        mFov = fov;
        mZDistance = zDistance;
        mQuaternion = quaternion;
        mTime = time;
    }

    public AnimationState(double fov, double zDistance, Quaternion quaternion, Quaternion layer0Quaternion, Quaternion layer1Quaternion, double time) {
        mFov = fov;
        mZDistance = zDistance;
        mQuaternion = quaternion;
        mLayer0Quaternion = layer0Quaternion;
        mLayer1Quaternion = layer1Quaternion;
        mTime = time;
    }

    /**
     * Copies the number fields directly. Each non-null quaternion is cloned rather than shared by
     * reference, and null quaternions stay null.
     */
    public AnimationState(AnimationState state) {
        mFov = state.mFov;
        mZDistance = state.mZDistance;
        mXAxisAngle = state.mXAxisAngle;
        mYAxisAngle = state.mYAxisAngle;
        if (state.mQuaternion != null) {
            mQuaternion = state.mQuaternion.clone();
        }
        if (state.mLayer0Quaternion != null) {
            mLayer0Quaternion = state.mLayer0Quaternion.clone();
        }
        if (state.mLayer1Quaternion != null) {
            mLayer1Quaternion = state.mLayer1Quaternion.clone();
        }
        mTime = state.mTime;
    }

    public double getZDistance() {
        return mZDistance;
    }

    public double getFov() {
        return mFov;
    }

    public double getXAxisAngle() {
        return mXAxisAngle;
    }

    public double getYAxisAngle() {
        return mYAxisAngle;
    }

    public double getTime() {
        return mTime;
    }
    @Override
    public AnimationState  clone() {
        return new AnimationState(this);
    }

    public Quaternion getOrientation() {
        return mQuaternion;
    }

    public Quaternion getLayer0Quaternion() {
        return mLayer0Quaternion;
    }

    public Quaternion getLayer1Quaternion() {
        return mLayer1Quaternion;
    }

    public void setTime(double time) {
        mTime = time;
    }
    /**
     * Orders ascending by time alone. Two states with the same time compare as 0 even when their
     * fov, distance or orientation differ.
     */
    @Override
    public int compareTo(AnimationState another) {
        if (another.mTime > mTime) {
            return -1;
        } else if(another.mTime < mTime) {
            return 1;
        }else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "AnimationState{" +
                "mFov=" + mFov +
                ", mZDistance=" + mZDistance +
                ", mXAxisAngle=" + mXAxisAngle +
                ", mYAxisAngle=" + mYAxisAngle +
                ", mTime=" + mTime +
                ", mQuaternion=" + mQuaternion +
                ", mLayer0Quaternion=" + mLayer0Quaternion +
                ", mLayer1Quaternion=" + mLayer1Quaternion +
                '}';
    }
}
