// Stand-in for the 3D engine's (modified Rajawali fork) 4x4 matrix: real math on a column-major
// double[16], only the members the project calls.
package org.rajawali3d.math;

import org.rajawali3d.math.vector.Vector3;

/**
 * A mutable 4x4 matrix stored column-major (element (row, col) at col * 4 + row), as OpenGL
 * reads it. Operations named as verbs change this matrix and return it.
 */
public class Matrix4 {

    private final double[] m = new double[16];

    /** The identity matrix. */
    public Matrix4() {
        identity();
    }

    public Matrix4(float[] values) {
        for (int i = 0; i < 16; i++) {
            m[i] = values[i];
        }
    }

    public Matrix4(double[] values) {
        System.arraycopy(values, 0, m, 0, 16);
    }

    public Matrix4(Matrix4 other) {
        this(other.m);
    }

    public Matrix4 identity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
        return this;
    }

    public Matrix4 setAll(Matrix4 other) {
        System.arraycopy(other.m, 0, m, 0, 16);
        return this;
    }

    /** The backing column-major array (not a copy). */
    public double[] getDoubleValues() {
        return m;
    }

    public float[] getFloatValues() {
        float[] values = new float[16];
        for (int i = 0; i < 16; i++) {
            values[i] = (float) m[i];
        }
        return values;
    }

    public Matrix4 transpose() {
        for (int r = 0; r < 4; r++) {
            for (int c = r + 1; c < 4; c++) {
                double t = m[c * 4 + r];
                m[c * 4 + r] = m[r * 4 + c];
                m[r * 4 + c] = t;
            }
        }
        return this;
    }

    /** Element-wise product with other. */
    public Matrix4 dotMultiply(Matrix4 other) {
        for (int i = 0; i < 16; i++) {
            m[i] *= other.m[i];
        }
        return this;
    }

    /** this = this * other. */
    public Matrix4 multiply(Matrix4 other) {
        System.arraycopy(product(m, other.m), 0, m, 0, 16);
        return this;
    }

    /** this = other * this. */
    public Matrix4 leftMultiply(Matrix4 other) {
        System.arraycopy(product(other.m, m), 0, m, 0, 16);
        return this;
    }

    private static double[] product(double[] a, double[] b) {
        double[] out = new double[16];
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + r] * b[c * 4 + k];
                }
                out[c * 4 + r] = sum;
            }
        }
        return out;
    }

    /** Sets this matrix to its inverse; a singular matrix is left as it is. */
    public Matrix4 inverse() {
        // Gauss-Jordan elimination with partial pivoting on [A | I], row-major working copy
        double[][] a = new double[4][8];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                a[r][c] = m[c * 4 + r];
            }
            a[r][4 + r] = 1;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            if (Math.abs(a[pivot][col]) < 1e-12) {
                return this;
            }
            double[] t = a[col];
            a[col] = a[pivot];
            a[pivot] = t;
            double p = a[col][col];
            for (int c = 0; c < 8; c++) {
                a[col][c] /= p;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col && a[r][col] != 0) {
                    double f = a[r][col];
                    for (int c = 0; c < 8; c++) {
                        a[r][c] -= f * a[col][c];
                    }
                }
            }
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                m[c * 4 + r] = a[r][4 + c];
            }
        }
        return this;
    }

    /** this = this * R, with R the rotation of angle degrees about the axis. */
    public Matrix4 rotate(Vector3.Axis axis, double angle) {
        if (angle == 0) {
            return this;
        }
        return multiply(new Quaternion().fromAngleAxis(Vector3.getAxisVector(axis), angle)
                .toRotationMatrix());
    }

    /** Applies the upper 3x3 of this matrix to vec, in place. */
    public void rotateVector(Vector3 vec) {
        vec.setAll(m[0] * vec.x + m[4] * vec.y + m[8] * vec.z,
                m[1] * vec.x + m[5] * vec.y + m[9] * vec.z,
                m[2] * vec.x + m[6] * vec.y + m[10] * vec.z);
    }

    public Vector3 getTranslation() {
        return new Vector3(m[12], m[13], m[14]);
    }

    @Override
    public Matrix4 clone() {
        return new Matrix4(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Matrix4");
        for (int r = 0; r < 4; r++) {
            sb.append(r == 0 ? " [" : "; ");
            for (int c = 0; c < 4; c++) {
                sb.append(c == 0 ? "" : ", ").append(m[c * 4 + r]);
            }
        }
        return sb.append(']').toString();
    }
}
