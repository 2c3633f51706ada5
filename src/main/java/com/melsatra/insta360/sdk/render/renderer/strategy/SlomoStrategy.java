package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * A narrow view from the centre of the sphere, close to a flat video's framing.
 */
public class SlomoStrategy extends BaseRenderEffectStrategy {

    private static final long serialVersionUID = 1L;

    @Override
    protected void initParams() {
        mNormalFov = 70;
        mNormalMinFov = 40;
        mNormalMaxFov = 100;
        mVRFov = 70;
        mVRMinFov = 40;
        mVRMaxFov = 100;
        mNormalDistance = 0;
        mNormalMinDistance = 0;
        mNormalMaxDistance = 0;
        mVRDistance = 0;
        mVRMinDistance = 0;
        mVRMaxDistance = 0;
    }
}
