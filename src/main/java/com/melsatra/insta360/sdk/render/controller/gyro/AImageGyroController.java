/*
 * Derives a single orientation from a stored gyro array. Elements 5, 3 and 4 form a direction,
 * with the middle one negated, and the result is the rotation from the -Z axis to that direction.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.util.Log;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

class AImageGyroController extends BaseImageGyroController {

    private float[] gyroData = null;

    public AImageGyroController(float[] gyroData) {
        this.gyroData = gyroData;
    }

    @Override
    public Quaternion getGyroQuaternion() {
        Vector3 initialVector = new Vector3(0, 0, -1);
        Vector3 gyroVector = new Vector3(gyroData[5], -gyroData[3], gyroData[4]);
        gyroVector.normalize();
        Quaternion diffQuaternion = Quaternion.createFromRotationBetween(initialVector, gyroVector);
        Log.i("gyro222", gyroData[0] + ";" + gyroData[1] + ";" + gyroData[2] + ";" + gyroData[3] + ";" + gyroData[4] + ";" + gyroData[5]);
        return diffQuaternion;
    }

    /**
     * Negates all three components into a new array.
     */
    public static float[] convertNanoGyro(float eleX, float eleY, float eleZ) {
        return new float[]{-eleX, -eleY, -eleZ};

    }

}
