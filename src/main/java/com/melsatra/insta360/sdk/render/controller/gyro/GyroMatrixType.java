package com.melsatra.insta360.sdk.render.controller.gyro;

/**
 * Axis convention of a gyro matrix: ONE for footage of the One and One2 cameras, AIR otherwise.
 */
public enum GyroMatrixType {
    ONE, AIR
}
