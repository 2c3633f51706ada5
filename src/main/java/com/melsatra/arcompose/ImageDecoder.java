/*
 * Wraps two native image decoders in static Java methods, loading the native libraries when the
 * class initializes. Each decode passes the compressed bytes, a format hint, a size limit and an
 * interpolation flag to native code. The native code returns the pixels and writes the output
 * width and height into a two-element array. The Java side packs these into RawImg (byte array) or
 * RawImg2 (ByteBuffer), or returns null when the native call returns null.
 */
package com.melsatra.arcompose;

import java.nio.ByteBuffer;

public class ImageDecoder {

    static {
        // Runs once at class initialization, so the native methods below are bound before either
        // decode method can call them; without it those calls would throw UnsatisfiedLinkError.
        NativeLibsLoader.load();
    }

    /**
     * Null, so using it as the hint passes a null string through to the native decoder.
     */
    public static final String FORMAT_UNKNOWN = null;
    public static final String FORMAT_MP4 = "mp4";
    public static final String FORMAT_FLV = "flv";
    public static final String FORMAT_H264 = "h264";
    public static final String FORMAT_MJPEG = "mjpeg";
    public static final String FORMAT_JPEG = "mjpeg";

    /** default */
    public static final int SWS_DEFAULT = 0;
    /** fast bilinear */
    public static final int SWS_FAST_BILINEAR = 1;
    /** bilinear */
    public static final int SWS_BILINEAR = 2;
    /** bicubic */
    public static final int SWS_BICUBIC = 4;
    /** experimental */
    public static final int SWS_X = 8;
    /** nearest neighbor */
    public static final int SWS_POINT = 0x10;
    /** area averaging */
    public static final int SWS_AREA = 0x20;
    /** luma bicubic, chroma bilinear */
    public static final int SWS_BICUBLIN = 0x40;
    /** gaussian */
    public static final int SWS_GAUSS = 0x80;
    /** sinc */
    public static final int SWS_SINC = 0x100;
    /** lanczos */
    public static final int SWS_LANCZOS = 0x200;
    /** natural bicubic spline */
    public static final int SWS_SPLINE = 0x400;

    public static RawImg decode(byte[] data, int offset, int length, String hint, int maxWidth, int maxHeight, int
            interpolation) {
        // Out-parameter read after the call: index 0 becomes the image width and index 1 its
        // height.
        int[] outInfo = new int[2];
        byte[] rgb = nativeDecode(data, offset, length, hint, maxWidth, maxHeight, interpolation, outInfo);
        // A null result means failure; outInfo is then ignored and no RawImg is built.
        if (rgb == null) {
            return null;
        }
        RawImg img = new RawImg();
        img.data = rgb;
        img.width = outInfo[0];
        img.height = outInfo[1];
        return img;
    }

    public static RawImg2 decode2(byte[] data, int offset, int length, String hint, int maxWidth, int maxHeight,
                                 int interpolation) {
        int[] outInfo = new int[2];
        // Same protocol as decode, but the pixels arrive in a ByteBuffer instead of a byte array.
        ByteBuffer rgb = nativeDecode2(data, offset, length, hint, maxWidth, maxHeight, interpolation, outInfo);
        if (rgb == null) {
            return null;
        }
        RawImg2 img = new RawImg2();
        img.data = rgb;
        img.width = outInfo[0];
        img.height = outInfo[1];
        return img;
    }

    public static class RawImg {
        public int width;
        public int height;
        public byte[] data;
    }

    public static class RawImg2 {
        public int width;
        public int height;
        public ByteBuffer data;
    }

    private static native byte[] nativeDecode(byte[] data, int offset, int length, String hint, int maxWidth, int
            maxHeight, int interpolation, int[] outInfo);

    private static native ByteBuffer nativeDecode2(byte[] data, int offset, int length, String hint, int maxWidth,
                                                   int maxHeight, int interpolation, int[] outInfo);
}
