package com.melsatra.nativeutils;

import com.melsatra.arcompose.JniUtils;

/**
 * GL helpers of the native layer, as the renderer reaches them.
 */
public class NativeGlUtils {

    /**
     * @return the EGLContext current on the calling thread, as a native handle; 0 if none
     */
    public static long getCurrentEglContextNativeHandle() {
        return JniUtils.getCurrentEglContextNativeHandle();
    }
}
