package com.melsatra.insta360.playstate;

import java.io.Serializable;

/**
 * How the view looks at one moment: field of view (degrees), camera distance, and the
 * orientation as yaw, pitch and roll (radians).
 */
public class StatePoint implements Serializable {
    private final double mFov;
    private final double mDistance;
    private final double mYaw;
    private final double mPitch;
    private final double mRoll;

    public StatePoint(double fov, double distance, double yaw, double pitch, double roll) {
        mFov = fov;
        mDistance = distance;
        mYaw = yaw;
        mPitch = pitch;
        mRoll = roll;
    }

    public double getFov() {
        return mFov;
    }

    public double getDistance() {
        return mDistance;
    }

    public double getYaw() {
        return mYaw;
    }

    public double getPitch() {
        return mPitch;
    }

    public double getRoll() {
        return mRoll;
    }

    @Override
    public String toString() {
        return "StatePoint{fov=" + mFov + ", distance=" + mDistance + ", yaw=" + mYaw + ", pitch=" + mPitch + ", roll=" + mRoll + "}";
    }
}
