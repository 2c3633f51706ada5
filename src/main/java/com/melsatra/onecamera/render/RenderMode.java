package com.melsatra.onecamera.render;

/**
 * How the camera's stream is rendered.
 */
public class RenderMode {

    private static final int DIRECT_DECODING = 0;

    private final int mMode;

    private RenderMode(int mode) {
        mMode = mode;
    }

    /**
     * The stream is decoded straight onto the surface the camera was given.
     */
    public static RenderMode directDecoding() {
        return new RenderMode(DIRECT_DECODING);
    }
}
