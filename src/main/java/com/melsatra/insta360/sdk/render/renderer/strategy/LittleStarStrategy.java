package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * The little-planet view: a wide field of view from near the sphere's surface, looking down.
 */
public class LittleStarStrategy extends BaseRenderEffectStrategy {

    private static final long serialVersionUID = 1L;

    public LittleStarStrategy() {
        super();
    }

    /**
     * A negative VR value keeps the default one.
     */
    public LittleStarStrategy(double normalFov, double normalDistance, double vrFov, double vrDistance, double degreeX) {
        super();
        mNormalFov = normalFov;
        mNormalDistance = normalDistance;
        if (vrFov >= 0) {
            mVRFov = vrFov;
        }
        if (vrDistance >= 0) {
            mVRDistance = vrDistance;
        }
        mDegreeX = degreeX;
    }

    @Override
    protected void initParams() {
        mNormalFov = 120;
        mNormalMinFov = 60;
        mNormalMaxFov = 150;
        mVRFov = 100;
        mVRMinFov = 60;
        mVRMaxFov = 120;
        mNormalDistance = 800;
        mNormalMinDistance = 400;
        mNormalMaxDistance = 1000;
        mVRDistance = 400;
        mVRMinDistance = 0;
        mVRMaxDistance = 800;
        mDegreeX = 90;
    }
}
