// Part of the media composition stand-ins: what they read of their input and the pictures they
// write, in place of decoding and encoding. An image input is read (javax.imageio) and scaled to
// the requested size; a video is read no further than its duration and picture size (Mp4Probe);
// its frames stand as plain grey pictures of the requested size.
package com.melsatra.arcompose.shadows;

import com.melsatra.arplayer.shadows.Mp4Probe;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * An input file: its picture (for an image), picture size and duration (0 for an image).
 */
public final class MediaInput {
    /** Error codes of the stand-ins: an input that cannot be read, an output that cannot be written. */
    public static final int ERROR_INPUT = -2;
    public static final int ERROR_OUTPUT = -5;
    private static final int GREY = 0x808080;

    public final String path;
    public final BufferedImage image;
    public final int width;
    public final int height;
    public final long durationMs;

    private MediaInput(String path, BufferedImage image, int width, int height, long durationMs) {
        this.path = path;
        this.image = image;
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
    }

    /**
     * Throws when the file is missing or is neither an image nor a video.
     */
    public static MediaInput open(String path) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new IOException("no such input: " + path);
        }
        BufferedImage image = ImageIO.read(new File(path));
        if (image != null) {
            return new MediaInput(path, image, image.getWidth(), image.getHeight(), 0);
        }
        Mp4Probe probe = Mp4Probe.probe(path);
        if (probe.durationMs <= 0 && probe.width <= 0) {
            throw new IOException("neither image nor video: " + path);
        }
        return new MediaInput(path, null, probe.width, probe.height, probe.durationMs);
    }

    /**
     * The input's picture scaled to the size (its own size where a side is 0 or less), or a grey
     * one for a video.
     */
    public BufferedImage picture(int targetWidth, int targetHeight) {
        int w = targetWidth > 0 ? targetWidth : Math.max(1, width);
        int h = targetHeight > 0 ? targetHeight : Math.max(1, height);
        return image != null ? scale(image, w, h) : grey(w, h);
    }

    public static BufferedImage grey(int width, int height) {
        BufferedImage picture = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                picture.setRGB(x, y, GREY);
            }
        }
        return picture;
    }

    public static BufferedImage scale(BufferedImage source, int width, int height) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return picture;
    }

    /**
     * @param format "jpeg" or "png"
     * @param quality 1 to 100, for jpeg
     */
    public static byte[] encode(BufferedImage picture, String format, int quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("png".equalsIgnoreCase(format)) {
            ImageIO.write(picture, "png", out);
            return out.toByteArray();
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(picture, null, null), param);
        writer.dispose();
        stream.close();
        return out.toByteArray();
    }

    public static void write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * The picture as RGBA bytes, row by row from the top.
     */
    public static byte[] rgba(BufferedImage picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        byte[] pixels = new byte[w * h * 4];
        int i = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = picture.getRGB(x, y);
                pixels[i++] = (byte) (rgb >> 16);
                pixels[i++] = (byte) (rgb >> 8);
                pixels[i++] = (byte) rgb;
                pixels[i++] = (byte) 0xFF;
            }
        }
        return pixels;
    }
}
