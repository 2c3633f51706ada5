/*
 * Feeds timestamped gyro samples to OneStabilizer and checks what it records, which sample it
 * picks for a given time, how it interpolates rotation between samples, and what it writes to a
 * dump file. Timestamps are in nanoseconds, built from milliseconds through MS. samples() gives
 * every sample the same gyro and accelerometer values, so only the time and the axis matrix change
 * what comes back.
 */
package com.melsatra.onecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsatra.algorithm.GyroStabilizer;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneStabilizerTest {

    /**
     * Nanoseconds per millisecond.
     */
    private static final long MS = 1000000L;
    /**
     * A 3x3 matrix, row by row, that swaps the first two axes; a gyro reading of {1, 2, 3} is
     * recorded as {2, 1, 3}.
     */
    private static final float[] SWAP_XY = {0, 1, 0, 1, 0, 0, 0, 0, 1};

    @Test
    public void feedsRecordsAndInterpolatesGyro() {
        OneStabilizer stabilizer = new OneStabilizer(RuntimeEnvironment.getApplication(), SWAP_XY,
                GyroStabilizer.GYRO_TYPE_INS_ONE2);
        stabilizer.calculateMatrix(true, false);
        stabilizer.setMsgFeedGyroData(samples(10, 20));
        // Recording starts at 15 ms, after the 10 ms and 20 ms samples were fed.
        stabilizer.startRecordGyro(15 * MS);
        stabilizer.setMsgFeedGyroData(samples(30, 40));
        OneGyroDataCollection recorded = stabilizer.stopRecordGyro();

        // the sample before the first frame is left out; those fed while recording are kept
        List<OneGyroField> fields = recorded.gyroFields;
        // Three samples remain: 20, 30 and 40 ms; the 20 ms one was fed before startRecordGyro but
        // lies after the 15 ms start.
        assertEquals(3, fields.size());
        assertEquals(20 * MS, fields.get(0).timestampNs);
        assertEquals(40 * MS, fields.get(2).timestampNs);
        assertArrayEquals(new double[]{2, 1, 3}, fields.get(0).gyros, 0);

        // For 25 ms the latest sample at or before it, 20 ms, is returned; for 5 ms, earlier than
        // any sample, the first one at 10 ms comes back.
        assertEquals(20 * MS, stabilizer.getLatestIDRGyro(25 * MS).timestampNs);
        assertEquals(10 * MS, stabilizer.getLatestIDRGyro(5 * MS).timestampNs);

        // between two samples the rotation is interpolated: half way in angle
        double at20 = angle(stabilizer, 20);
        // angle() reads each matrix's rotation angle from the trace of its upper-left 3x3, which
        // equals 1 + 2cos(angle).
        double at25 = angle(stabilizer, 25);
        double at30 = angle(stabilizer, 30);
        assertTrue(at20 > 0 && at30 > at20);
        assertEquals((at20 + at30) / 2, at25, 1e-3);
        float[] matrix = new float[16];
        // 50 ms lies after the last sample at 40 ms; here the call returns false when its last
        // argument is false and true when it is true.
        assertFalse(stabilizer.getStabilizerMatrix(50 * MS, matrix, false));
        assertTrue(stabilizer.getStabilizerMatrix(50 * MS, matrix, true));
        stabilizer.release();
    }

    @Test
    public void dumpsSamplesWhileMatricesAreOff() throws Exception {
        // With a null axis matrix and calculateMatrix never called, the fed samples are still
        // written to the dump.
        OneStabilizer stabilizer = new OneStabilizer(RuntimeEnvironment.getApplication(), null,
                GyroStabilizer.GYRO_TYPE_INS_ONE2);
        File dump = File.createTempFile("gyro", ".txt");
        stabilizer.startDumpData(dump.getPath());
        stabilizer.setMsgFeedGyroData(samples(10, 20));
        stabilizer.updateGyroRebaseMatrix(null);
        stabilizer.stopDumpData();
        stabilizer.release();

        List<String> lines = Files.readAllLines(dump.toPath());
        assertEquals(2, lines.size());
        // One line per sample: the nanosecond timestamp, then the gyro and accelerometer values
        // joined by underscores, not swapped since no axis matrix was given.
        assertEquals(10 * MS + "_1.0_2.0_3.0_4.0_5.0_6.0", lines.get(0));
    }

    private static double angle(OneStabilizer stabilizer, long timeMs) {
        float[] m = new float[16];
        assertTrue(stabilizer.getStabilizerMatrix(timeMs * MS, m, false));
        // acos of (trace − 1) / 2; it first asserts that a matrix was available at that time.
        return Math.acos((m[0] + m[5] + m[10] - 1) / 2.0);
    }

    private static LinkedList<OneGyroField> samples(long... timesMs) {
        LinkedList<OneGyroField> list = new LinkedList<>();
        for (long t : timesMs) {
            OneGyroField field = new OneGyroField();
            field.timestampNs = t * MS;
            field.gyros = new double[]{1, 2, 3};
            field.accels = new double[]{4, 5, 6};
            list.add(field);
        }
        return list;
    }
}
