package com.melsatra.arcompose;

/**
 * How a camera frame is turned into output pixels; the value travels to native code.
 */
public enum RenderWay {
    PlanarKeep(0),
    DualFishEyeStitchingPlanar(1),
    DirectDecoding(2);

    private final int mValue;

    RenderWay(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
