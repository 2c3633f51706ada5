package com.melsatra.insta360.arutils.utils;

import com.melsatra.algorithm.GyroStabilizer;

/**
 * A decoder for 120 fps and bullet-time videos: the whole gyro track goes to the stabilizer in
 * one batch, both ways, for its batch optimising filter.
 */
public class FulldataGyroStabilizerDecoder extends GyroStabilizerDecoder {

    public FulldataGyroStabilizerDecoder(String path) {
        super(path);
    }

    @Override
    protected int getFilterType() {
        return GyroStabilizer.FILTER_TYPE_INS_BATCH_OPTIMIZE;
    }

    @Override
    protected void input(double[][] accels, double[][] gyros, double[] times) {
        GyroStabilizer.GyroData[] batch = new GyroStabilizer.GyroData[times.length];
        for (int i = 0; i < times.length; i++) {
            batch[i] = new GyroStabilizer.GyroData();
            batch[i].setAccel(accels[i]);
            batch[i].setGyro(gyros[i]);
            batch[i].setTimestamp(times[i]);
        }
        mStabilizer.inputGyroDataBatch(batch, true);
    }
}
