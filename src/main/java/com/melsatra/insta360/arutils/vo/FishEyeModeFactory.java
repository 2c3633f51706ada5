package com.melsatra.insta360.arutils.vo;

/**
 * Makes the lens model for an offset string's lens count and version, its lenses still to be
 * filled from the string.
 */
public class FishEyeModeFactory {
    private static final int FIELD_OF_VIEW = 210;
    private static final float BLEND_WIDTH = 0.05f;

    public static FishEyeMode create(int lensCount, int lensVersion, int offsetVersion) {
        IFishEyeLens[] lenses = new IFishEyeLens[Math.max(lensCount, 1)];
        for (int i = 0; i < lenses.length; i++) {
            lenses[i] = new EquidistantFishEyeLens(lensVersion, offsetVersion, FIELD_OF_VIEW, BLEND_WIDTH);
        }
        return new FishEyeMode(lensCount, lenses);
    }
}
