package com.melsatra.insta360.sdk.render.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hides the seam between the two lenses of a dual-fisheye photo by evening out their exposure:
 * each lens's colours are scaled so that the mean of its rim, where the lenses overlap, meets
 * the mean of both rims. The gains are worked out from the image set last (by blendImage or
 * setImageSource) and applied by both blend methods.
 */
public class SeamlessWorker {

    private static final String TAG = "SeamlessWorker";
    /** The rim starts at this share of the lens radius (90 of 105 degrees from the axis). */
    private static final double RIM_START = 90.0 / 105.0;

    private boolean mEnabled;
    private int mWidth;
    private String mOffset;
    /** Per lens, the red, green and blue gains; null until an image was set. */
    private double[][] mGains;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * @param width  the width the offset's lens circles refer to
     * @param offset the lens offset; without one the lenses fill the image's halves
     */
    public void init(int width, int height, String offset) {
        mWidth = width;
        mOffset = offset;
        mGains = null;
    }

    /**
     * Works the gains out from the source's image.
     */
    public void setImageSource(ImageSource source) {
        if (!mEnabled || source == null || !(source.getData() instanceof String)) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile((String) source.getData());
        if (bitmap != null) {
            mGains = computeGains(bitmap);
            bitmap.recycle();
        }
    }

    public void release() {
        mGains = null;
    }

    /**
     * Sets the input image, then writes it blended to outputPath.
     *
     * @return 0, or below 0 when the input can't be read (-1) or the output can't be written (-2)
     */
    public int blendImage(String inputPath, String outputPath, int width, int height) {
        return blend(inputPath, outputPath, true);
    }

    /**
     * Writes the input blended with the gains of the image set last (its own when none was).
     */
    public int blendImageWithNotSetImage(String inputPath, String outputPath, int width, int height) {
        return blend(inputPath, outputPath, false);
    }

    private int blend(String inputPath, String outputPath, boolean setImage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = new File(inputPath).isFile() ? BitmapFactory.decodeFile(inputPath, options) : null;
        if (bitmap == null) {
            Log.e(TAG, "can't read " + inputPath);
            return -1;
        }
        double[][] gains = mGains;
        if (mEnabled && (setImage || gains == null)) {
            gains = computeGains(bitmap);
            if (setImage) {
                mGains = gains;
            }
        }
        if (mEnabled) {
            applyGains(bitmap, gains);
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(outputPath);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                Log.e(TAG, "can't write " + outputPath);
                return -2;
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "can't write " + outputPath + ": " + e.getMessage());
            return -2;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * The lens circles {cx, cy, r} in the bitmap's pixels.
     */
    private double[][] lensCircles(Bitmap bitmap) {
        double[][] circles = new double[2][];
        FishEyeMode mode = null;
        if (!TextUtils.isEmpty(mOffset)) {
            try {
                mode = FishEyeMode.parseOffset(mOffset);
            } catch (RuntimeException e) {
                Log.w(TAG, "bad offset " + mOffset);
            }
        }
        for (int i = 0; i < 2; i++) {
            IFishEyeLens lens = mode != null && mode.getLensCount() >= 2 ? mode.getLens(i) : null;
            if (lens != null) {
                double scale = (double) bitmap.getWidth() / (lens.getOriginWidth() > 0 ? lens.getOriginWidth() : mWidth);
                circles[i] = new double[]{lens.getCenterX() * scale, lens.getCenterY() * scale, lens.getCenterR() * scale};
            } else {
                double w = bitmap.getWidth();
                double h = bitmap.getHeight();
                circles[i] = new double[]{w * (1 + 2 * i) / 4, h / 2, Math.min(w / 4, h / 2)};
            }
        }
        return circles;
    }

    private double[][] computeGains(Bitmap bitmap) {
        double[][] circles = lensCircles(bitmap);
        double[][] means = new double[2][3];
        for (int i = 0; i < 2; i++) {
            double[] c = circles[i];
            long count = 0;
            for (int y = (int) Math.max(0, c[1] - c[2]); y < Math.min(bitmap.getHeight(), c[1] + c[2]); y++) {
                for (int x = (int) Math.max(0, c[0] - c[2]); x < Math.min(bitmap.getWidth(), c[0] + c[2]); x++) {
                    double r = Math.hypot(x - c[0], y - c[1]) / c[2];
                    if (r >= RIM_START && r <= 1) {
                        int color = bitmap.getPixel(x, y);
                        means[i][0] += (color >> 16) & 0xff;
                        means[i][1] += (color >> 8) & 0xff;
                        means[i][2] += color & 0xff;
                        count++;
                    }
                }
            }
            for (int ch = 0; ch < 3; ch++) {
                means[i][ch] = count > 0 ? means[i][ch] / count : 0;
            }
        }
        double[][] gains = new double[2][3];
        for (int ch = 0; ch < 3; ch++) {
            double target = (means[0][ch] + means[1][ch]) / 2;
            for (int i = 0; i < 2; i++) {
                gains[i][ch] = means[i][ch] > 0 ? target / means[i][ch] : 1;
            }
        }
        return gains;
    }

    private void applyGains(Bitmap bitmap, double[][] gains) {
        double[][] circles = lensCircles(bitmap);
        int width = bitmap.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                for (int i = 0; i < 2; i++) {
                    double[] c = circles[i];
                    if (Math.hypot(x - c[0], y - c[1]) <= c[2]) {
                        int color = row[x];
                        row[x] = (color & 0xff000000) | scale(color >> 16, gains[i][0]) << 16
                                | scale(color >> 8, gains[i][1]) << 8 | scale(color, gains[i][2]);
                        break;
                    }
                }
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
    }

    private static int scale(int channel, double gain) {
        return (int) Math.min(255, Math.round((channel & 0xff) * gain));
    }
}
