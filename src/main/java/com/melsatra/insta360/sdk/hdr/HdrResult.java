package com.melsatra.insta360.sdk.hdr;

import android.graphics.Bitmap;

/**
 * A picture fused from several exposures, kept in memory.
 */
public class HdrResult {
    private final Bitmap mBitmap;

    public HdrResult(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
