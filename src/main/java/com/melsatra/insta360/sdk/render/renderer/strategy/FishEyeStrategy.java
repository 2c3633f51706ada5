package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * The plain view from inside the sphere: the camera at its centre with a moderate field of view.
 */
public class FishEyeStrategy extends BaseRenderEffectStrategy {

    private static final long serialVersionUID = 1L;

    public FishEyeStrategy() {
        super();
    }

    public FishEyeStrategy(double fov, double distance) {
        super();
        mNormalFov = fov;
        mNormalDistance = distance;
    }

    @Override
    protected void initParams() {
        mNormalFov = 90;
        mNormalMinFov = 30;
        mNormalMaxFov = 120;
        mVRFov = 90;
        mVRMinFov = 60;
        mVRMaxFov = 100;
        mNormalDistance = 0;
        mNormalMinDistance = 0;
        mNormalMaxDistance = 400;
        mVRDistance = 0;
        mVRMinDistance = 0;
        mVRMaxDistance = 0;
    }
}
