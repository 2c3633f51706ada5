/*
 * Wraps a native estimator chosen by a gyro type and a filter type at construction. Samples enter
 * one at a time (float or double, forward or backward), as blocks followed by endGyroDataBlock, or
 * as a GyroData array. Results are read back as a predicted matrix, smoothed matrix or smoothed
 * quaternion. Every int-returning wrapper logs a nonzero native status and still returns it,
 * leaving the reaction to the caller; NativeLibsLoader is the single loading point, also used by
 * both FootageMotionFilter classes.
 */
package com.melsatra.algorithm;

import android.util.Log;

public class GyroStabilizer {

	private static final String TAG = "GyroStabilizer";

    /**
     * These codes are not contiguous: they jump from 3 to 14, so they form a set of discrete
     * values rather than a range.
     */
    public static final int GYRO_TYPE_INS_NANO2_GYRO = 0;
    public static final int GYRO_TYPE_INS_NANO1_IPHONE = 1;
    public static final int GYRO_TYPE_INS_AIR_GYRO = 2;
    public static final int GYRO_TYPE_INS_PRO_GYRO = 3;
    public static final int GYRO_TYPE_INS_NANO2_TEST = 14;
    public static final int GYRO_TYPE_INS_NANO1_TEST = 15;
    public static final int GYRO_TYPE_INS_ONE2 = 16;


    public static final int INS_ONE2_TEST = 17;
    public static final int INS_ONE2_TEST0 = 19;
    public static final int INS_ONE2_TEST1 = 20;


    public static final int FILTER_TYPE_INS_MAHONY_FILTER = 0;
	public static final int FILTER_TYPE_INS_COMPLEMENT_FILTER = 1;
	public static final int FILTER_TYPE_INS_MADGWICK_FILTER = 2;
	public static final int FILTER_TYPE_INS_KALMAN_FILTER = 3;
	public static final int FILTER_TYPE_INS_CARDBOARD_EKF = 4;
	public static final int FILTER_TYPE_INS_MIXED_FILTER = 5;
	public static final int FILTER_TYPE_INS_AKF_FILTER = 6;
    public static final int FILTER_TYPE_INS_UKF_FILTER = 7;
    public static final int FILTER_TYPE_INS_BATCH_OPTIMIZE = 8;

	private long mNativeInstance;
	private boolean mReleased;

	static {
		NativeLibsLoader.load();
	}

	/**
	 * Both codes go straight to nativeCreate with no Java-side validation, so a value outside the
	 * listed constants is handled, if at all, natively.
	 */
	public GyroStabilizer(int gyroType,
						  int filterType) {
		nativeCreate(gyroType, filterType);
	}

	public void release() {
		nativeDestroy();
		mReleased = true;
	}

	@Override
	protected void finalize() throws Throwable {
		if (!mReleased) {
			release();
		}
		super.finalize();
	}

	/**
	 * A nonzero status is logged under TAG with its code and returned unchanged, while zero is
	 * returned silently.
	 */
	public int inputGyroData(float[] accelerometer, float[] gyro, double timestampNanos) {
		int retv = nativeInputGyroData(accelerometer, gyro, timestampNanos);
		if (retv != 0) {
			Log.e(TAG, "failed input gyro data: " + retv);
		}
		return retv;
	}

    public int inputGyroData(double[] accelerometer, double[] gyro, double timestampNanos) {
        int retv = nativeInputGyroDataDouble(accelerometer, gyro, timestampNanos);
        if (retv != 0) {
            Log.e(TAG, "failed input gyro data: " + retv);
        }
        return retv;
    }

    public int inputGyroDataBlock(double[] accelerometer, double[] gyro, double timestampNanos, boolean bRoughPatition) {
        int retv = nativeInputGyroDataDoubleBlock(accelerometer, gyro, timestampNanos, bRoughPatition);
        if (retv != 0) {
            Log.e(TAG, "failed input gyro data block: " + retv);
        }
        return retv;
    }


	public int endGyroDataBlock() {
		int retv = nativeEndGyroDataBlock();
		if (retv != 0) {
			Log.e(TAG, "failed input gyro data block: " + retv);
		}
		return retv;
	}

    /**
     * Plain holder for one sample passed to inputGyroDataBatch; the setters store the caller's
     * array references rather than copies, so changing an array after setting it changes what the
     * batch carries.
     */
    public static  class  GyroData{
        private double[] accel;
        private double[] gyro;
        private double timestamp;

