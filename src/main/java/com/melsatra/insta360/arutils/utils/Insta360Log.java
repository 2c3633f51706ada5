package com.melsatra.insta360.arutils.utils;

import android.util.Log;

/**
 * Log forwarder of the render and source packages.
 */
public class Insta360Log {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
