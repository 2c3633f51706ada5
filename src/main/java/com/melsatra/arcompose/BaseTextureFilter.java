package com.melsatra.arcompose;

/**
 * Set-up and tear-down of a filter that the native composer calls on its GL thread.
 */
public interface BaseTextureFilter {
    /**
     * @param exportFb the framebuffer the filter's result goes to
     * @return 0 on success
     */
    int init(int width, int height, TextureType type, int exportFb, boolean isEncoderInputFlipped);

    void deInit();
}
