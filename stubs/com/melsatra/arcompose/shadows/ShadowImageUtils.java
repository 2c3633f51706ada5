// Stand-in for the native part of com.melsatra.arcompose.ImageUtils (a Robolectric shadow): the
// image header reader and the JPEG writer. readImageInfo reads the picture size of an image
// (javax.imageio) or a video (Mp4Probe); compressToJpeg encodes RGBA rows. The metadata reads and
// writes (EXIF, XMP) keep their defaults: they report success and change nothing.
package com.melsatra.arcompose.shadows;

import com.melsatra.arcompose.ImageUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Format 0 is an image, 1 a video; the pixel format is always 0 (RGBA).
 */
@Implements(ImageUtils.class)
public class ShadowImageUtils {

    @Implementation
    protected static int nativeReadImageInfo(String path, ImageUtils.Info imageInfo) {
        MediaInput input;
        try {
            input = MediaInput.open(path);
        } catch (IOException e) {
            return MediaInput.ERROR_INPUT;
        }
        imageInfo.format = input.image != null ? 0 : 1;
        imageInfo.isLocalFile = true;
        imageInfo.width = input.width;
        imageInfo.height = input.height;
        imageInfo.pixFmt = 0;
        return 0;
    }

    @Implementation
    protected static int nativeCompressToJpeg(ByteBuffer data, int width, int height, int stride, String outPath) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * stride + x * 4;
                picture.setRGB(x, y, (data.get(at) & 0xFF) << 16 | (data.get(at + 1) & 0xFF) << 8
                        | (data.get(at + 2) & 0xFF));
            }
        }
        try {
            MediaInput.write(outPath, MediaInput.encode(picture, "jpeg", 90));
            return 0;
        } catch (IOException e) {
            return MediaInput.ERROR_OUTPUT;
        }
    }
}
