package com.melsatra.insta360.arutils.utils;

/**
 * Gives the stabilising rotation of each frame of a video.
 */
public interface IGyroStabilizerDecoder {
    /**
     * The 4x4 rotation at the frame's presentation time, 16 values, or null when there is none.
     */
    float[] getMatrix(long ptsUs, boolean b);

    /**
     * Whether the rotation applies by default: the file has gyro samples and either its extra
     * data asks for it or {@link #forceApply(boolean)} was set.
     */
    boolean isDefaultApplyed();

    void forceApply(boolean force);
}
