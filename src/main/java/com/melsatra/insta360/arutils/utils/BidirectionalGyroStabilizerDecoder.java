package com.melsatra.insta360.arutils.utils;

import com.melsatra.algorithm.FootageMotionFilter;

/**
 * A decoder whose stabilizer is fed the samples forward then backward, so that each rotation is
 * smoothed with the samples after it too. Its gyro clock can run ahead of the frames by a bias.
 */
public class BidirectionalGyroStabilizerDecoder extends GyroStabilizerDecoder {
    protected int mGyroBiasTimeMs;
    private final boolean mBulletTimeEnabled;
    private FootageMotionFilter mFootageFilter;

    public BidirectionalGyroStabilizerDecoder(String path) {
        this(path, false, false);
    }

    /**
     * @param isFisheye whether the frames are drawn unstitched; the rotations are the same
     * @param bulletTimeEnabled whether {@link #getFootageQuaternion(long)} follows a bullet-time
     *                          sweep rather than the shooting direction
     */
    public BidirectionalGyroStabilizerDecoder(String path, boolean isFisheye, boolean bulletTimeEnabled) {
        super(path);
        mBulletTimeEnabled = bulletTimeEnabled;
    }

    @Override
    protected void input(double[][] accels, double[][] gyros, double[] times) {
        super.input(accels, gyros, times);
        for (int i = times.length - 1; i >= 0; i--) {
            mStabilizer.inputGyroDataBackward(accels[i], gyros[i], times[i]);
        }
    }

    @Override
    protected double toGyroSeconds(long ptsUs) {
        return (ptsUs / 1000.0 + mGyroBiasTimeMs) / 1000.0;
    }

    /**
     * The gyro timestamp (ms, the samples' clock) of a frame.
     */
    public long ptsUsToGyroTimestamp(long ptsUs) {
        return ptsUs / 1000 + getGyroBiasTimeMs() + getTimeOffsetMs();
    }

    public long getFirstGyroTimestamp() {
        return mGyroInfos.isEmpty() ? 0 : mGyroInfos.get(0).getTimestamp();
    }

    public int getGyroBiasTimeMs() {
        return mGyroBiasTimeMs;
    }

    /**
     * The gyro timestamp of the first frame.
     */
    public long getTimeOffsetMs() {
        return mTimeOffsetMs;
    }

    /**
     * The smoothed rotation at a frame, {x, y, z, w}, or null without gyro samples.
     */
    public double[] getQuaternion(long ptsUs, boolean b) {
        if (mStabilizer == null) {
            return null;
        }
        double[] quaternion = new double[4];
        return mStabilizer.getSmoothedQuaternion(quaternion, toGyroSeconds(ptsUs)) == 0 ? quaternion : null;
    }

    /**
     * The direction the footage turns to at a frame (directional or bullet-time mode),
     * {x, y, z, w}, or null when there is none.
     */
    public double[] getFootageQuaternion(long ptsUs) {
        double[] quaternion = getQuaternion(ptsUs, false);
        if (quaternion == null) {
            return null;
        }
        if (mFootageFilter == null) {
            mFootageFilter = new FootageMotionFilter();
        }
        return mFootageFilter.getFootageMotionQuatation(quaternion, mBulletTimeEnabled
                ? FootageMotionFilter.INS_STAB_BULLETTIME_OFFLINE : FootageMotionFilter.INS_STAB_FULL_DIRECTIONAL);
    }
}
