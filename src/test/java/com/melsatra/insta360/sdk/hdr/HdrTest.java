/*
 * Tests two picture algorithms on tiny inputs. Hdr fuses three exposures of a 2x1 picture into
 * one, either to a file or in memory. AutoStitcher hands back an optimised offset through its
 * callback. For the fusion, each pixel is well exposed in a different exposure, and both fused
 * pixels are expected near mid grey; a missing input gives false or null. For the stitcher, a flat
 * grey picture is expected to return the given offset with score 1.0, and a malformed offset an
 * error.
 */
package com.melsatra.insta360.sdk.hdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.melsatra.insta360.arutils.WorkFiles;
import com.melsatra.insta360.arutils.stitcher.AutoStitcher;
import com.melsatra.insta360.arutils.vo.LENSTYPE;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * The picture algorithms: HDR fusion of three exposures, and the offset optimisation.
 */
@RunWith(RobolectricTestRunner.class)
public class HdrTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A 2x1 picture: the left pixel grey left, the right one grey right.
     */
    private String exposure(String name, int left, int right) throws IOException {
        // The bitmap is written as PNG, which is lossless, so the exact grey values reach the
        // fusion.
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(left, left, left));
        bitmap.setPixel(1, 0, Color.rgb(right, right, right));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return WorkFiles.write(mFolder.newFile(name), out.toByteArray()).getPath();
    }

    @Test
    public void fusesTheWellExposedPixels() throws IOException {
        // each pixel is well exposed in a different exposure
        String dark = exposure("dark.png", 10, 128);
        String middle = exposure("middle.png", 128, 250);
        String bright = exposure("bright.png", 250, 255);
        String output = new File(mFolder.getRoot(), "hdr.jpg").getPath();

        // Fused into a JPEG file at output; the file form reports success as a boolean.
        assertTrue(new Hdr().doHdr(dark, middle, bright, output, false));
        Bitmap fused = BitmapFactory.decodeFile(output);
        assertEquals(2, fused.getWidth());
        // The left pixel is 128 in the middle exposure and the right pixel 128 in the dark one, so
        // both fuse near 128, within 4 to allow for JPEG loss.
        assertEquals(128, Color.red(fused.getPixel(0, 0)), 4);
        assertEquals(128, Color.green(fused.getPixel(1, 0)), 4);

        // The in-memory result skips JPEG encoding, so a tolerance of 1 holds.
        Bitmap inMemory = new Hdr().doHdr(dark, middle, bright).getBitmap();
        assertEquals(128, Color.blue(inMemory.getPixel(1, 0)), 1);

        String missing = new File(mFolder.getRoot(), "none.png").getPath();
        // A missing input makes the file form return false and the in-memory form return null.
        assertFalse(new Hdr().doHdr(dark, missing, bright, output, true));
        assertNull(new Hdr().doHdr(dark, middle, missing));
    }

    @Test
    public void autoStitcherHandsBackTheOptimisedOffset() throws IOException {
        // A 64x32 flat grey JPEG.
        String picture = WorkFiles.write(mFolder.newFile("p.insp"),
                WorkFiles.picture(64, 32, Color.GRAY, Bitmap.CompressFormat.JPEG)).getPath();
        // Slot 0 takes the result and slot 1 the error message; both are read right after start,
        // so the callback is expected to have run by the time start returns.
        final String[] result = new String[2];
        AutoStitcher.Callback callback = new AutoStitcher.Callback() {
            @Override
            public void onError(String errMsg) {
                result[1] = errMsg;
            }

            @Override
            public void onResult(String newOffset, double matcherTime, float score) {
                result[0] = newOffset + " " + score;
            }
        };
        new AutoStitcher.Builder().setOffset(WorkFiles.OFFSET).setVersion(1).setLensType(LENSTYPE.ONEX)
                .addImage(picture).build().start(RuntimeEnvironment.getApplication(), callback);
        assertEquals(WorkFiles.OFFSET + " 1.0", result[0]);
        assertNull(result[1]);

        // No version set and a malformed offset: the error message is expected to begin with
        // "invalid offset", while result[0] still holds the earlier result.
        new AutoStitcher.Builder().setOffset("2_1").setLensType(LENSTYPE.ONEX).addImage(picture).build()
                .start(RuntimeEnvironment.getApplication(), callback);
        assertTrue(result[1].startsWith("invalid offset"));
    }
}
