package com.melsatra.extradata;

/**
 * Called on the ARObject's worker thread when an async parse has finished.
 */
public interface AsyncCallback {
    void finish();
}
