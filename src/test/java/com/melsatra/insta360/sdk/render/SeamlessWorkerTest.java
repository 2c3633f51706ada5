/*
 * Builds dual-fisheye JPEGs with two flat-grey discs, runs SeamlessWorker on them and reads the
 * grey back at each disc's centre. The first blend sets gains that even the lenses out. The second
 * call reuses those gains on a darker pair. A missing input yields a negative return code.
 */
package com.melsatra.insta360.sdk.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melsatra.insta360.sdk.render.util.SeamlessWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SeamlessWorker evens out the exposure of the two lenses and writes the blended photo.
 */
@RunWith(RobolectricTestRunner.class)
public class SeamlessWorkerTest {

    /** Two lenses of radius 50 centred at (50, 50) and (150, 50) in a 200 x 100 photo. */
    private static final String OFFSET = "2_50_50_50_0_0_0_50_150_50_0_0_0_200_100";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void blendWritesEvenedOutput() throws IOException {
        SeamlessWorker worker = new SeamlessWorker();
        worker.setEnabled(true);
        worker.init(200, 100, OFFSET);
        File out = new File(mFolder.getRoot(), "seamless.jpg");
        // Lenses at grey 80 and 160 come out near their mean, 120; the gains are 1.5 and 0.75.
        assertEquals(0, worker.blendImage(dualFisheye("a.jpg", 80, 160), out.getPath(), 200, 100));
        int[] lenses = lensGreys(out);
        assertEquals(120, lenses[0], 3);
        assertEquals(120, lenses[1], 3);

        // the next bracket keeps the gains of the image set above
        File out2 = new File(mFolder.getRoot(), "seamless2.jpg");
        // The 40 and 80 pair under the kept gains gives 40 × 1.5 = 60 and 80 × 0.75 = 60.
        assertEquals(0, worker.blendImageWithNotSetImage(dualFisheye("b.jpg", 40, 80), out2.getPath(), 200, 100));
        lenses = lensGreys(out2);
        assertEquals(60, lenses[0], 3);
        assertEquals(60, lenses[1], 3);

        assertTrue(worker.blendImage(new File(mFolder.getRoot(), "missing.jpg").getPath(), out.getPath(), 200, 100) < 0);
    }

    private String dualFisheye(String name, int left, int right) throws IOException {
        int[] pixels = new int[200 * 100];
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                // A pixel belongs to a lens when it lies within 50 of its half's centre; x < 100
                // picks the left grey, and anything outside a disc is black.
                int grey = Math.hypot(x % 100 - 50, y - 50) <= 50 ? (x < 100 ? left : right) : 0;
                // Multiplying by 0x010101 copies the grey into red, green and blue.
                pixels[y * 200 + x] = 0xff000000 | grey * 0x010101;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 200, 100, Bitmap.Config.ARGB_8888);
        File file = mFolder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100 keeps JPEG error small enough for the ±3 tolerances.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file.getPath();
    }

    /** The green value at each lens's centre. */
    private static int[] lensGreys(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // Shifting right by 8 and masking with 0xff takes the green byte of an ARGB pixel.
        return new int[]{(bitmap.getPixel(50, 50) >> 8) & 0xff, (bitmap.getPixel(150, 50) >> 8) & 0xff};
    }
}
