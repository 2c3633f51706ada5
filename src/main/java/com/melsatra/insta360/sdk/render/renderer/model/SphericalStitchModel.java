package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;

import org.rajawali3d.Object3D;

/**
 * A sphere stitched from a dual-fisheye source by the lens offset of the source.
 */
public class SphericalStitchModel extends SphericalRenderModel {

    public SphericalStitchModel(String rendererId) {
        this(rendererId, 32, 64);
    }

    /**
     * @param rows rings of latitude; denser meshes follow rolling-shutter matrices better
     * @param cols columns of longitude
     */
    public SphericalStitchModel(String rendererId, int rows, int cols) {
        super(rendererId, rows, cols);
    }

    @Override
    protected void buildMesh(Object3D mesh, ISource source) {
        buildSphere(mesh, parseLenses(source));
    }
}
