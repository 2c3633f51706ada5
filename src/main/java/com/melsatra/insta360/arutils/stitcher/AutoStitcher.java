package com.melsatra.insta360.arutils.stitcher;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.LENSTYPE;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Optimises the stitching offset of a dual-lens picture by matching the overlap of its two lenses
 * (the matcher is native). Made with its {@link Builder}; {@link #start(Context, Callback)} runs
 * on the calling thread and calls back exactly once.
 */
public class AutoStitcher {
    private static final String TAG = "AutoStitcher";

    private final String mOffset;
    private final int mVersion;
    private final LENSTYPE mLensType;
    private final String[] mImages;

    public interface Callback {
        void onError(String errMsg);

        /**
         * @param matcherTime milliseconds the matching took
         * @param score how well the lenses' overlap matches with the new offset, 0 to 1
         */
        void onResult(String newOffset, double matcherTime, float score);
    }

    public static class Builder {
        private String mOffset;
        private int mVersion;
        private LENSTYPE mLensType;
        private final List<String> mImages = new ArrayList<>();

        public Builder setOffset(String offset) {
            mOffset = offset;
            return this;
        }

        /**
         * The offset version of the lens model.
         */
        public Builder setVersion(int version) {
            mVersion = version;
            return this;
        }

        public Builder setLensType(LENSTYPE lensType) {
            mLensType = lensType;
            return this;
        }

        public Builder addImage(String path) {
            mImages.add(path);
            return this;
        }

        public AutoStitcher build() {
            return new AutoStitcher(this);
        }
    }

    private AutoStitcher(Builder builder) {
        mOffset = builder.mOffset;
        mVersion = builder.mVersion;
        mLensType = builder.mLensType;
        mImages = builder.mImages.toArray(new String[0]);
    }

    public void start(Context context, Callback callback) {
        String error = check();
        if (error != null) {
            Insta360Log.e(TAG, error);
            callback.onError(error);
            return;
        }
        float[] score = new float[1];
        long start = System.nanoTime();
        String newOffset = nativeMatch(mOffset, mVersion, mLensType.getType(), mImages, score);
        double matcherTime = (System.nanoTime() - start) / 1000000.0;
        if (TextUtils.isEmpty(newOffset)) {
            callback.onError("no match found for " + mImages[0]);
        } else {
            callback.onResult(newOffset, matcherTime, score[0]);
        }
    }

    /**
     * What stops the matching, or null: an offset that is not one, no picture, a picture that
     * cannot be read.
     */
    private String check() {
        try {
            if (TextUtils.isEmpty(mOffset) || FishEyeMode.parseOffset(mOffset) == null) {
                return "invalid offset: " + mOffset;
            }
        } catch (NumberFormatException e) {
            return "invalid offset: " + mOffset;
        }
        if (mImages.length == 0) {
            return "no image to match";
        }
        for (String image : mImages) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image, options);
            if (!new File(image).isFile() || options.outWidth <= 0 || options.outHeight <= 0) {
                return "cannot read image " + image;
            }
        }
        return null;
    }

    /**
     * Matches the lenses' overlap in the pictures, starting from offset; gives the new offset
     * (null when no match) and its score in score[0].
     */
    private static native String nativeMatch(String offset, int version, int lensType, String[] images, float[] score);
}
