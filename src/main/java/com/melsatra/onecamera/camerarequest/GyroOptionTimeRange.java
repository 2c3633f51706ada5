package com.melsatra.onecamera.camerarequest;

/**
 * Range of gyro data by time; 0 and 0 ask for the whole file.
 */
public class GyroOptionTimeRange {

    public long start;

    public long duration;
}
