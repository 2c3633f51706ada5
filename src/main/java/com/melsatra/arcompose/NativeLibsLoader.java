package com.melsatra.arcompose;

import com.melsatra.nativeutils.Log;

/**
 * Loads the composer's native libraries once for every class of this package. A failed load
 * throws UnsatisfiedLinkError and is tried again on the next call.
 */
public class NativeLibsLoader {
    private static final String TAG = "NativeLibsLoader";

    private static final Object sSyncObject = new Object();
    private static boolean sLoaded;

    public static void load() {
        synchronized (sSyncObject) {
            if (sLoaded) {
                return;
            }
            Log.i(TAG, "load arcompose native libs");
            // The shared C++ runtime first: the other libraries link against it.
            System.loadLibrary("c++_shared");
            System.loadLibrary("arffmpeg");
            System.loadLibrary("arcompose");
            sLoaded = true;
        }
    }
}
