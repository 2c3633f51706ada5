package com.melsatra.arcompose;

/**
 * A width and height in pixels.
 */
public class Resolution {
    public int width;
    public int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
