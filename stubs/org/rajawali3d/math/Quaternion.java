// Stand-in for the 3D engine's (modified Rajawali fork) quaternion: real math, only the members
// the project calls.
package org.rajawali3d.math;

import org.rajawali3d.math.vector.Vector3;

/**
 * A mutable rotation quaternion (w, x, y, z). Angles given in are degrees, angles read out are
 * radians. Operations named as verbs change this quaternion and return it.
 */
public class Quaternion {

    private static final double EPSILON = 1e-9;

    public double w;
    public double x;
    public double y;
    public double z;

    /** The identity rotation. */
    public Quaternion() {
        setAll(1, 0, 0, 0);
    }

    public Quaternion(double w, double x, double y, double z) {
        setAll(w, x, y, z);
    }

    public Quaternion(Quaternion other) {
        setAll(other);
    }

    public Quaternion setAll(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Quaternion setAll(Quaternion other) {
        return setAll(other.w, other.x, other.y, other.z);
    }

    public Quaternion identity() {
        return setAll(1, 0, 0, 0);
    }

    public double length2() {
        return w * w + x * x + y * y + z * z;
    }

    public double dot(Quaternion q) {
        return w * q.w + x * q.x + y * q.y + z * q.z;
    }

    /**
     * Scales this quaternion to unit length.
     *
     * @return the length it had before
     */
    public double normalize() {
        double len = Math.sqrt(length2());
        if (len != 0 && len != 1) {
            double inv = 1 / len;
            setAll(w * inv, x * inv, y * inv, z * inv);
        }
        return len;
    }

    /** this = this * q. */
    public Quaternion multiply(Quaternion q) {
        return setAll(w * q.w - x * q.x - y * q.y - z * q.z,
                w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y + y * q.w + z * q.x - x * q.z,
                w * q.z + z * q.w + x * q.y - y * q.x);
    }

    /** Sets this quaternion to its inverse. */
    public Quaternion inverse() {
        double n = length2();
        if (n == 0) {
            return this;
        }
        double inv = 1 / n;
        return setAll(w * inv, -x * inv, -y * inv, -z * inv);
    }

    /** A rotation of angle degrees about axis (which is left unchanged). */
    public Quaternion fromAngleAxis(Vector3 axis, double angle) {
        double len = axis.length();
        if (len == 0) {
            return identity();
        }
        double half = Math.toRadians(angle) / 2;
        double s = Math.sin(half) / len;
        return setAll(Math.cos(half), axis.x * s, axis.y * s, axis.z * s);
    }

    /**
     * The rotation yaw about Y, then pitch about X, then roll about Z, composed as
     * Y(yaw) * X(pitch) * Z(roll); in degrees.
     */
    public Quaternion fromEuler(double yaw, double pitch, double roll) {
        double hy = Math.toRadians(yaw) / 2;
        double hp = Math.toRadians(pitch) / 2;
        double hr = Math.toRadians(roll) / 2;
        double sy = Math.sin(hy), cy = Math.cos(hy);
        double sp = Math.sin(hp), cp = Math.cos(hp);
        double sr = Math.sin(hr), cr = Math.cos(hr);
        return setAll(cy * cp * cr + sy * sp * sr,
                cy * sp * cr + sy * cp * sr,
                sy * cp * cr - cy * sp * sr,
                cy * cp * sr - sy * sp * cr);
    }

    /** The rotation held in the upper 3x3 of the matrix. */
    public Quaternion fromMatrix(Matrix4 matrix) {
        double[] m = matrix.getDoubleValues();
        // m[col * 4 + row]
        double m00 = m[0], m10 = m[1], m20 = m[2];
        double m01 = m[4], m11 = m[5], m21 = m[6];
        double m02 = m[8], m12 = m[9], m22 = m[10];
        double trace = m00 + m11 + m22;
        if (trace > 0) {
            double s = Math.sqrt(trace + 1) * 2;
            setAll(s / 4, (m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s);
        } else if (m00 > m11 && m00 > m22) {
            double s = Math.sqrt(1 + m00 - m11 - m22) * 2;
            setAll((m21 - m12) / s, s / 4, (m01 + m10) / s, (m02 + m20) / s);
        } else if (m11 > m22) {
            double s = Math.sqrt(1 + m11 - m00 - m22) * 2;
            setAll((m02 - m20) / s, (m01 + m10) / s, s / 4, (m12 + m21) / s);
        } else {
            double s = Math.sqrt(1 + m22 - m00 - m11) * 2;
            setAll((m10 - m01) / s, (m02 + m20) / s, (m12 + m21) / s, s / 4);
        }
        return this;
    }

    /** Rotation about X, in radians. */
    public double getPitch() {
        return Math.atan2(2 * (y * z + w * x), w * w - x * x - y * y + z * z);
    }

    /** Rotation about Y, in radians. */
    public double getYaw() {
        return Math.asin(Math.max(-1, Math.min(1, -2 * (x * z - w * y))));
    }

    /** Rotation about Z, in radians. */
    public double getRoll() {
        return Math.atan2(2 * (x * y + w * z), w * w + x * x - y * y - z * z);
    }

    public Matrix4 toRotationMatrix() {
        double[] m = new double[16];
        double xx = x * x, yy = y * y, zz = z * z;
        double xy = x * y, xz = x * z, yz = y * z;
        double wx = w * x, wy = w * y, wz = w * z;
        m[0] = 1 - 2 * (yy + zz);
        m[1] = 2 * (xy + wz);
        m[2] = 2 * (xz - wy);
        m[4] = 2 * (xy - wz);
        m[5] = 1 - 2 * (xx + zz);
        m[6] = 2 * (yz + wx);
        m[8] = 2 * (xz + wy);
        m[9] = 2 * (yz - wx);
        m[10] = 1 - 2 * (xx + yy);
        m[15] = 1;
        return new Matrix4(m);
    }

    /** Spherical interpolation from this quaternion towards end by t (0..1), the short way. */
    public Quaternion slerp(Quaternion end, double t) {
        return setAll(slerpAndCreate(this, end, t));
    }

    public static Quaternion slerpAndCreate(Quaternion q1, Quaternion q2, double t) {
        double cos = q1.dot(q2);
        double sign = 1;
        if (cos < 0) {
            cos = -cos;
            sign = -1;
        }
        double a = 1 - t;
        double b = t;
        if (1 - cos > EPSILON) {
            double theta = Math.acos(Math.min(1, cos));
            double sin = Math.sin(theta);
            a = Math.sin((1 - t) * theta) / sin;
            b = Math.sin(t * theta) / sin;
        }
        b *= sign;
        Quaternion result = new Quaternion(a * q1.w + b * q2.w, a * q1.x + b * q2.x,
                a * q1.y + b * q2.y, a * q1.z + b * q2.z);
        result.normalize();
        return result;
    }

    /** The shortest rotation that turns the direction u into the direction v. */
    public static Quaternion createFromRotationBetween(Vector3 u, Vector3 v) {
        Vector3 a = u.clone();
        Vector3 b = v.clone();
        a.normalize();
        b.normalize();
        double d = a.dot(b);
        if (d >= 1 - EPSILON) {
            return new Quaternion();
        }
        if (d <= -1 + EPSILON) {
            Vector3 axis = Vector3.getAxisVector(Vector3.Axis.X).cross(a);
            if (axis.length() < EPSILON) {
                axis = Vector3.getAxisVector(Vector3.Axis.Y).cross(a);
            }
            return new Quaternion().fromAngleAxis(axis, 180);
        }
        Vector3 c = a.clone().cross(b);
        Quaternion q = new Quaternion(1 + d, c.x, c.y, c.z);
        q.normalize();
        return q;
    }

    @Override
    public Quaternion clone() {
        return new Quaternion(this);
    }

    @Override
    public String toString() {
        return "Quaternion <w, x, y, z>: <" + w + ", " + x + ", " + y + ", " + z + ">";
    }
}
