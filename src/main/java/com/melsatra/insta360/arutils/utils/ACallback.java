package com.melsatra.insta360.arutils.utils;

/**
 * A call back with no result.
 */
public interface ACallback {
    void callback();
}
