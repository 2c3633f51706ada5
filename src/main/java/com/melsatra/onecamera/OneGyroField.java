package com.melsatra.onecamera;

/**
 * One gyro sample of the camera: accelerations and angular rates on three axes.
 */
public class OneGyroField {

    public long timestampNs;

    public double[] accels = new double[3];

    public double[] gyros = new double[3];
}
