// Stand-in for the 3D engine's (modified Rajawali fork) framebuffer read-back. The buffers,
// bitmaps and files are made here at the requested size from what glReadPixels leaves in them
// (nothing under the host, so they stay blank).
package org.rajawali3d.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a rectangle of the bound framebuffer. GL rows run bottom-up; bitmaps and RGB arrays
 * are returned top-down.
 */
public final class ScreenGrab {

    private ScreenGrab() {
    }

    /** The RGBA bytes of the rectangle, bottom row first, as GL gives them. */
    public static ByteBuffer getBytesFromBuffer(int x, int y, int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        return buffer;
    }

    public static Bitmap getPixelsFromBuffer(int x, int y, int width, int height) {
        ByteBuffer rgba = getBytesFromBuffer(x, y, width, height);
        int[] colors = new int[width * height];
        for (int row = 0; row < height; row++) {
            int out = (height - 1 - row) * width;
            for (int col = 0; col < width; col++) {
                int i = (row * width + col) * 4;
                colors[out + col] = (rgba.get(i + 3) & 0xff) << 24 | (rgba.get(i) & 0xff) << 16
                        | (rgba.get(i + 1) & 0xff) << 8 | (rgba.get(i + 2) & 0xff);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    public static byte[] getRGBPixelsFromBuffer(int x, int y, int width, int height) {
        ByteBuffer rgba = getBytesFromBuffer(x, y, width, height);
        byte[] rgb = new byte[width * height * 3];
        for (int row = 0; row < height; row++) {
            int out = (height - 1 - row) * width * 3;
            for (int col = 0; col < width; col++) {
                int i = (row * width + col) * 4;
                rgb[out + col * 3] = rgba.get(i);
                rgb[out + col * 3 + 1] = rgba.get(i + 1);
                rgb[out + col * 3 + 2] = rgba.get(i + 2);
            }
        }
        return rgb;
    }

    /** Writes the framebuffer's width x height image to path: PNG for a .png name, else JPEG. */
    public static void saveAsImage(int width, int height, String path) {
        Bitmap bitmap = getPixelsFromBuffer(0, 0, width, height);
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            throw new RuntimeException("Could not write " + path, e);
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the image is written or the error already thrown
                }
            }
        }
    }
}
