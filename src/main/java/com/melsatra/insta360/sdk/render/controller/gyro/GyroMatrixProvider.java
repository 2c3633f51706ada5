package com.melsatra.insta360.sdk.render.controller.gyro;

/**
 * Hands VideoAntiShakeController the gyro matrix for a media time.
 */
public interface GyroMatrixProvider {

    /**
     * @return a column-major 4x4 matrix, or null when none is known
     */
    float[] getMatrix(double time);

    GyroMatrixType getGyroMatrixType();
}
