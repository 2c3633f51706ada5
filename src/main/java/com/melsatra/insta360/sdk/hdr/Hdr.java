package com.melsatra.insta360.sdk.hdr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Fuses three exposures of one shot into one picture: each pixel is the average of the
 * exposures' pixels, weighted by how well exposed each is there (how near its channels are to
 * mid-grey). The exposures must have the same size; the picture keeps their layout.
 */
public class Hdr {
    private static final String TAG = "Hdr";
    /**
     * Well-exposedness of a channel value: exp(-(v - 0.5)^2 / (2 * 0.2^2)), v in 0..1.
     */
    private static final float[] WELL_EXPOSED = new float[256];

    static {
        for (int i = 0; i < 256; i++) {
            double v = i / 255.0 - 0.5;
            WELL_EXPOSED[i] = (float) Math.exp(-v * v / (2 * 0.2 * 0.2));
        }
    }

    /**
     * Writes the fused picture to output as a JPEG.
     *
     * @param isPano whether the exposures are stitched panoramas; the fusion is the same
     * @return false when an exposure cannot be read or the output cannot be written
     */
    public boolean doHdr(String image1, String image2, String image3, String output, boolean isPano) {
        Bitmap fused = fuse(image1, image2, image3);
        if (fused == null) {
            return false;
        }
        try {
            OutputStream out = new FileOutputStream(output);
            try {
                return fused.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
                fused.recycle();
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to write " + output + ": " + e);
            return false;
        }
    }

    /**
     * The fused picture in memory, or null when an exposure cannot be read.
     */
    public HdrResult doHdr(String image1, String image2, String image3) {
        Bitmap fused = fuse(image1, image2, image3);
        return fused == null ? null : new HdrResult(fused);
    }

    private Bitmap fuse(String... paths) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap[] exposures = new Bitmap[paths.length];
        for (int i = 0; i < paths.length; i++) {
            exposures[i] = BitmapFactory.decodeFile(paths[i], options);
            if (exposures[i] == null || exposures[i].getWidth() != exposures[0].getWidth()
                    || exposures[i].getHeight() != exposures[0].getHeight()) {
                Log.e(TAG, "cannot fuse " + paths[i] + (exposures[i] == null ? ": unreadable" : ": size differs"));
                return null;
            }
        }
        int width = exposures[0].getWidth();
        int height = exposures[0].getHeight();
        int[][] rows = new int[paths.length][width];
        int[] fusedRow = new int[width];
        for (int y = 0; y < height; y++) {
            for (int i = 0; i < paths.length; i++) {
                exposures[i].getPixels(rows[i], 0, width, 0, y, width, 1);
            }
            for (int x = 0; x < width; x++) {
                float sum = 0, r = 0, g = 0, b = 0;
                for (int[] row : rows) {
                    int c = row[x];
                    float weight = WELL_EXPOSED[c >> 16 & 0xff] * WELL_EXPOSED[c >> 8 & 0xff] * WELL_EXPOSED[c & 0xff] + 1e-6f;
                    sum += weight;
                    r += weight * (c >> 16 & 0xff);
                    g += weight * (c >> 8 & 0xff);
                    b += weight * (c & 0xff);
                }
                fusedRow[x] = 0xff000000 | Math.round(r / sum) << 16 | Math.round(g / sum) << 8 | Math.round(b / sum);
            }
            exposures[0].setPixels(fusedRow, 0, width, 0, y, width, 1);
        }
        for (int i = 1; i < exposures.length; i++) {
            exposures[i].recycle();
        }
        Log.i(TAG, "fused " + paths.length + " exposures of " + width + "x" + height);
        return exposures[0];
    }
}
