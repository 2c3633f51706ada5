package com.melsatra.algorithm;

import android.graphics.Rect;

/**
 * Follows a region of an image from frame to frame (a kernelized correlation filter tracker in
 * the native library): init with the first frame and the region, then update with each later
 * frame to learn where the region went.
 */
public class KCFTracker {

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("kcftracker");
    }

    /**
     * A frame: width x height pixels, 3 bytes (RGB) a pixel, row after row.
     */
    public static class TrackerImage {
        public int width;
        public int height;
        public byte[] data;
    }

    private long mNativeInstance;

    public void init(TrackerImage image, Rect rect) {
        nativeInit(image.width, image.height, image.data, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Puts where the region is found in image into result; false when it is lost.
     */
    public boolean update(TrackerImage image, Rect result) {
        int[] box = new int[4];
        if (!nativeUpdate(image.width, image.height, image.data, box)) {
            return false;
        }
        result.set(box[0], box[1], box[0] + box[2], box[1] + box[3]);
        return true;
    }

    public void deinit() {
        nativeDeinit();
    }

    private native void nativeInit(int width, int height, byte[] rgb, int x, int y, int boxWidth, int boxHeight);

    /**
     * Fills box with x, y, width and height of the region found.
     */
    private native boolean nativeUpdate(int width, int height, byte[] rgb, int[] box);

    private native void nativeDeinit();
}
