package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.vo.FishEyeMode;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.vector.Vector3;

/**
 * A model that shows its source on a sphere around the camera.
 */
public abstract class SphericalRenderModel extends RenderModel {

    public static final double RADIUS = 1000;

    protected final int mRows;
    protected final int mCols;

    public SphericalRenderModel(String rendererId, int rows, int cols) {
        super(rendererId);
        mRows = rows;
        mCols = cols;
    }

    @Override
    protected Camera createCamera() {
        return new Camera();
    }

    @Override
    protected String getMeshName() {
        return "sphere";
    }

    /**
     * Builds the sphere in rows of latitude from the top and columns of longitude from the back.
     * Without lenses texture set 1 maps the source as equirectangular; with lenses set 1 and 2
     * hold the coordinates in lens 0 and lens 1.
     */
    protected void buildSphere(Object3D mesh, FishEyeMode lenses) {
        int count = (mRows + 1) * (mCols + 1);
        float[] vertices = new float[count * 3];
        float[] normals = new float[count * 3];
        float[] uv = new float[count * 2];
        float[] uv2 = lenses != null ? new float[count * 2] : null;
        int i = 0;
        for (int r = 0; r <= mRows; r++) {
            double lat = Math.PI / 2 - Math.PI * r / mRows;
            for (int c = 0; c <= mCols; c++) {
                Vector3 dir = direction(-Math.PI + 2 * Math.PI * c / mCols, lat);
                vertices[i * 3] = (float) (dir.x * RADIUS);
                vertices[i * 3 + 1] = (float) (dir.y * RADIUS);
                vertices[i * 3 + 2] = (float) (dir.z * RADIUS);
                normals[i * 3] = (float) -dir.x;
                normals[i * 3 + 1] = (float) -dir.y;
                normals[i * 3 + 2] = (float) -dir.z;
                if (lenses == null) {
                    uv[i * 2] = (float) c / mCols;
                    uv[i * 2 + 1] = (float) r / mRows;
                } else {
                    lensTexCoord(lenses, 0, dir, uv, i * 2);
                    lensTexCoord(lenses, 1, dir, uv2, i * 2);
                }
                i++;
            }
        }
        setMeshData(mesh, vertices, normals, uv, uv2, gridIndices(mCols, mRows));
    }

    /** Where the ray leaves the sphere; its far point when it misses it. */
    @Override
    protected Vector3 surfacePoint(Vector3 origin, Vector3 direction) {
        double b = origin.dot(direction);
        double c = origin.dot(origin) - RADIUS * RADIUS;
        double d = b * b - c;
        double t = d >= 0 ? -b + Math.sqrt(d) : RADIUS;
        return origin.clone().add(direction.clone().multiply(t));
    }
}
