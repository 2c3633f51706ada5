package com.melsatra.onecamera.camerarequest;

/**
 * Range of gyro samples by index; an empty range asks for all of them.
 */
public class GyroOptionIndexRange {
}
