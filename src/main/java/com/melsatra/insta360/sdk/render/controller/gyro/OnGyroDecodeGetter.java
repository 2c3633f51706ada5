package com.melsatra.insta360.sdk.render.controller.gyro;

/**
 * Receives the gyro matrix of each rendered frame; null when the frame has none.
 */
public interface OnGyroDecodeGetter {

    void onUpdate(float[] gyroMatrix);
}
