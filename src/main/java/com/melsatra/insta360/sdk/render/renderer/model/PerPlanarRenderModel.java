package com.melsatra.insta360.sdk.render.renderer.model;

/**
 * A plane showing the part of an equirectangular source that spans angleFraction of a full turn
 * around its middle, keeping that part's aspect ratio.
 */
public class PerPlanarRenderModel extends PlanarRenderModel {

    private final float mAngleFraction;

    /**
     * @param angleFraction the share of the full turn shown, 0.5 for 180 degrees
     * @param radius        half the plane's width, in units
     * @param offsetY       how far the plane is moved up
     */
    public PerPlanarRenderModel(String rendererId, float angleFraction, float radius, float offsetY) {
        super(rendererId, 2 * radius, radius / angleFraction, 1, 1);
        mAngleFraction = angleFraction;
        setY(offsetY);
    }

    @Override
    protected void texCoordAt(double s, double t, float[] uv, float[] uv2, int offset) {
        uv[offset] = (float) (0.5 + (s - 0.5) * mAngleFraction);
        uv[offset + 1] = (float) t;
    }
}
