package com.melsatra.insta360.sdk.render.renderer.model;

/**
 * A 4 x 2 plane showing each lens of a dual-fisheye source unwrapped on its own half: lens 0 on
 * the left, lens 1 on the right, each centred on its axis.
 */
public class DoublePlanarStitchModel extends PlanarStitchModel {

    public DoublePlanarStitchModel(String rendererId) {
        super(rendererId);
    }

    @Override
    protected void texCoordAt(double s, double t, float[] uv, float[] uv2, int offset) {
        boolean left = s < 0.5;
        double lon = left ? (s - 0.25) * 2 * Math.PI : (s - 0.75) * 2 * Math.PI + Math.PI;
        int lens = left ? 0 : 1;
        lensTexCoord(mLenses, lens, direction(lon, (0.5 - t) * Math.PI), uv, offset);
        lensTexCoord(mLenses, lens, direction(lon, (0.5 - t) * Math.PI), uv2, offset);
    }
}
