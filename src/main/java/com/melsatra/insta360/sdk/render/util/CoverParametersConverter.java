package com.melsatra.insta360.sdk.render.util;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * Converts a saved view between the local form (a rotation matrix) and the online form (three
 * Euler angles in degrees, in the order of QuaternionUtils.quaternion2euler). Field of view and
 * camera distance are the same in both forms.
 */
public class CoverParametersConverter {

    public static class LocalParameters {
        public double distance;
        public double fov;
        public Matrix4 matrix;
    }

    public static class OnlineParameters {
        public double distance;
        public double fov;
        public double[] euler;
    }

    /**
     * A null matrix counts as no rotation.
     */
    public static void convertTo(LocalParameters local, OnlineParameters online) {
        online.distance = local.distance;
        online.fov = local.fov;
        Quaternion q = local.matrix == null ? new Quaternion() : new Quaternion().fromMatrix(local.matrix);
        double[] euler = QuaternionUtils.quaternion2euler(q);
        online.euler = new double[]{Math.toDegrees(euler[0]), Math.toDegrees(euler[1]), Math.toDegrees(euler[2])};
    }

    public static void convertFrom(OnlineParameters online, LocalParameters local) {
        local.distance = online.distance;
        local.fov = online.fov;
        double[] e = online.euler;
        local.matrix = QuaternionUtils.angleQuaternion(Math.toRadians(e[2]), Math.toRadians(e[0]), Math.toRadians(e[1])).toRotationMatrix();
    }
}
