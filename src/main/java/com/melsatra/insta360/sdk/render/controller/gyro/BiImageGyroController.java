/*
 * Computes one smoothed orientation for a file from its recorded gyro samples and returns it as a
 * fixed quaternion. Samples come either from protobuf bytes passed in or, in the path-only
 * constructor, from an ARObject parsed from the file. calculateGyroData chooses a GyroStabilizer
 * type from the file and data type, then feeds every sample forward and then backward, with times
 * relative to the first frame. It reads the smoothed quaternion at time zero. Without samples,
 * gyroQuaternion stays the identity.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.os.Looper;
import android.util.Log;

import com.melsatra.algorithm.GyroStabilizer;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.GyroInfo;
import com.melsatra.extradata.protobuf.PBGyroDataType;
import com.melsatra.extradata.protobuf.PBUtils;
import com.melsatra.insta360.arutils.utils.MetaUtil;

import java.util.List;

import okio.ByteString;

import org.rajawali3d.math.Quaternion;

public class BiImageGyroController extends BaseImageGyroController {
    /**
     * Created in calculateGyroData; stays null when no samples were found.
     */
    private GyroStabilizer stabilizer;

    private Quaternion gyroQuaternion = new Quaternion();
    /**
     * Subtracted from every sample timestamp before the division by 1000.0 in calculateGyroData.
     */
    private double firstFrameTimestamp;

    public BiImageGyroController(String filePath, ByteString protoBufBytes, double firstFrameTimestamp, int gyroDataType) {
        // Null bytes or an empty list leave the identity quaternion and skip the stabilizer.
        if (protoBufBytes == null) return;
        List<GyroInfo> gyroInfos = PBUtils.toGyroInfoList(protoBufBytes);
        if (gyroInfos == null || gyroInfos.isEmpty()) {
            Log.i("BiImageGyroController", "gyro infos empty");
            return;
        }
        this.firstFrameTimestamp = firstFrameTimestamp;
        calculateGyroData(gyroInfos, filePath, gyroDataType);
    }

    public BiImageGyroController(String filePath) {
        boolean needRelease = false;
        int gyroDataType = 0;
        ARObject object = ARObject.create(filePath);
        if (object != null) {
            ByteString videoGyroData = object.getVideoGyroData();
            if (videoGyroData == null) {
                // Gyro data is parsed synchronously only for local files or off the main thread;
                // otherwise it is not parsed here.
                if (object.isLocalFile() || !isOnMainThread()) {
                    object.getVideoGyroDataType();
                    object.syncParseVideoGyroData();
                    gyroDataType = object.getVideoGyroDataType();
                    // This constructor triggered the parse, so it must release the gyro and
                    // exposure data before returning.
                    needRelease = true;
                }
            }
        }
        if (object != null && object.hasVideoGyroData()) {
            gyroDataType = object.getVideoGyroDataType();
            firstFrameTimestamp = object.getFirstFrameTimestamp();
            List<GyroInfo> gyroInfos = PBUtils.toGyroInfoList(object.getVideoGyroData());
            // The early return still releases parsed data, matching the release at the end of the
            // constructor.
            if (gyroInfos.isEmpty()) {
                Log.i("BiImageGyroController", "gyro infos empty");
                if (needRelease) {
                    object.releaseVideoGyroData();
                    object.releaseExposureData();
                }
                return;
            }
            long startGyroTime = System.nanoTime();
            calculateGyroData(gyroInfos, filePath, gyroDataType);
            // Elapsed nanoseconds divided by 1,000,000 give milliseconds for the log.
            double gyroConversionCost = (System.nanoTime() - startGyroTime) / 1000000.0;
            Log.i("BiImageGyroController", "calculate all gyro data, item count: " + gyroInfos.size() + " complete, cost " + gyroConversionCost + " ms");
        } else {
            Log.i("BiImageGyroController", "no gyro data");
        }
        if (needRelease) {
            object.releaseVideoGyroData();
            object.releaseExposureData();
        }
    }

    @Override
    public Quaternion getGyroQuaternion() {
        return gyroQuaternion;
    }

    private void calculateGyroData(List<GyroInfo> gyroInfos, String filePath, int gyroDataType) {
        int GET_GYRO_TYPE_EXTERNAL = 2;
        int GET_GYRO_TYPE_DEFAULT = 1;
        int GET_GYRO_TYPE_A5VG = 16;

        int gyroType = GET_GYRO_TYPE_DEFAULT;
        // File checks come first: isVideoOfOne selects type 0 and isWorkOfOne2 selects
        // GET_GYRO_TYPE_A5VG, whatever gyroDataType is. For other files, air data maps to the
        // external type, and every other value, nano included, uses the default.
        if (MetaUtil.isVideoOfOne(filePath)) {
            gyroType = 0;
        } else if (MetaUtil.isWorkOfOne2(filePath)) {
            gyroType = GET_GYRO_TYPE_A5VG;
        } else {
            if (gyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                gyroType = GET_GYRO_TYPE_EXTERNAL;
            } else if (gyroDataType == PBGyroDataType.PBGyroDataType_nano.getValue()) {
                gyroType = GET_GYRO_TYPE_DEFAULT;
            } else {
                gyroType = GET_GYRO_TYPE_DEFAULT;
            }
        }

        Log.i("BiImageGyroController", "gyro data type: " + gyroType);
        stabilizer = new GyroStabilizer(gyroType, 6);

        double[][] gravityDataArray = new double[gyroInfos.size()][3];
        double[][] gyroDataArray = new double[gyroInfos.size()][3];
        double[] timeArray = new double[gyroInfos.size()];
        // Cache sized to hold every sample.
        stabilizer.setCacheSize(gyroInfos.size());

        for (int i = 0; i < gyroInfos.size(); ++i) {
            GyroInfo gyroInfo = gyroInfos.get(i);
            gravityDataArray[i][0] = gyroInfo.getGravity_x();
            gravityDataArray[i][1] = gyroInfo.getGravity_y();
            gravityDataArray[i][2] = gyroInfo.getGravity_z();
            gyroDataArray[i][0] = gyroInfo.getRotation_x();
            gyroDataArray[i][1] = gyroInfo.getRotation_y();
            gyroDataArray[i][2] = gyroInfo.getRotation_z();

            // For air data, the X and Z components of both gravity and rotation are negated; Y is
            // kept.
            if (gyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                gravityDataArray[i][0] = -gravityDataArray[i][0];
                gravityDataArray[i][2] = -gravityDataArray[i][2];

                gyroDataArray[i][0] = -gyroDataArray[i][0];
                gyroDataArray[i][2] = -gyroDataArray[i][2];
            }

            // Example: timestamp 1500 with firstFrameTimestamp 500 gives 1.0.
            timeArray[i] = (gyroInfo.getTimestamp() - firstFrameTimestamp) / 1000.0;

            stabilizer.inputGyroData(
                    gravityDataArray[i],
                    gyroDataArray[i],
                    timeArray[i]);
        }
        // Second pass in reverse order over the same arrays, so the stabilizer has seen the
        // samples in both directions before smoothing.
        for (int i = gyroInfos.size() - 1; i >= 0; i--) {
            stabilizer.inputGyroDataBackward(
                    gravityDataArray[i],
                    gyroDataArray[i],
                    timeArray[i]);
        }
        double[] matrotions = new double[4];
        // Smoothed quaternion at time 0.0. The array holds x, y, z then w, and is reordered for
        // Rajawali's (w, x, y, z) constructor.
        stabilizer.getSmoothedQuaternion(matrotions, 0.0);
        gyroQuaternion = new Quaternion(matrotions[3], matrotions[0], matrotions[1], matrotions[2]);
        // Right-multiplies by (0,0,0,1), which in (w,x,y,z) order is a 180-degree rotation about
        // Z.
        gyroQuaternion.multiply(new Quaternion(0, 0, 0, 1));
    }

    /**
     * True when called on the Android main thread's looper.
     */
    private boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
