package com.melsatra.insta360.sdk.render.util;

import android.graphics.Bitmap;

/**
 * What Insta360PanoRenderer.captureScreen reads back: the rectangle (x, y, width, height) in
 * surface pixels with a top-left origin, a downscale factor of 1 or more, an optional blur of
 * the result, the bitmap config, and the callback that receives the bitmap.
 */
public class CaptureConfig {

    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;
    private int mScale = 1;
    private boolean mNeedBlur;
    private int mRadius;
    private Bitmap.Config mConfig = Bitmap.Config.ARGB_8888;
    private CaptureScreenCallback mCallback;

    public CaptureConfig(int x, int y, int width, int height, CaptureScreenCallback callback) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mCallback = callback;
    }

    /**
     * Values below 1 are taken as 1.
     */
    public CaptureConfig setScale(int scale) {
        mScale = Math.max(1, scale);
        return this;
    }

    public CaptureConfig setBlur(boolean needBlur, int radius) {
        mNeedBlur = needBlur;
        mRadius = radius;
        return this;
    }

    public CaptureConfig setConfig(Bitmap.Config config) {
        mConfig = config;
        return this;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getScale() {
        return mScale;
    }

    public boolean isNeedBlur() {
        return mNeedBlur;
    }

    public int getRadius() {
        return mRadius;
    }

    public Bitmap.Config getConfig() {
        return mConfig;
    }

    public CaptureScreenCallback getCallback() {
        return mCallback;
    }
}
