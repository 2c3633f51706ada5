/*
 * Round-trip tests for two converters. QuaternionUtils converts between quaternions and Euler
 * angles, and CoverParametersConverter between local and online view parameters, each expected to
 * come back within 1e-9.
 */
package com.melsatra.insta360.sdk.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melsatra.insta360.sdk.render.util.CoverParametersConverter;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.junit.Test;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * QuaternionUtils and CoverParametersConverter turn views back and forth without loss.
 */
public class ConvertersTest {

    @Test
    public void quaternionEulerRoundTrip() {
        Quaternion q = new Quaternion().fromEuler(40, -25, 10);
        double[] e = QuaternionUtils.quaternion2euler(q);
        // angleQuaternion takes the Euler slots in the order (2, 0, 1). The absolute dot product
        // is compared with 1 because q and -q are the same rotation.
        Quaternion back = QuaternionUtils.angleQuaternion(e[2], e[0], e[1]);
        assertEquals(1, Math.abs(q.dot(back)), 1e-9);
        // heading is the turn about Y: a pure yaw comes out in slot 0 alone
        double[] yaw = QuaternionUtils.quaternion2euler(new Quaternion().fromAngleAxis(Vector3.Y, 30));
        // The 30 degrees given in are expected back in radians, with the other two slots zero.
        assertArrayEquals(new double[]{Math.toRadians(30), 0, 0}, yaw, 1e-9);
    }

    @Test
    public void coverParametersRoundTrip() {
        CoverParametersConverter.LocalParameters local = new CoverParametersConverter.LocalParameters();
        local.fov = 95;
        local.distance = 300;
        // Nonzero angles on all three axes, so no axis is left out of the round trip.
        local.matrix = new Quaternion().fromEuler(-70, 35, 5).toRotationMatrix();
        CoverParametersConverter.OnlineParameters online = new CoverParametersConverter.OnlineParameters();
        CoverParametersConverter.convertTo(local, online);
        CoverParametersConverter.LocalParameters back = new CoverParametersConverter.LocalParameters();
        CoverParametersConverter.convertFrom(online, back);
        assertEquals(95, back.fov, 0);
        assertEquals(300, back.distance, 0);
        // Rotation matrices are compared element by element.
        assertArrayEquals(local.matrix.getDoubleValues(), back.matrix.getDoubleValues(), 1e-9);
    }
}
