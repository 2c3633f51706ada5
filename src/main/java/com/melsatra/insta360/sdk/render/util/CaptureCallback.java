package com.melsatra.insta360.sdk.render.util;

import java.nio.ByteBuffer;

/**
 * Result of Insta360PanoRenderer.renderAndCapture, called on the render thread.
 */
public interface CaptureCallback {

    void onBeforeRender();

    /**
     * @param buffer the RGBA pixels of the capture, or null when they were written to a file
     */
    void onSuccess(ByteBuffer buffer);

    void onFailed(Throwable throwable);
}
