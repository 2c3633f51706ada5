/*
 * Base for animations that take up a sub-range of the animator's 0 to 1 progress. update rescales
 * global progress into this animation's own [start, end] window and ignores values outside it. It
 * runs initAnimation once, on the first value inside the window, then passes the interpolated
 * local value to applyTransformation, which subclasses supply.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import android.view.animation.Interpolator;

import com.melsatra.insta360.sdk.render.renderer.animation.ease.LinearInterpolation;

import java.io.Serializable;

public abstract class FrameAnimation implements IFrameAnimation, Serializable {
    protected double start;
    protected double end;
    protected boolean initialized;
    protected Interpolator interpolator = new LinearInterpolation();

    public FrameAnimation(double start, double end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public void update(double value) {
        float transformInterpolator = (float) transformInterpolator(value);
        if (isVaildData(transformInterpolator)) {
            // Set before initAnimation so that setup runs on the first in-range update only, not
            // at construction.
            if (!initialized) {
                initialized = true;
                initAnimation();
            }
            applyTransformation(interpolator.getInterpolation(transformInterpolator));
        }
    }

    @Override
    public double transformInterpolator(double input) {
        double[] interval = getAnimationInterval();
        // Example: window [0.2, 0.6] with input 0.4 gives (0.4 - 0.2) / 0.4 = 0.5. Input 0.7 gives
        // -1, which isVaildData rejects, so update does nothing.
        if (input < interval[0] || input > interval[1]) {
            return -1.0f;
        } else {
            double range = interval[1] - interval[0];
            double delta = input - interval[0];
            return delta / range;
        }
    }

    @Override
    public double[] getAnimationInterval() {
        return new double[]{start, end};
    }

    public abstract void initAnimation();

    public boolean isVaildData(double input) {
        return input >= 0f && input <= 1.0f;
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public Interpolator getInterpolator() {
        return interpolator;
    }
}
