package com.melsatra.insta360.sdk.render.util;

import org.rajawali3d.math.Quaternion;

/**
 * Converts between quaternions and Euler angles in radians. The angles are heading (about Y),
 * attitude (about Z) and bank (about X), applied in that order: q = Y(heading) * Z(attitude) *
 * X(bank).
 */
public class QuaternionUtils {

    private static final double SINGULARITY = 0.4999999;

    /**
     * @return {heading (Y), attitude (Z), bank (X)} in radians
     */
    public static double[] quaternion2euler(Quaternion quaternion) {
        Quaternion q = quaternion.clone();
        q.normalize();
        double test = q.x * q.y + q.z * q.w;
        if (test > SINGULARITY) {
            return new double[]{2 * Math.atan2(q.x, q.w), Math.PI / 2, 0};
        }
        if (test < -SINGULARITY) {
            return new double[]{-2 * Math.atan2(q.x, q.w), -Math.PI / 2, 0};
        }
        double heading = Math.atan2(2 * q.y * q.w - 2 * q.x * q.z, 1 - 2 * q.y * q.y - 2 * q.z * q.z);
        double attitude = Math.asin(2 * test);
        double bank = Math.atan2(2 * q.x * q.w - 2 * q.y * q.z, 1 - 2 * q.x * q.x - 2 * q.z * q.z);
        return new double[]{heading, attitude, bank};
    }

    /**
     * The inverse of quaternion2euler: angleQuaternion(e[2], e[0], e[1]) gives back the rotation.
     *
     * @param x bank, about X, in radians
     * @param y heading, about Y, in radians
     * @param z attitude, about Z, in radians
     */
    public static Quaternion angleQuaternion(double x, double y, double z) {
        Quaternion q = new Quaternion(Math.cos(y / 2), 0, Math.sin(y / 2), 0);
        q.multiply(new Quaternion(Math.cos(z / 2), 0, 0, Math.sin(z / 2)));
        q.multiply(new Quaternion(Math.cos(x / 2), Math.sin(x / 2), 0, 0));
        return q;
    }
}
