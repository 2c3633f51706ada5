package com.melsatra.extradata;

import okio.ByteString;

/**
 * The camera's orientation when the media was taken: yaw, pitch and roll in degrees, stored as
 * three little-endian doubles.
 */
public class Orientation {
    private double yaw;
    private double pitch;
    private double roll;

    public Orientation() {
    }

    public Orientation(double yaw, double pitch, double roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public static Orientation create(ByteString bytes) {
        double[] values = Euler.toDoubles(bytes, 3);
        return new Orientation(values[0], values[1], values[2]);
    }

    public ByteString toByteString() {
        return Euler.toByteString(yaw, pitch, roll);
    }

    public double getYaw() {
        return yaw;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }
}
