package com.melsatra.arvmedia.exporter;

import android.os.Handler;

import com.melsatra.nativeutils.Log;

/**
 * Base of the native exports: their common controls, and the state notification that the
 * native side sends once when the export ends.
 */
public abstract class OneExport {
    private static final String TAG = "OneExport";

    protected boolean mReleased;

    private OneExportCallback mCallback;
    private Handler mCallbackHandler;

    public abstract void start();

    public abstract void cancel();

    /**
     * @return 0 to 1
     */
    public abstract double getProgress();

    /**
     * @return expected size of the output file in bytes, 0 if unknown
     */
    public abstract long getEstimateSize();

    public abstract void release();

    /**
     * @param handler the callback runs on it; with null, on the native thread
     */
    public void setStateCallback(OneExportCallback callback, Handler handler) {
        mCallback = callback;
        mCallbackHandler = handler;
    }

    // called by native: state 0 error (with the error's code, domain and description), 1
    // canceled, 2 complete
    @SuppressWarnings("unused")
    private void onNativeStateNotify(final int state, int errorCode, String domain, String desc) {
        Log.i(TAG, "export state: " + state + ", error: " + errorCode);
        final ExportError error = state == 0 ? new ExportError(errorCode, domain, desc) : null;
        final OneExportCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        if (mCallbackHandler == null) {
            callback.onExportStateNotify(state, error);
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onExportStateNotify(state, error);
            }
        });
    }

    /**
     * Loads the exporters' native libraries once; a failed load throws and is tried again on the
     * next call.
     */
    public static class NativeLibsLoader {
        private static final Object sSyncObject = new Object();
        private static boolean sLoaded;

        public static void load() {
            synchronized (sSyncObject) {
                if (sLoaded) {
                    return;
                }
                System.loadLibrary("c++_shared");
                System.loadLibrary("arffmpeg");
                System.loadLibrary("arvmedia");
                sLoaded = true;
            }
        }
    }
}
