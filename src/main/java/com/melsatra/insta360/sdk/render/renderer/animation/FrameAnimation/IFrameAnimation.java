package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import android.view.animation.Interpolator;

/**
 * One animation driven by Animator's progress (0 to 1).
 */
public interface IFrameAnimation {

    /**
     * Called by Animator with its global progress.
     */
    void update(double value);

    /**
     * @return the progress within this animation's own interval, or -1 outside it
     */
    double transformInterpolator(double input);

    /**
     * @return {start, end} of this animation within the animator's progress
     */
    double[] getAnimationInterval();

    /**
     * Applies the animation at its own, interpolated progress t (0 to 1).
     */
    void applyTransformation(double t);

    void setInterpolator(Interpolator interpolator);

    Interpolator getInterpolator();
}
