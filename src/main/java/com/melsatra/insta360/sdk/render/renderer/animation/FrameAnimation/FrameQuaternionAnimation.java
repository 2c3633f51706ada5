package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import java.io.Serializable;

import org.rajawali3d.math.Quaternion;

/**
 * An orientation turning from its start to its end by spherical interpolation.
 */
public class FrameQuaternionAnimation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Quaternion mTo;
    private final Quaternion mFrom;
    private Quaternion mCurrent;

    /**
     * The end orientation comes first, as all callers pass (toState, fromState).
     */
    public FrameQuaternionAnimation(Quaternion to, Quaternion from) {
        mTo = to.clone();
        mFrom = from.clone();
        mCurrent = from.clone();
    }

    public void applyTransformation(double t) {
        mCurrent = Quaternion.slerpAndCreate(mFrom, mTo, t);
    }

    public Quaternion getCurrentQuaternion() {
        return mCurrent.clone();
    }
}
