/*
 * Trims inputs between startTime and endTime into the given outputs using a native job created in
 * the constructor. start, cancel, progress, size estimate and the first-timestamps query all
 * forward to that job. release frees it once, guarded by mReleased, and finalize releases it if
 * that has not happened.
 */
package com.melsatra.arvmedia.exporter;

import android.util.Log;

public class OneTrimExport extends OneExport {

    private static final String TAG = "OneTrimExport";

    static {
        NativeLibsLoader.load();
    }

    public OneTrimExport(String[] inputUrl, String[] outputUrl, long startTime, long endTime) {

        nativeCreate(inputUrl, outputUrl, startTime, endTime);
    }

    @Override
    public void start() {

        nativeStart();
    }

    @Override
    public void cancel() {

        nativeCancel();
    }

    @Override
    public double getProgress() {

        return nativeGetProgress();
    }

    @Override
    public long getEstimateSize() {

        return nativeGetEstimateSize();
    }

    public long[] getFirstTimestampsMs() {

        // Returns the array produced by the native side as-is. The Ms suffix suggests its values
        // are in milliseconds.
        return nativeGetFirstTimestampsMs();
    }

    @Override
    public void release() {

        Log.i(TAG, "release");

        // Guards against freeing the native job twice, for example when finalize runs after an
        // explicit release.
        if (mReleased) {

            return;
        } else {

            nativeRelease();

            mReleased = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {

        if (!mReleased) {

            this.release();
        }

        super.finalize();
    }

    private native void nativeCreate(String[] inputUrl, String[] outputUrl, long startTime, long endTime);

    private native void nativeStart();

    private native void nativeCancel();

    private native void nativeRelease();

    private native double nativeGetProgress();

    private native long nativeGetEstimateSize();

    private native long[] nativeGetFirstTimestampsMs();
}
