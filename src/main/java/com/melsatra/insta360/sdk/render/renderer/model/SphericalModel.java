/*
 * Fixes the sphere grid at 32 rows by 64 columns.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;

import org.rajawali3d.Object3D;

/**
 * A sphere showing an equirectangular (already stitched) source.
 */
public class SphericalModel extends SphericalRenderModel {

    public SphericalModel(String rendererId) {
        super(rendererId, 32, 64);
    }

    @Override
    protected void buildMesh(Object3D mesh, ISource source) {
        // Null lenses make buildSphere map texture set 1 by grid position, so the source is
        // unused.
        buildSphere(mesh, null);
    }
}
