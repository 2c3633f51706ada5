/*
 * Java front end for a second native filter object that takes timestamped rotation arrays through
 * feed and is asked for a rotation at a timestamp through getSmoothedRotation, after setup by
 * setMinTimeStep and setFootageType. Every public method forwards its arguments unchanged. Release
 * and finalize call nativeDestroy, with mReleased stopping finalize from repeating it.
 */
package com.melsatra.algorithm;

public class FootageMotionFilterFIR {
	private static final String TAG = "FootageMotionFilterFIR";

    public static final int INS_STAB_STILL = 0;
    public static final int INS_STAB_Z_DIRECTIONAL = 1;
    public static final int INS_STAB_FULL_DIRECTIONAL = 2;
    public static final int INS_STAB_FREE_FULL_DIRECTIONAL = 3;
    public static final int INS_STAB_BULLETTIME  = 4;

	private long mNativeInstance;
	private boolean mReleased;

	static {
		GyroStabilizer.NativeLibsLoader.load();
	}

	public FootageMotionFilterFIR() {
		nativeCreate();
	}

    public void setMinTimeStep(double minTimeStep)
    {
        nativeSetMinTimeStep( minTimeStep);

    }

    public void setFootageType(int footageType)
    {
        nativeSetFootageType( footageType);
    }

    public void feed(double[] rotation, double timestamp)
    {
        nativeFeed( rotation, timestamp );
    }

    public void commit()
    {
        nativeCommit();
    }

    /**
     * The method returns nothing, so the native side can deliver its result only by writing into
     * the rotation array the caller supplies; that array must be sized for what the native code
     * writes.
     */
    public void  getSmoothedRotation(double[] rotation, double timestamp)
    {
        nativeGetSmoothedRotation(rotation, timestamp);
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

    private native void nativeSetMinTimeStep( double minTimeStep);

    private native void nativeSetFootageType(int footageType);

    private native void nativeFeed(double[] rotation, double timestamp);

    private native void nativeCommit();

    private native void nativeGetSmoothedRotation(double[] rotation, double timestamp);

}
