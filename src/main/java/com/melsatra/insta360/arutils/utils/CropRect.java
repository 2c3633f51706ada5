package com.melsatra.insta360.arutils.utils;

import android.graphics.Rect;

import java.io.Serializable;

/**
 * A crop of an output picture, in pixels; right and bottom are exclusive.
 */
public class CropRect implements Serializable {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public Rect toRect() {
        return new Rect(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return "CropRect{" + left + ", " + top + ", " + right + ", " + bottom + "}";
    }
}
