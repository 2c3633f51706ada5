package com.melsatra.insta360.arutils.utils;

import android.os.Looper;

import com.melsatra.algorithm.GyroStabilizer;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.GyroInfo;
import com.melsatra.extradata.protobuf.PBGyroDataType;
import com.melsatra.extradata.protobuf.PBUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stabilising rotations from the gyro block of a video's extra data: the samples, timed from the
 * first frame, are fed once to a {@link GyroStabilizer} that then gives the smoothed rotation at
 * each frame's time.
 */
public class GyroStabilizerDecoder implements IGyroStabilizerDecoder {
    private static final String TAG = "GyroStabilizerDecoder";

    protected GyroStabilizer mStabilizer;
    protected List<GyroInfo> mGyroInfos = new ArrayList<>();
    protected long mTimeOffsetMs;
    private boolean mVideoGyroApply;
    private boolean mForceApply;

    public GyroStabilizerDecoder(String path) {
        ARObject object = path == null ? null : ARObject.create(path);
        if (object == null || !object.hasVideoGyroData()) {
            Insta360Log.i(TAG, "no gyro data in " + path);
            return;
        }
        boolean release = false;
        // A remote file is not read on the main thread.
        if (object.getVideoGyroData() == null && (object.isLocalFile() || Looper.myLooper() != Looper.getMainLooper())) {
            object.syncParseVideoGyroData();
            release = true;
        }
        mGyroInfos = PBUtils.toGyroInfoList(object.getVideoGyroData());
        mTimeOffsetMs = object.getVideoGyroTimeOffset();
        mVideoGyroApply = object.isVideoGyroApply();
        boolean air = object.getVideoGyroDataType() == PBGyroDataType.PBGyroDataType_air.getValue();
        if (release) {
            object.releaseVideoGyroData();
        }
        if (mGyroInfos.isEmpty()) {
            return;
        }
        // the gyro types that BiImageGyroController picks
        int gyroType = MetaUtil.isVideoOfOne(path) ? GyroStabilizer.GYRO_TYPE_INS_NANO2_GYRO
                : MetaUtil.isWorkOfOne2(path) ? GyroStabilizer.GYRO_TYPE_INS_ONE2
                : air ? GyroStabilizer.GYRO_TYPE_INS_AIR_GYRO : GyroStabilizer.GYRO_TYPE_INS_NANO1_IPHONE;
        mStabilizer = new GyroStabilizer(gyroType, getFilterType());
        mStabilizer.setCacheSize(mGyroInfos.size());

        int count = mGyroInfos.size();
        double[][] accels = new double[count][];
        double[][] gyros = new double[count][];
        double[] times = new double[count];
        for (int i = 0; i < count; i++) {
            GyroInfo info = mGyroInfos.get(i);
            // air data has its x and z axes the other way round
            double sign = air ? -1 : 1;
            accels[i] = new double[]{sign * info.getGravity_x(), info.getGravity_y(), sign * info.getGravity_z()};
            gyros[i] = new double[]{sign * info.getRotation_x(), info.getRotation_y(), sign * info.getRotation_z()};
            times[i] = (info.getTimestamp() - mTimeOffsetMs) / 1000.0;
        }
        input(accels, gyros, times);
        Insta360Log.i(TAG, count + " gyro samples of " + path + " fed, gyro type " + gyroType);
    }

    protected int getFilterType() {
        return GyroStabilizer.FILTER_TYPE_INS_AKF_FILTER;
    }

    /**
     * Feeds the samples in time order; times in seconds from the first frame.
     */
    protected void input(double[][] accels, double[][] gyros, double[] times) {
        for (int i = 0; i < times.length; i++) {
            mStabilizer.inputGyroData(accels[i], gyros[i], times[i]);
        }
    }

    /**
     * The gyro time of a frame, in seconds from the first frame.
     */
    protected double toGyroSeconds(long ptsUs) {
        return ptsUs / 1000000.0;
    }

    @Override
    public float[] getMatrix(long ptsUs, boolean b) {
        if (mStabilizer == null) {
            return null;
        }
        double[] matrix = new double[16];
        if (mStabilizer.getSmoothedMatrix(matrix, toGyroSeconds(ptsUs)) != 0) {
            return null;
        }
        float[] result = new float[16];
        for (int i = 0; i < 16; i++) {
            result[i] = (float) matrix[i];
        }
        return result;
    }

    @Override
    public boolean isDefaultApplyed() {
        return mStabilizer != null && (mForceApply || mVideoGyroApply);
    }

    @Override
    public void forceApply(boolean force) {
        mForceApply = force;
    }
}
