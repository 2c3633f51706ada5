package com.melsatra.algorithm.shadows;

import com.melsatra.algorithm.Offset;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native offset library behind com.melsatra.algorithm.Offset (a Robolectric
 * shadow). Conversions between lens and frame geometries hand back the offset they were given;
 * the lens parameters are read from the offset string itself.
 */
@Implements(Offset.class)
public class ShadowOffset {

    /**
     * One parameter set per lens: the image circle's centre and radius (as focal length), scaled
     * to the lens's target size when one is given, with no distortion terms.
     */
    @Implementation
    protected static Offset.OffsetLenParam[] nativeGetOffsetLenParam(String offset, int[] dstImageWidths, int[] dstImageHeights) {
        FishEyeMode mode = offset == null ? null : FishEyeMode.parseOffset(offset);
        if (mode == null) {
            return null;
        }
        Offset.OffsetLenParam[] params = new Offset.OffsetLenParam[mode.getLensCount()];
        for (int i = 0; i < params.length; i++) {
            IFishEyeLens lens = mode.getLens(i);
            double scaleX = dstImageWidths != null && i < dstImageWidths.length ? (double) dstImageWidths[i] / lens.getOriginWidth() : 1;
            double scaleY = dstImageHeights != null && i < dstImageHeights.length ? (double) dstImageHeights[i] / lens.getOriginHeight() : 1;
            params[i] = new Offset.OffsetLenParam();
            params[i].cx = lens.getCenterX() * scaleX;
            params[i].cy = lens.getCenterY() * scaleY;
            params[i].fx = lens.getCenterR() * scaleX;
            params[i].fy = lens.getCenterR() * scaleY;
        }
        return params;
    }

    @Implementation
    protected static String nativeNormal2One120fps(String offset) {
        return offset;
    }

    @Implementation
    protected static String nativeConvertOffset(int convertType, String offset) {
        return offset;
    }
}
