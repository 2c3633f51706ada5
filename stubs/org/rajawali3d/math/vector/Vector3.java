// Stand-in for the 3D engine's (modified Rajawali fork) 3-component vector: real math, only the
// members the project calls.
package org.rajawali3d.math.vector;

import org.rajawali3d.math.Quaternion;

import java.io.Serializable;

/**
 * A mutable 3D vector of doubles; angles are in degrees.
 */
public class Vector3 implements Serializable {

    /** The three axes. */
    public enum Axis {
        X, Y, Z
    }

    public static final Vector3 X = new Vector3(1, 0, 0);
    public static final Vector3 Y = new Vector3(0, 1, 0);
    public static final Vector3 Z = new Vector3(0, 0, 1);
    public static final Vector3 NEG_Y = new Vector3(0, -1, 0);

    public double x;
    public double y;
    public double z;

    public Vector3() {
    }

    public Vector3(double x, double y, double z) {
        setAll(x, y, z);
    }

    public Vector3(Vector3 other) {
        setAll(other);
    }

    public Vector3 setAll(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 setAll(Vector3 other) {
        return setAll(other.x, other.y, other.z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector3 add(Vector3 v) {
        return setAll(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 subtract(Vector3 v) {
        return setAll(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 multiply(double s) {
        return setAll(x * s, y * s, z * s);
    }

    public double dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vector3 cross(Vector3 v) {
        return setAll(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Scales this vector to unit length (a zero vector stays zero).
     *
     * @return the length it had before
     */
    public double normalize() {
        double len = length();
        if (len != 0 && len != 1) {
            multiply(1 / len);
        }
        return len;
    }

    /** The angle between this vector and v, in degrees. */
    public double angle(Vector3 v) {
        double lengths = length() * v.length();
        if (lengths == 0) {
            return 0;
        }
        double cos = Math.max(-1, Math.min(1, dot(v) / lengths));
        return Math.toDegrees(Math.acos(cos));
    }

    /** Rotates this vector by the quaternion q (q v q*). */
    public Vector3 transform(Quaternion q) {
        // v' = v + 2w(u x v) + 2u x (u x v), with u the quaternion's vector part
        double tx = 2 * (q.y * z - q.z * y);
        double ty = 2 * (q.z * x - q.x * z);
        double tz = 2 * (q.x * y - q.y * x);
        return setAll(x + q.w * tx + (q.y * tz - q.z * ty),
                y + q.w * ty + (q.z * tx - q.x * tz),
                z + q.w * tz + (q.x * ty - q.y * tx));
    }

    public static Vector3 getAxisVector(Axis axis) {
        switch (axis) {
            case X:
                return new Vector3(X);
            case Y:
                return new Vector3(Y);
            default:
                return new Vector3(Z);
        }
    }

    @Override
    public Vector3 clone() {
        return new Vector3(this);
    }

    @Override
    public String toString() {
        return "Vector3 <" + x + ", " + y + ", " + z + ">";
    }
}
