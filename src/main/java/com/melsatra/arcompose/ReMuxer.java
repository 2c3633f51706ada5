/*
 * Drives a native remuxing job. The setters pass the input path, output path, output format,
 * stereo type and spherical projection to the native side. remux runs the job and returns its int
 * result; remuxAsync starts it instead, and the caller tracks it with progress, await or the state
 * callback and may cancel it. State changes reach Java through onState, which calls the
 * StateCallback directly or through a Handler. release frees the native side once, and finalize
 * calls it if the caller never did.
 */
package com.melsatra.arcompose;

import android.os.Handler;

public class ReMuxer {
    static {
        NativeLibsLoader.load();
    }

    /**
     * No Java code in this class assigns it; only the native methods work with it.
     */
    private long mNativeInstance;


    /**
     * String values for setOutputSphericalProjection and setOutputStereoType.
     */
    public static final String SPHERICAL_PROJECTION_TYPE_MONO = "mono";
    public static final String SPHERICAL_PROJECTION_TYPE_TOP_BOTTOM = "top-bottom";
    public static final String SPHERICAL_PROJECTION_TYPE_LEFT_RIGHT = "left-right";
    public static final String STEREO_TYPE_EQUIRECTANGULAR = "equirectangular";

    /**
     * Integer state codes, each distinct, from 0 to 4.
     */
    public static int StateEos = 0;
    public static int StateError = 1;
    public static int StateCanceled = 2;
    public static final int StateWorking = 3;
    public static final int StateIdle = 4;

    public interface StateCallback {
        void onState(int state, int errorCode, int param);
    }

    /**
     * Non-static inner class, so each instance is tied to a ReMuxer; await creates a fresh one per
     * call for nativeWait to fill.
     */
    public class WaitResult {
        public int state;
        public int errorCode;
    }


    /**
     * The native instance is created here, so the library loaded by the static block must be
     * available before any ReMuxer is built.
     */
    public ReMuxer() {
        nativeCreate();
    }

    public void setInputFile(String inputFile) {
        nativeSetInputFile(inputFile);
    }

    public void setOutputFile(String outputFile) {
        nativeSetOutputFile(outputFile);
    }

    public void setOutputFormat(String format) {
        nativeSetOutputFormat(format);
    }

    public void setOutputStereoType(String stereoType) {
        nativeSetOutputStereoType(stereoType);
    }

    public void setOutputSphericalProjection(String sphericalType) {
        nativeSetOutputSphericalProjection(sphericalType);
    }


    public void setStateCallback(StateCallback stateCallback) {
        mStateCallback = stateCallback;
    }

    public void setStateCallbackHandler(Handler handler) {
        mStateCallbackHandler = handler;
    }

    public int remuxAsync() {
        return nativeRemuxAsync();
    }

    public int remux() {
        return nativeRemux();
    }

    /**
     * Hands timeoutMs and a new WaitResult to nativeWait, then returns that object with whatever
     * state and errorCode the native side wrote into it.
     */
    public WaitResult await(int timeoutMs) {
        WaitResult waitResult = new WaitResult();
        nativeWait(timeoutMs, waitResult);
        return waitResult;
    }

    public double progress() {
        return nativeProgress();
    }

    public void cancel() {
        nativeCancel();
    }

    /**
     * mReleased makes repeat calls no-ops, so an explicit release followed by finalize frees the
     * native side only once.
     */
    public void release() {
        if (mReleased) {
            return;
        }
        nativeRelease();
        mReleased = true;
    }

    private StateCallback mStateCallback;
    private Handler mStateCallbackHandler;
    private boolean mReleased;

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            release();//maybe not called in the life of this instance
        }
        super.finalize();
    }

    /**
     * With no callback set, nothing happens. With no handler, the callback runs on whichever
     * thread called onState. With a handler, the call is posted and mStateCallback is read again
     * when the Runnable runs, so a callback cleared or replaced in the meantime is honored.
     */
    private void onState(final int state, final int errorCode, final int param) {
        if (mStateCallback == null) {
            return;
        }
        if (mStateCallbackHandler == null) {
            mStateCallback.onState(state, errorCode, param);
        } else {
            mStateCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    StateCallback callback = mStateCallback;
                    if (callback != null) {
                        callback.onState(state, errorCode, param);
                    }
                }
            });
        }
    }

    private native void nativeCreate();

    private native void nativeSetInputFile(String inputFile);

    private native void nativeSetOutputFile(String outputFile);

    private native void nativeSetOutputFormat(String format);

    private native void nativeSetOutputStereoType(String stereoType);

    private native void nativeSetOutputSphericalProjection(String sphericalType);

    private native int nativeRemuxAsync();

    private native int nativeRemux();

    private native void nativeWait(int timeoutMs, WaitResult waitResult);

    private native double nativeProgress();

    private native void nativeCancel();

    private native void nativeRelease();

}
