// Stand-in for the 3D engine's (modified Rajawali fork) array helpers.
package org.rajawali3d.util;

import java.nio.FloatBuffer;

/**
 * Array helpers.
 */
public final class a_2 {

    private a_2() {
    }

    /** The floats between the buffer's start and its limit, position left unchanged. */
    public static float[] a(FloatBuffer buffer) {
        float[] values = new float[buffer.limit()];
        FloatBuffer copy = buffer.duplicate();
        copy.position(0);
        copy.get(values);
        return values;
    }

    /** The rows one after the other in one array. */
    public static float[] a(float[][] rows) {
        int size = 0;
        for (float[] row : rows) {
            size += row.length;
        }
        float[] values = new float[size];
        int offset = 0;
        for (float[] row : rows) {
            System.arraycopy(row, 0, values, offset, row.length);
            offset += row.length;
        }
        return values;
    }
}
