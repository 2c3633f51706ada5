package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import java.io.Serializable;

/**
 * One number moving linearly from its start value to its end value.
 */
public class FramePropertyAnimation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double mTo;
    private final double mFrom;
    private double mCurrentValue;

    /**
     * The end value comes first, as all callers pass (toState, fromState).
     */
    public FramePropertyAnimation(double to, double from) {
        mTo = to;
        mFrom = from;
        mCurrentValue = from;
    }

    public void applyTransformation(double t) {
        mCurrentValue = mFrom + (mTo - mFrom) * t;
    }

    public double getCurrentValue() {
        return mCurrentValue;
    }
}
