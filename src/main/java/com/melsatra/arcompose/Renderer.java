package com.melsatra.arcompose;

/**
 * Draws one input texture into a target framebuffer; every call runs on the thread whose EGL
 * context is current.
 */
public interface Renderer {
    /**
     * @return 0 on success
     */
    int init();

    void deInit();

    /**
     * @param fb framebuffer to draw into, 0 for the current window surface
     */
    void setTargetFb(int fb);

    /**
     * @param stMatrix texture coordinate transform, 4x4 column-major
     * @param gyroMatrix orientation of the frame, may be null
     * @return 0 on success
     */
    int render(int texId, float[] stMatrix, float[] gyroMatrix);
}
