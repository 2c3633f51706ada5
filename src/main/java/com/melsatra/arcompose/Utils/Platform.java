package com.melsatra.arcompose.Utils;

import android.os.Build;

/**
 * Facts about the device the SDK runs on.
 */
public class Platform {

    /**
     * @return true on an Android emulator, whose audio input the recorders do not use
     */
    public static boolean isEmulator() {
        return contains(Build.FINGERPRINT, "generic")
                || contains(Build.HARDWARE, "goldfish")
                || contains(Build.HARDWARE, "ranchu")
                || contains(Build.PRODUCT, "sdk_gphone")
                || contains(Build.PRODUCT, "google_sdk")
                || contains(Build.MODEL, "Emulator")
                || contains(Build.MODEL, "Android SDK built for");
    }

    private static boolean contains(String value, String part) {
        return value != null && value.contains(part);
    }
}
