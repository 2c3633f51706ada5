/*
 * Exposes native image-file operations as static methods: JPEG encoding from a pixel buffer,
 * panorama tagging and detection, and reading or writing image info and EXIF/XMP metadata. Most
 * return an int status from native code, and readImageMeta treats 0 as success. Metadata travels
 * as string-to-string maps held in ImageMeta. ExifDataTool adds GPS entries to such an EXIF map in
 * rational text form, so a caller can read the metadata, add GPS data and write it back.
 */
package com.melsatra.arcompose;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

public class ImageUtils {

    static {
        // Binds every native method below before first use.
        NativeLibsLoader.load();
    }

    public static final String PROJECTION_TYPE_EQUIRECTANGULAR = "equirectangular";

    public static int compressToJpeg(ByteBuffer pixelBuf, int width, int height, int stride, String outPath) {
        return nativeCompressToJpeg(pixelBuf, width, height, stride, outPath);
    }

    /**
     * Takes only the path; the four-argument overload also passes stitching software, capture
     * software and projection type.
     */
    @Deprecated
    public static int writePanoInfo(String imagePath) {
        return nativeWritePanoInfo(imagePath);
    }

    public static int writePanoInfo(String imagePath, String stitchingSoftware, String captureSoftware, String projectionType) {
        return nativeWritePanoInfo2(imagePath, stitchingSoftware, captureSoftware, projectionType);
    }

    public static boolean isPanoramaImage(String imagePath) {
        return nativeIsPanoramaImage(imagePath);
    }

    public static int readImageInfo(String path, Info info) {
        return nativeReadImageInfo(path, info);
    }

    public static int readImageMeta(String path, ImageMeta imageMeta) {
        // The native reader fills fresh maps, so on a nonzero status the caller's imageMeta is
        // left unchanged; they are assigned only after success.
        HashMap<String, String> exif = new HashMap<>();
        HashMap<String, String> xmp = new HashMap<>();
        int retv = nativeReadImageMeta(path, exif, xmp);
        if(retv != 0) {
            return retv;
        }
        imageMeta.exif = exif;
        imageMeta.xmp = xmp;
        return 0;
    }

    public static int writeImageMeta(String path, ImageMeta imageMeta) {
        // The maps are passed as imageMeta holds them, so a caller can edit them first, for
        // example with ExifDataTool.writeGps.
        return nativeWriteImageMeta(path, imageMeta.exif, imageMeta.xmp);
    }

    public static class ImageMeta {
        public HashMap<String, String> exif;
        public HashMap<String, String> xmp;
        public ImageMeta() {
            exif = new HashMap<>();
            xmp = new HashMap<>();
        }
    }

    public static class Info {
        public int format;
        public boolean isLocalFile;
        public int width;
        public int height;
        public int pixFmt;
    }

    private static native int nativeCompressToJpeg(ByteBuffer data, int width, int height, int stride, String outPath);

    private static native int nativeWritePanoInfo(String imagePath);

    private static native int nativeWritePanoInfo2(String imagePath, String stitchingSoftware, String captureSoftware, String projectionType);

    private static native boolean nativeIsPanoramaImage(String imagePath);

    private static native int nativeReadImageInfo(String path, Info imageInfo);

    private static native int nativeReadImageMeta(String path, HashMap<String, String> exif, HashMap<String, String> xmp);

    private static native int nativeWriteImageMeta(String path, HashMap<String, String> exif, HashMap<String, String> xmp);

    public static class GpsData {
        double latitude; // -90 to 90 in degree
        double longitude; // -180 to 180 in degree
        double altitude; // in meter

        public GpsData(double latitude, double longitude, double altitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
        }
    }

    public static class ExifDataTool {

        /**
         * Puts eight GPS entries into the map, replacing any values already under those keys;
         * coordinates are written as unsigned magnitudes and their signs go into the separate Ref
         * entries.
         */
        public static void writeGps(HashMap<String, String> exif, GpsData gpsData) {
            exif.put("Exif.GPSInfo.GPSProcessingMethod", "65 83 67 73 73 0 0 0 72 89 66 82 73 68 45 70 73 88");
            exif.put("Exif.GPSInfo.GPSVersionID", "2 2 0 0");
            exif.put("Exif.GPSInfo.GPSLatitude", doubleToDegreeMinuteSecond(gpsData.latitude));
            exif.put("Exif.GPSInfo.GPSLongitude", doubleToDegreeMinuteSecond(gpsData.longitude));
            exif.put("Exif.GPSInfo.GPSAltitude", altitudeString(gpsData.altitude));
            exif.put("Exif.GPSInfo.GPSAltitudeRef", altitudeRefString(gpsData.altitude));
            exif.put("Exif.GPSInfo.GPSLatitudeRef", latitudeRefString(gpsData.latitude));
            exif.put("Exif.GPSInfo.GPSLongitudeRef", longitudeRefString(gpsData.longitude));
        }

        /**
         * Zero counts as north; likewise zero longitude is east and zero altitude is reference 0.
         */
        private static String latitudeRefString(double latitude) {
            return latitude >= 0 ? "N" : "S";
        }

        private static String longitudeRefString(double longitude) {
            return longitude >= 0 ? "E" : "W";
        }

        private static String altitudeRefString(double altitude) {
            return altitude < 0 ? "1" : "0";
        }

        /**
         * Splits absolute decimal degrees into whole degrees, whole minutes and seconds floored to
         * hundredths; for example 37.7749 gives 37, then 0.7749×60=46.494 gives 46, then
         * 0.494×60=29.64 gives 2964, so the result is "37/1 46/1 2964/100".
         */
        private static String doubleToDegreeMinuteSecond(double dd) {
            // The sign is dropped because the hemisphere is written separately by the Ref helpers.
            if (dd < 0) {
                dd = -dd;
            }
            int degree = (int) Math.floor(dd);
            dd = (dd - degree) * 60;
            int minute = (int) Math.floor(dd);
            dd = (dd - minute) * 60;
            int second_multiply100 = (int) Math.floor(dd * 100);
            String degree_minute_second = String.format(Locale.US,"%d/1 %d/1 %d/100", degree, minute, second_multiply100);
            return degree_minute_second;
        }

        private static String altitudeString(double altitude) {
            // Unlike seconds, altitude is rounded rather than floored to hundredths of a meter
            // after the sign is dropped: -12.34 becomes "1234/100", with reference "1".
            int altitude_multiply100 = (int) Math.round(Math.abs(altitude) * 100);
            String altitudeString = String.format(Locale.US,"%d/100", altitude_multiply100);
            return altitudeString;
        }
    }

}
