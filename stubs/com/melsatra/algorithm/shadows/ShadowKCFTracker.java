// Stand-in for the native tracking core of com.melsatra.algorithm.KCFTracker (a Robolectric
// shadow; the library uses a kernelized correlation filter). A plain template matcher takes its
// place: init keeps the region's grey levels, and update looks for them around where the region
// was last found.
package com.melsatra.algorithm.shadows;

import com.melsatra.algorithm.KCFTracker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The best match by mean absolute grey difference within one region size of the last place; the
 * region is lost when even that differs by more than MAX_MEAN_DIFFERENCE.
 */
@Implements(KCFTracker.class)
public class ShadowKCFTracker {

    private static final int MAX_MEAN_DIFFERENCE = 24;

    private int[] mTemplate;
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;

    @Implementation
    protected void nativeInit(int width, int height, byte[] rgb, int x, int y, int boxWidth, int boxHeight) {
        int[] grey = grey(width, height, rgb);
        mX = Math.max(0, Math.min(x, width - 1));
        mY = Math.max(0, Math.min(y, height - 1));
        mWidth = Math.max(1, Math.min(boxWidth, width - mX));
        mHeight = Math.max(1, Math.min(boxHeight, height - mY));
        mTemplate = new int[mWidth * mHeight];
        for (int row = 0; row < mHeight; row++) {
            System.arraycopy(grey, (mY + row) * width + mX, mTemplate, row * mWidth, mWidth);
        }
    }

    @Implementation
    protected boolean nativeUpdate(int width, int height, byte[] rgb, int[] box) {
        if (mTemplate == null || width < mWidth || height < mHeight) {
            return false;
        }
        int[] grey = grey(width, height, rgb);
        int step = Math.max(1, Math.min(mWidth, mHeight) / 16);
        // the region stays where it was unless another place matches better
        long best = difference(grey, width, mX, mY, Long.MAX_VALUE, step);
        int bestX = mX;
        int bestY = mY;
        for (int y = Math.max(0, mY - mHeight); y <= Math.min(height - mHeight, mY + mHeight); y += step) {
            for (int x = Math.max(0, mX - mWidth); x <= Math.min(width - mWidth, mX + mWidth); x += step) {
                long difference = difference(grey, width, x, y, best, step);
                if (difference < best) {
                    best = difference;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        long samples = (long) ((mHeight + step - 1) / step) * ((mWidth + step - 1) / step);
        if (best > MAX_MEAN_DIFFERENCE * samples) {
            return false;
        }
        mX = bestX;
        mY = bestY;
        box[0] = mX;
        box[1] = mY;
        box[2] = mWidth;
        box[3] = mHeight;
        return true;
    }

    @Implementation
    protected void nativeDeinit() {
        mTemplate = null;
    }

    /** Sum of absolute differences over every step-th pixel, given up once above limit. */
    private long difference(int[] grey, int width, int x, int y, long limit, int step) {
        long sum = 0;
        for (int row = 0; row < mHeight && sum < limit; row += step) {
            int at = (y + row) * width + x;
            for (int column = 0; column < mWidth; column += step) {
                sum += Math.abs(grey[at + column] - mTemplate[row * mWidth + column]);
            }
        }
        return sum;
    }

    /** Grey level (0 to 255) of each pixel; black where rgb is short. */
    private static int[] grey(int width, int height, byte[] rgb) {
        int[] grey = new int[width * height];
        for (int i = 0; rgb != null && i < grey.length && i * 3 + 2 < rgb.length; i++) {
            grey[i] = ((rgb[i * 3] & 0xFF) * 299 + (rgb[i * 3 + 1] & 0xFF) * 587 + (rgb[i * 3 + 2] & 0xFF) * 114) / 1000;
        }
        return grey;
    }
}
