/*
 * Defines the crystal-ball limits; the two-argument constructor sets the normal field of view and
 * distance after super(), leaving the VR values and every limit at these defaults.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * The crystal-ball view: the camera outside the sphere, which is seen whole.
 */
public class MagicBallStrategy extends BaseRenderEffectStrategy {

    private static final long serialVersionUID = 1L;

    public MagicBallStrategy() {
        super();
    }

    /**
     * The given values are not clamped to the min and max limits here.
     */
    public MagicBallStrategy(double fov, double distance) {
        super();
        mNormalFov = fov;
        mNormalDistance = distance;
    }

    @Override
    protected void initParams() {
        mNormalFov = 60;
        mNormalMinFov = 30;
        mNormalMaxFov = 100;
        mVRFov = 60;
        mVRMinFov = 40;
        mVRMaxFov = 90;
        mNormalDistance = 2400;
        mNormalMinDistance = 1500;
        mNormalMaxDistance = 3000;
        mVRDistance = 2400;
        mVRMinDistance = 1500;
        mVRMaxDistance = 3000;
    }
}
