package com.melsatra.extradata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okio.ByteString;

/**
 * The user's view rotation of a work: yaw, pitch and roll in degrees, stored as three
 * little-endian doubles.
 */
public class Euler {
    private double yaw;
    private double pitch;
    private double roll;

    public Euler() {
    }

    public Euler(double yaw, double pitch, double roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public static Euler create(ByteString bytes) {
        // Short input leaves the trailing angles at 0: 16 bytes give yaw and pitch with roll 0,
        // and bytes past 24 are ignored.
        double[] values = toDoubles(bytes, 3);
        return new Euler(values[0], values[1], values[2]);
    }

    public ByteString toByteString() {
        return toByteString(yaw, pitch, roll);
    }

    public String getStringId() {
        // Uses Java's double formatting joined by underscores, for example "90.0_0.0_-1.5", so
        // equal angles always give equal ids.
        return yaw + "_" + pitch + "_" + roll;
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

    /**
     * count little-endian doubles from bytes; missing ones are 0.
     */
    static double[] toDoubles(ByteString bytes, int count) {
        double[] values = new double[count];
        ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Stops at count or when fewer than 8 bytes remain, so a trailing partial double is
        // dropped.
        for (int i = 0; i < count && buffer.remaining() >= 8; i++) {
            values[i] = buffer.getDouble();
        }
        return values;
    }

    static ByteString toByteString(double... values) {
        // Sized at exactly 8 bytes per value, so the returned array is filled completely.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : values) {
            buffer.putDouble(value);
        }
        return ByteString.of(buffer.array());
    }
}
