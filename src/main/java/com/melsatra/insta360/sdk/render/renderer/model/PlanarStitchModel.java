package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;

import org.rajawali3d.Object3D;

/**
 * A 4 x 2 plane showing a dual-fisheye source stitched into an equirectangular view; texture
 * sets 1 and 2 hold each vertex's coordinates in lens 0 and lens 1.
 */
public class PlanarStitchModel extends PlanarRenderModel {

    protected FishEyeMode mLenses;

    public PlanarStitchModel(String rendererId) {
        super(rendererId, 4f, 2f, 32, 64);
    }

    @Override
    protected void buildMesh(Object3D mesh, ISource source) {
        mLenses = parseLenses(source);
        super.buildMesh(mesh, source);
    }

    @Override
    protected boolean hasSecondTexCoords() {
        return true;
    }

    @Override
    protected void texCoordAt(double s, double t, float[] uv, float[] uv2, int offset) {
        lensTexCoord(mLenses, 0, direction((s - 0.5) * 2 * Math.PI, (0.5 - t) * Math.PI), uv, offset);
        lensTexCoord(mLenses, 1, direction((s - 0.5) * 2 * Math.PI, (0.5 - t) * Math.PI), uv2, offset);
    }
}
