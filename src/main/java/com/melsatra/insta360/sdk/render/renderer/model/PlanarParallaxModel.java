package com.melsatra.insta360.sdk.render.renderer.model;

/**
 * A square 2 x 2 plane showing the whole source, for square outputs.
 */
public class PlanarParallaxModel extends PlanarRenderModel {

    public PlanarParallaxModel(String rendererId) {
        super(rendererId, 2f, 2f, 1, 1);
    }
}
