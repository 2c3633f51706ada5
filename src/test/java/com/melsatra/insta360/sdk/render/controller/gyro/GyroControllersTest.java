/*
 * Checks gyro-driven corrections built from test files whose gyro turns about z at 0.5 rad/s. The
 * rolling-shutter test writes an .insv file with a metadata and gyro trailer and reads per-row
 * matrices for a spherical model and a planar model. The photo test stores AIR-format gyro samples
 * in a JPEG and reads the level quaternion before and after the gyro is parsed. The last test
 * feeds a FIR filter an alternating shake and expects it smoothed away.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melsatra.algorithm.FootageMotionFilterFIR;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.PBGyroDataType;
import com.melsatra.insta360.arutils.WorkFiles;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import okio.ByteString;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Quaternion;
import org.robolectric.RobolectricTestRunner;

/**
 * Gyro corrections from files whose gyro turns about z at 0.5 rad/s.
 */
@RunWith(RobolectricTestRunner.class)
public class GyroControllersTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void rollingShutterMatricesFollowEachVertexRowTime() throws IOException {
        // A 1000-byte zero body, followed by a trailer with 5760 × 2880 metadata and gyro(101,
        // 0.5).
        String video = WorkFiles.trailer(WorkFiles.write(mFolder.newFile("VID_1.insv"), new byte[1000]),
                WorkFiles.metadata(5760, 2880), WorkFiles.gyro(101, 0.5), null).getPath();
        RollingShutterGyroStabilizerDecoder decoder = new RollingShutterGyroStabilizerDecoder(video);
        SphericalStitchModel sphere = new SphericalStitchModel("r", 4, 8);
        sphere.buildModel(null, SourceFactory.create(video));
        decoder.setHolder(sphere);
        float[] matrices = decoder.getRSCMatrices(500000, false);
        // 45 matrices of 16 floats each.
        assertEquals(16 * 45, matrices.length);
        // One2 at 30 fps: rows from 34 ms after the frame, spread over 23.5 ms, turned about the
        // vertical axis
        for (int i = 0; i < 45; i++) {
            // For a rotation about the vertical axis, the acos of the first element is its angle;
            // each row must be within 0.01 of 0.5 × 0.53 = 0.265.
            assertEquals(0.5 * 0.53, Math.acos(matrices[i * 16]), 0.01);
        }
        // Rows 10 and 28 differ by more than 0.003 rad, so the angle changes from row to row.
        assertTrue(Math.abs(Math.acos(matrices[10 * 16]) - Math.acos(matrices[28 * 16])) > 0.003);
        // The spherical model yields no second set of matrices.
        assertNull(decoder.getRSCMatrices2(500000, false));

        // directional: the view follows the camera, only the turn within a frame is left
        decoder = new RollingShutterGyroStabilizerDecoder(video);
        decoder.setDirectionalEnable(true);
        decoder.setHolder(sphere);
        // Directional mode gives the same matrices at two times 600000 apart, so the steady turn
        // is removed.
        assertArrayEquals(decoder.getRSCMatrices(200000, false), decoder.getRSCMatrices(800000, false), 1e-3f);

        PlanarStitchModel plane = new PlanarStitchModel("r");
        plane.buildModel(null, SourceFactory.create(video));
        decoder = new RollingShutterGyroStabilizerDecoder(video);
        decoder.setHolder(plane);
        float[] front = decoder.getRSCMatrices(500000, false);
        // For the planar model, the second set exists and differs from the first.
        assertFalse(Arrays.equals(front, decoder.getRSCMatrices2(500000, false)));
        assertEquals(0.5 * 0.53, Math.acos(plane.getPostMatrix().getDoubleValues()[0]), 0.01);
    }

    @Test
    public void photoLevelFromAirGyroLoadedOrNot() throws IOException {
        File photo = WorkFiles.write(mFolder.newFile("air.jpg"), WorkFiles.picture(64, 32, Color.RED, Bitmap.CompressFormat.JPEG));
        // 101 records of 56 bytes: a long timestamp followed by six doubles.
        ByteBuffer gyro = ByteBuffer.allocate(101 * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 101; i++) {
            // Timestamps run from -500 to 500 in steps of 10; the last double, 0.5, is the turn
            // about z.
            gyro.putLong(-500 + 10 * i).putDouble(0).putDouble(0).putDouble(9.8).putDouble(0).putDouble(0).putDouble(0.5);
        }
        ARObject object = ARObject.create(photo.getPath());
        object.setVersion(ARObject.FORMAT_AIR);
        object.setCameraType("Insta360 Air");
        object.setVideoGyroData(ByteString.of(gyro.array()));
        object.setVideoGyroDataType(PBGyroDataType.PBGyroDataType_air.getValue());
        object.commit();
        ARObject.destroy(object);

        // the shot 0.25 rad into the turn, whose z runs the other way in AIR data, then a half
        // turn about z
        double[] expected = {Math.sin(0.125), 0, 0, Math.cos(0.125)};
        assertArrayEquals(expected, wxyz(new BiImageGyroController(photo.getPath()).getGyroQuaternion()), 1e-6);
        // Parsing the gyro data first must not change the result.
        ARObject.create(photo.getPath()).syncParseVideoGyroData();
        assertArrayEquals(expected, wxyz(new BiImageGyroController(photo.getPath()).getGyroQuaternion()), 1e-6);
    }

    private static double[] wxyz(Quaternion q) {
        return new double[]{q.w, q.x, q.y, q.z};
    }

    @Test
    public void firSmoothsAShakeAway() {
        FootageMotionFilterFIR fir = new FootageMotionFilterFIR();
        for (int i = 0; i < 100; i++) {
            // The shake alternates ±0.1 rad about z, with samples 0.01 apart.
            double angle = i % 2 == 0 ? 0.1 : -0.1;
            // A quaternion in x, y, z, w order: z = sin(angle / 2) and w = cos(angle / 2).
            fir.feed(new double[]{0, 0, Math.sin(angle / 2), Math.cos(angle / 2)}, i * 0.01);
        }
        fir.commit();
        double[] rotation = new double[4];
        fir.getSmoothedRotation(rotation, 0.5);
        // At 0.5 the smoothed rotation is close to identity: z near 0 and w near 1.
        assertEquals(0, rotation[2], 0.01);
        assertEquals(1, rotation[3], 1e-3);
        fir.release();
    }
}
