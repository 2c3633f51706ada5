/*
 * Turns one gyro sample into an orientation. Three elements are permuted and sign-flipped
 * according to the gyro type to form a direction, and the result is the rotation from that
 * direction to the -Z axis.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.util.Log;

import com.melsatra.extradata.Gyro;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class CImageGyroController extends BaseImageGyroController {
    /*
     * 陀螺仪数据
     */
    private float[] gyroData;
    /*
     * 陀螺仪数据类型
     */
    private Gyro.GyroType gyroType;

    /**
     * 构造函数
     *
     * @param gyroData 陀螺仪数据
     * @param type     陀螺仪数据类型
     */
    public CImageGyroController(float[] gyroData, Gyro.GyroType type) {
        this.gyroData = gyroData;
        this.gyroType = type;
    }

    /**
     * 构造函数
     *
     * @param gyroData 陀螺仪数据
     */
    @Deprecated
    public CImageGyroController(float[] gyroData) {
        // Treats the data as type ONE.
        this(gyroData, Gyro.GyroType.ONE);
    }

    /**
     * 构造函数
     *
     * @param gyro 陀螺仪数据
     */
    public CImageGyroController(Gyro gyro) {
        this(gyro.getGyro(), gyro.getGyroType());
    }

    @Override
    public Quaternion getGyroQuaternion() {
        Vector3 initialVector = new Vector3(0, 0, -1);
        Vector3 gyroVector = null;
        // ONE uses (-g1, -g2, -g0), ONEX uses (-g1, g2, g0), and every other type uses (-g2, g0,
        // -g1).
        switch (gyroType) {
            case ONE:
                gyroVector = new Vector3(-gyroData[1], -gyroData[2], -gyroData[0]);
                break;
            case ONEX:
                gyroVector = new Vector3(-gyroData[1], gyroData[2], gyroData[0]);
                break;
            default:
                gyroVector = new Vector3(-gyroData[2], gyroData[0], -gyroData[1]);
                break;
        }
        gyroVector.normalize();
        // The argument order is the reverse of AImageGyroController: here the rotation goes from
        // the sample direction to -Z.
        Quaternion diffQuaternion = Quaternion.createFromRotationBetween(gyroVector, initialVector);
        // The log reads elements 0 to 5, so the array needs at least six entries or this line
        // throws.
        Log.i("gyro222", gyroData[0] + ";" + gyroData[1] + ";" + gyroData[2] + ";" + gyroData[3] + ";" + gyroData[4] + ";" + gyroData[5]);
        return diffQuaternion;
    }

}
