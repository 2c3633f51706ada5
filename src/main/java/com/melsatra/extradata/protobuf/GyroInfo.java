/*
 * Holds one decoded gyro record that never changes once built: the constructor sets every field
 * and the getters only read them back, as filled by PBUtils from a 56-byte record.
 */
package com.melsatra.extradata.protobuf;

/**
 * One gyro record: its time in milliseconds (the clock of first_frame_timestamp), the
 * accelerometer's gravity and the gyro's rotation rates.
 */
public class GyroInfo {
    private long timestamp;
    private double gravity_x;
    private double gravity_y;
    private double gravity_z;
    private double rotation_x;
    private double rotation_y;
    private double rotation_z;

    /**
     * The arguments follow a record's byte order: timestamp, then gravity x, y, z, then rotation
     * x, y, z. Swapping two doubles would compile fine but mislabel the axes.
     */
    public GyroInfo(long timestamp, double gravityX, double gravityY, double gravityZ,
                    double rotationX, double rotationY, double rotationZ) {
        this.timestamp = timestamp;
        this.gravity_x = gravityX;
        this.gravity_y = gravityY;
        this.gravity_z = gravityZ;
        this.rotation_x = rotationX;
        this.rotation_y = rotationY;
        this.rotation_z = rotationZ;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getGravity_x() {
        return gravity_x;
    }

    public double getGravity_y() {
        return gravity_y;
    }

    public double getGravity_z() {
        return gravity_z;
    }

    public double getRotation_x() {
        return rotation_x;
    }

    public double getRotation_y() {
        return rotation_y;
    }

    public double getRotation_z() {
        return rotation_z;
    }
}
