package com.melsatra.insta360.sdk.render.util;

import android.graphics.Bitmap;

/**
 * Receives the bitmap of a screen capture, on the render thread.
 */
public interface CaptureScreenCallback {

    void onCapture(Bitmap bitmap);
}
