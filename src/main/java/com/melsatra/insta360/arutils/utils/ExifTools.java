/*
 * Copies the shot-describing tags listed in TAGS from one picture file onto another using
 * Android's ExifInterface. Each tag the source has is set on the destination, and the destination
 * is then written once. The destination's own layout tags are not touched.
 */
package com.melsatra.insta360.arutils.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Copies the EXIF tags of a picture onto another one.
 */
public class ExifTools {
    private static final String TAG = "ExifTools";

    /**
     * The tags of the shot (camera, time, exposure, place); those of the picture's own layout,
     * such as its size or its thumbnail, are left as they are.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_SUBSEC_TIME, ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_EXPOSURE_BIAS_VALUE, ExifInterface.TAG_EXPOSURE_PROGRAM, ExifInterface.TAG_EXPOSURE_MODE,
            ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_METERING_MODE, ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT,
            ExifInterface.TAG_ARTIST, ExifInterface.TAG_COPYRIGHT,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
    };

    /**
     * This is best effort: if either file cannot be read or the save fails, the error is only
     * logged and the caller is not told. dst must be in a format ExifInterface can save.
     */
    public static void copyExifFromOtherFile(String src, String dst) {
        try {
            ExifInterface from = new ExifInterface(src);
            ExifInterface to = new ExifInterface(dst);
            for (String tag : TAGS) {
                String value = from.getAttribute(tag);
                // A tag that src lacks is skipped rather than cleared, so dst keeps its own value
                // for that tag.
                if (value != null) {
                    to.setAttribute(tag, value);
                }
            }
            // The set tags are held only in the ExifInterface object until this call writes them
            // into dst in one rewrite.
            to.saveAttributes();
        } catch (IOException e) {
            Insta360Log.e(TAG, "failed to copy exif from " + src + " to " + dst + ": " + e);
        }
    }
}
