// Stand-in for the native footage motion filter behind com.melsatra.algorithm.FootageMotionFilter
// (a Robolectric shadow). The library works out, smoothed, the way the footage is shot in; here
// the footage follows the given rotation with no smoothing at all: what comes back is the turn
// that undoes the given stabilising rotation, so that applied after it the view follows the
// camera. The Z-directional type follows the turn about z only, the still type none. The centre
// vector and the smooth factors are not used.
package com.melsatra.algorithm.shadows;

import com.melsatra.algorithm.FootageMotionFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Quaternions are {x, y, z, w}; matrices are rotations, row after row.
 */
@Implements(FootageMotionFilter.class)
public class ShadowFootageMotionFilter {

    @Implementation
    protected double[] nativeGetFootageMotionQuatation(double[] quaternion, int deviceType) {
        return follow(quaternion, deviceType);
    }

    /** A 4x4 matrix. */
    @Implementation
    protected double[] nativeGetFootageMotionMatrix(double[] quaternion, int deviceType) {
        double[] matrix = new double[16];
        ShadowGyroStabilizer.toMatrix(follow(quaternion, deviceType), matrix);
        return matrix;
    }

    /** A matrix of the given one's size (3x3 or 4x4). */
    @Implementation
    protected double[] nativeFilter(double[] matrix, int deviceType) {
        double[] result = new double[matrix.length];
        ShadowGyroStabilizer.toMatrix(follow(toQuaternion(matrix), deviceType), result);
        return result;
    }

    private static double[] follow(double[] q, int deviceType) {
        if (deviceType == FootageMotionFilter.INS_STAB_STILL) {
            return new double[]{0, 0, 0, 1};
        }
        double x = q[0], y = q[1], z = q[2], w = q[3];
        if (deviceType == FootageMotionFilter.INS_STAB_Z_DIRECTIONAL) {
            // the twist about z: what is left of the rotation without its tilt
            double n = Math.sqrt(z * z + w * w);
            x = 0;
            y = 0;
            z = n == 0 ? 0 : z / n;
            w = n == 0 ? 1 : w / n;
        }
        return new double[]{-x, -y, -z, w};
    }

    private static double[] toQuaternion(double[] matrix) {
        int size = matrix.length >= 16 ? 4 : 3;
        double m00 = matrix[0], m01 = matrix[1], m02 = matrix[2];
        double m10 = matrix[size], m11 = matrix[size + 1], m12 = matrix[size + 2];
        double m20 = matrix[2 * size], m21 = matrix[2 * size + 1], m22 = matrix[2 * size + 2];
        double trace = m00 + m11 + m22;
        // from the largest of w, x, y, z, where the division is safe
        if (trace > 0) {
            double s = Math.sqrt(trace + 1) * 2;
            return new double[]{(m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, s / 4};
        } else if (m00 > m11 && m00 > m22) {
            double s = Math.sqrt(1 + m00 - m11 - m22) * 2;
            return new double[]{s / 4, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s};
        } else if (m11 > m22) {
            double s = Math.sqrt(1 + m11 - m00 - m22) * 2;
            return new double[]{(m01 + m10) / s, s / 4, (m12 + m21) / s, (m02 - m20) / s};
        }
        double s = Math.sqrt(1 + m22 - m00 - m11) * 2;
        return new double[]{(m02 + m20) / s, (m12 + m21) / s, s / 4, (m10 - m01) / s};
    }
}