        public double[] getAccel() {
            return accel;
        }

        public void setAccel(double[] accel) {
            this.accel = accel;
        }

        public double[] getGyro() {
            return gyro;
        }

        public void setGyro(double[] gyro) {
            this.gyro = gyro;
        }

        public double getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(double timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * The whole array and the bidirectinput flag go to native code in one call; the Java layer
     * does no null or length checks on gyroDatas or its elements.
     */
    public int  inputGyroDataBatch(GyroData[] gyroDatas, boolean bidirectinput) {
        int retv = nativeInputGyroDataBatch(gyroDatas, bidirectinput);
        if (retv != 0) {
            Log.e(TAG, "failed inputGyroDataBatch "+ retv);
        }
        return retv;
    }

    public int inputGyroDataBackward(double[] accelerometer, double[] gyro, double timestampNanos) {
        int retv = nativeInputGyroDataBackwardDouble(accelerometer, gyro, timestampNanos);
        if (retv != 0) {
            Log.e(TAG, "failed input gyro data backward: " + retv);
        }
        return retv;
    }

    public void resetPreVisitIndex()
	{
		nativeResetPreVisitIndex();
	}

    public void setCacheSize(int cachesize)
    {
        nativeSetCacheSize(cachesize);
    }

	/**
	 * The wrapper returns only a status, so the native result can reach the caller only through
	 * the matrix array it passes in; the same holds for getSmoothedMatrix and
	 * getSmoothedQuaternion.
	 */
	public int getPredictedMatrix(double[] matrix, double secondsToPredictForward) {
		int retv = nativeGetPredictedMatrix(matrix, secondsToPredictForward);
		if (retv != 0) {
			Log.e(TAG, "failed get predicted matrix: " + retv);
		}
		return retv;
	}

    public int getSmoothedMatrix(double[] matrix, double timestamp) {
        int retv = nativeGetSmoothedMatrix(matrix, timestamp);
        if (retv != 0) {
            Log.e(TAG, "failed get smoothed matrix: " + retv);
        }
        return retv;
    }

    public int getSmoothedQuaternion(double[] quaternion, double timestamp)
    {
        int retv = nativeGetSmoothedQuaternion(quaternion, timestamp);
        if (retv != 0) {
            Log.e(TAG, "failed get smoothed quaternion: " + retv);
        }
        return retv;
    }

	private native void nativeCreate(int gyroType, int filterType);

	private native void nativeDestroy();

    private native int nativeInputGyroDataDoubleBlock(double[] accelerometer, double[] gyro, double timestampNanos,boolean bRoughPatition);

    private native int nativeEndGyroDataBlock();

    private native int nativeInputGyroData(float[] accelerometer, float[] gyro, double timestampNanos);

	private native int nativeInputGyroDataDouble(double[] accelerometer, double[] gyro, double timestampNanos);

    private native int nativeInputGyroDataBatch(GyroData[] gyroDatas, boolean bidirectinput);

    private native int nativeInputGyroDataBackwardDouble(double[] accelerometer, double[] gyro, double timestampNanos);

	private native int nativeGetPredictedMatrix(double[] matrix, double secondsToPredictForward);

    private native int nativeGetSmoothedMatrix(double[] matrix, double timestamp);

    private native int nativeGetSmoothedQuaternion(double[] quaternion, double timestamp);

    private native void nativeResetPreVisitIndex();
    private native void nativeSetCacheSize(int Size);

	/**
	 * Process-wide load guard. The check of mLoaded and both loads happen under one lock, so
	 * concurrent first callers load the libraries once. Because mLoaded is set only after both
	 * loads succeed, a failed load leaves it false and the next call tries again.
	 */
	public static class NativeLibsLoader {

		private static final Object mSyncObject = new Object();
		private static boolean mLoaded;

		public static void load() {
			synchronized (mSyncObject) {
				if (mLoaded) {
					return;
				}
				Log.i(TAG, "load gyro native libs");
				// The shared C++ runtime is loaded before gyrostabilizer so it is already present
				// when the second library is linked.
				System.loadLibrary("c++_shared");
				System.loadLibrary("gyrostabilizer");
				mLoaded = true;
			}
		}
	}
}
