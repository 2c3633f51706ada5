package com.melsatra.insta360.arutils.vo;

/**
 * A fisheye lens whose image radius grows linearly with the angle (r = x).
 */
public class EquidistantFishEyeLens extends BaseFishEyeLens {

    public EquidistantFishEyeLens(int lenVersion, int offsetVersion, int fieldOfView, float blendWidth) {
        super(lenVersion, offsetVersion, fieldOfView, blendWidth);
        mapParams = new double[]{0, 0, 0, 1, 0};
    }
}
