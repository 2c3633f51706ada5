package com.melsatra.extradata;

import com.melsatra.insta360.arutils.vo.FishEyeMode;

/**
 * Tells which conversion the stitching offset of a media source needs before use.
 */
public class OffsetConditions {

    /**
     * An ONE camera (not ONE2) video at 115 to 125 fps.
     */
    public static boolean isOne120fps(ARObject o) {
        String cameraType = o.getCameraType() == null ? "" : o.getCameraType().toLowerCase();
        int fps = o.getFrameRate();
        return cameraType.contains("one") && !isOne2(o) && fps >= 115 && fps <= 125;
    }

    /**
     * The offset is not yet in the geometry of the media: its image size differs from the
     * media's dimension.
     */
    public static boolean isNormalOffset(ARObject o) {
        FishEyeMode mode = parse(o.getMediaOffset());
        int[] dimension = o.getDimension();
        if (mode == null || dimension == null) {
            return mode != null;
        }
        return mode.getLens(0).getOriginWidth() != dimension[0] || mode.getLens(0).getOriginHeight() != dimension[1];
    }

    /**
     * An ONE2 media whose frame may be a window cropped from the sensor's: it has crop info, or
     * is 1504 high.
     */
    public static boolean needsCropConversion(ARObject o) {
        int[] dimension = o.getDimension();
        return isOne2(o) && (o.getWindowCropInfo() != null || (dimension != null && dimension[1] == 1504));
    }

    /**
     * No crop info, media 1504 high, offset made for 1520.
     */
    public static boolean needs1504Conversion(ARObject o) {
        FishEyeMode mode = parse(o.getMediaOffset());
        int[] dimension = o.getDimension();
        return o.getWindowCropInfo() == null && dimension != null && dimension[1] == 1504
                && mode != null && mode.getLens(0).getOriginHeight() == 1520;
    }

    private static boolean isOne2(ARObject o) {
        return o.getCameraType() != null && o.getCameraType().toLowerCase().contains("one2");
    }

    private static FishEyeMode parse(String offset) {
        try {
            return offset == null ? null : FishEyeMode.parseOffset(offset);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
