// Stand-in for the native FIR smoother behind com.melsatra.algorithm.FootageMotionFilterFIR (a
// Robolectric shadow). The smoothed rotation at a time is the plain moving average of the
// rotations fed in a window of samples around that time. The footage type and the minimum time
// step are not used, and commit has nothing left to do.
package com.melsatra.algorithm.shadows;

import com.melsatra.algorithm.FootageMotionFilterFIR;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The window holds the sample nearest the asked time and up to HALF_WINDOW samples either side
 * of it. Quaternions {x, y, z, w} are turned to the same hemisphere as that sample's before they
 * are averaged, and the mean is normalised; other rotations are averaged element by element.
 * Without any sample the caller's array is left as it is.
 */
@Implements(FootageMotionFilterFIR.class)
public class ShadowFootageMotionFilterFIR {

    private static final int HALF_WINDOW = 15;

    private final List<Double> mTimes = new ArrayList<>();
    private final List<double[]> mRotations = new ArrayList<>();

    @Implementation
    protected void nativeFeed(double[] rotation, double timestamp) {
        int index = mTimes.size();
        while (index > 0 && mTimes.get(index - 1) > timestamp) {
            index--;
        }
        mTimes.add(index, timestamp);
        mRotations.add(index, rotation.clone());
    }

    @Implementation
    protected void nativeGetSmoothedRotation(double[] rotation, double timestamp) {
        if (mTimes.isEmpty()) {
            return;
        }
        int nearest = 0;
        for (int i = 1; i < mTimes.size(); i++) {
            if (Math.abs(mTimes.get(i) - timestamp) < Math.abs(mTimes.get(nearest) - timestamp)) {
                nearest = i;
            }
        }
        double[] reference = mRotations.get(nearest);
        double[] sum = new double[rotation.length];
        int from = Math.max(0, nearest - HALF_WINDOW);
        int to = Math.min(mTimes.size() - 1, nearest + HALF_WINDOW);
        for (int i = from; i <= to; i++) {
            double[] r = mRotations.get(i);
            double sign = rotation.length == 4 && dot(r, reference) < 0 ? -1 : 1;
            for (int k = 0; k < sum.length; k++) {
                sum[k] += sign * r[k];
            }
        }
        double norm = rotation.length == 4 ? Math.sqrt(dot(sum, sum)) : to - from + 1;
        for (int k = 0; k < sum.length; k++) {
            rotation[k] = sum[k] / norm;
        }
    }

    private static double dot(double[] a, double[] b) {
        double d = 0;
        for (int k = 0; k < 4; k++) {
            d += a[k] * b[k];
        }
        return d;
    }
}
