package com.melsatra.algorithm.shadows;

import com.melsatra.algorithm.GyroStabilizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native gyro stabilizer behind com.melsatra.algorithm.GyroStabilizer (a
 * Robolectric shadow). It does no filtering: the rotation rates fed forward (rad/s, times in
 * seconds) are integrated into an orientation, which is handed back for the last sample at or
 * before the asked time (the latest for a negative time). Before any sample it is the identity.
 */
@Implements(GyroStabilizer.class)
public class ShadowGyroStabilizer {
    private final List<Double> mTimes = new ArrayList<>();
    /**
     * {x, y, z, w} per sample.
     */
    private final List<double[]> mQuaternions = new ArrayList<>();

    @Implementation
    protected int nativeInputGyroDataDouble(double[] accelerometer, double[] gyro, double timestamp) {
        double[] q = mQuaternions.isEmpty() ? new double[]{0, 0, 0, 1} : mQuaternions.get(mQuaternions.size() - 1);
        double dt = mTimes.isEmpty() ? 0 : timestamp - mTimes.get(mTimes.size() - 1);
        if (dt < 0) {
            return 0;
        }
        // q' = q * (0.5 * omega * dt), then normalised
        double hx = gyro[0] * dt / 2, hy = gyro[1] * dt / 2, hz = gyro[2] * dt / 2;
        double[] r = {
                q[0] + q[3] * hx + q[1] * hz - q[2] * hy,
                q[1] + q[3] * hy + q[2] * hx - q[0] * hz,
                q[2] + q[3] * hz + q[0] * hy - q[1] * hx,
                q[3] - q[0] * hx - q[1] * hy - q[2] * hz};
        double n = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2] + r[3] * r[3]);
        for (int i = 0; i < 4; i++) {
            r[i] /= n;
        }
        mTimes.add(timestamp);
        mQuaternions.add(r);
        return 0;
    }

    @Implementation
    protected int nativeInputGyroData(float[] accelerometer, float[] gyro, double timestamp) {
        return nativeInputGyroDataDouble(null, new double[]{gyro[0], gyro[1], gyro[2]}, timestamp);
    }

    @Implementation
    protected int nativeInputGyroDataDoubleBlock(double[] accelerometer, double[] gyro, double timestamp, boolean roughPartition) {
        return nativeInputGyroDataDouble(accelerometer, gyro, timestamp);
    }

    @Implementation
    protected int nativeInputGyroDataBatch(GyroStabilizer.GyroData[] gyroDatas, boolean bidirectInput) {
        for (GyroStabilizer.GyroData data : gyroDatas) {
            nativeInputGyroDataDouble(data.getAccel(), data.getGyro(), data.getTimestamp());
        }
        return 0;
    }

    @Implementation
    protected int nativeGetSmoothedQuaternion(double[] quaternion, double timestamp) {
        System.arraycopy(at(timestamp), 0, quaternion, 0, 4);
        return 0;
    }

    @Implementation
    protected int nativeGetSmoothedMatrix(double[] matrix, double timestamp) {
        toMatrix(at(timestamp), matrix);
        return 0;
    }

    /**
     * Writes the rotation of quaternion q {x, y, z, w} into matrix, 3x3 or 4x4 by its length,
     * row after row.
     */
    static void toMatrix(double[] q, double[] matrix) {
        double x = q[0], y = q[1], z = q[2], w = q[3];
        double[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)};
        int size = matrix.length >= 16 ? 4 : 3;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                matrix[row * size + col] = row < 3 && col < 3 ? m[row * 3 + col] : (row == col ? 1 : 0);
            }
        }
    }

    @Implementation
    protected int nativeGetPredictedMatrix(double[] matrix, double secondsToPredictForward) {
        return nativeGetSmoothedMatrix(matrix, -1);
    }

    private double[] at(double timestamp) {
        int index = timestamp < 0 ? mTimes.size() - 1 : Collections.binarySearch(mTimes, timestamp);
        if (index < 0) {
            // the last sample before timestamp
            index = -index - 2;
        }
        return index < 0 ? new double[]{0, 0, 0, 1} : mQuaternions.get(index);
    }
}
