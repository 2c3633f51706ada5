/*
 * Java front end for a native filter. The constructor calls nativeCreate, and filter and the two
 * getFootageMotion methods pass an array and a deviceType straight through and return the native
 * result. The two setters forward configuration unchanged, and release or finalize calls
 * nativeDestroy. The only Java-side state is mReleased, which keeps finalize from destroying again
 * after an explicit release.
 */
package com.melsatra.algorithm;

public class FootageMotionFilter {
	private static final String TAG = "FootageMotionFilterFIR";

    public static final int INS_STAB_STILL = 0;
    public static final int INS_STAB_Z_DIRECTIONAL = 1;
    public static final int INS_STAB_FULL_DIRECTIONAL = 2;
    public static final int INS_STAB_FREE_FULL_DIRECTIONAL = 3;
    public static final int INS_STAB_BULLETTIME = 4;
    public static final int INS_STAB_BULLETTIME_OFFLINE  = 5;


	private long mNativeInstance;
	private boolean mReleased;

	static {
		// Loading goes through the shared GyroStabilizer loader, so the libraries load at most
		// once even when several of these classes initialize, and it runs before any native method
		// here is first called.
		GyroStabilizer.NativeLibsLoader.load();
	}

	public FootageMotionFilter() {
		nativeCreate();
	}

    public double[] filter(double[] matrix, int deviceType)
    {
        return nativeFilter(matrix, deviceType);
    }

    public double[] getFootageMotionQuatation(double[] quatation, int deviceType) {
        return nativeGetFootageMotionQuatation(quatation, deviceType);
    }


    public double[] getFootageMotionMatrix(double[] quatation, int deviceType) {
        return nativeGetFootageMotionMatrix(quatation, deviceType);
    }

    public void setCentrVec(float[] centrVec)
    {
        nativeSetCentrVec(centrVec);
    }

    public void setSmoothFactor(float smoothFactorlowcut, float smoothFactors  )
    {
        nativeSetSmoothFactor(smoothFactorlowcut, smoothFactors);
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

	private native void nativeCreate();

	private native void nativeDestroy();

    private native double[] nativeFilter(double[] matrix, int deviceType);

    private native double[] nativeGetFootageMotionQuatation(double[] quatation, int deviceType);

    private native double[] nativeGetFootageMotionMatrix(double[] quatation, int deviceType);

    private native void nativeSetCentrVec(float[] centrVec);

    private native void nativeSetSmoothFactor(float smoothFactorlowcut, float smoothFactors);
}
