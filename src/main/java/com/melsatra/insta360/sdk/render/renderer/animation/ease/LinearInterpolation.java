package com.melsatra.insta360.sdk.render.renderer.animation.ease;

import android.view.animation.Interpolator;

import java.io.Serializable;

/**
 * Progress passes through unchanged. Serializable, as the frame animations that hold it are.
 */
public class LinearInterpolation implements Interpolator, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public float getInterpolation(float input) {
        return input;
    }
}
