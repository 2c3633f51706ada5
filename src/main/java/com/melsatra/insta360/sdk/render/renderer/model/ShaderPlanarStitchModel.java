package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.vector.Vector3;

/**
 * A 4 x 2 plane stitching a dual-fisheye source into an equirectangular view in its shader: the
 * mesh carries plane coordinates only, and the lens coordinates of a point come from
 * getTexCoord.
 */
public class ShaderPlanarStitchModel extends PlanarRenderModel {

    private FishEyeMode mLenses;

    public ShaderPlanarStitchModel(String rendererId) {
        this(rendererId, 16, 32);
    }

    /**
     * @param rows rows of the mesh; denser meshes follow rolling-shutter matrices better
     * @param cols columns of the mesh
     */
    public ShaderPlanarStitchModel(String rendererId, int rows, int cols) {
        super(rendererId, 4f, 2f, rows, cols);
    }

    @Override
    protected void buildMesh(Object3D mesh, ISource source) {
        mLenses = parseLenses(source);
        super.buildMesh(mesh, source);
    }

    /**
     * @param vertex  a point of the plane mesh
     * @param channel 1 for lens 0, 0 for lens 1
     * @return its coordinates (u, v, 0) in that lens
     */
    @Override
    public Vector3 getTexCoord(Vector3 vertex, int channel) {
        if (mLenses == null) {
            mLenses = parseLenses(null);
        }
        double s = vertex.x / mWidth + 0.5;
        double t = 0.5 - vertex.y / mHeight;
        float[] uv = new float[2];
        lensTexCoord(mLenses, channel == 0 ? 1 : 0, direction((s - 0.5) * 2 * Math.PI, (0.5 - t) * Math.PI), uv, 0);
        return new Vector3(uv[0], uv[1], 0);
    }
}
