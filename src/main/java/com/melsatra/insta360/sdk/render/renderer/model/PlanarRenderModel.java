package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.cameras.OrthographicCamera;
import org.rajawali3d.math.vector.Vector3;

/**
 * A model that shows its source on a flat plane of width x height units, seen straight on by an
 * orthographic camera showing the whole plane. The plane lies PLANE_DISTANCE in front of the
 * camera's start. The pre and post matrices turn the source on the plane through the texture
 * matrix.
 */
public abstract class PlanarRenderModel extends RenderModel {

    public static final double PLANE_DISTANCE = 10;

    protected float mWidth;
    protected float mHeight;
    protected final int mRows;
    protected final int mCols;

    public PlanarRenderModel(String rendererId, float width, float height, int rows, int cols) {
        super(rendererId);
        mWidth = width;
        mHeight = height;
        mRows = rows;
        mCols = cols;
        setZ(-PLANE_DISTANCE);
        ((OrthographicCamera) mCamera).setDstWidthAndHeight(width, height);
    }

    @Override
    protected Camera createCamera() {
        return new OrthographicCamera();
    }

    @Override
    protected String getMeshName() {
        return "plane";
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * The texture coordinates, in set 1 at uv and, when it is not null, set 2 at uv2, of the
     * plane point s (0 left to 1 right), t (0 top to 1 bottom).
     */
    protected void texCoordAt(double s, double t, float[] uv, float[] uv2, int offset) {
        uv[offset] = (float) s;
        uv[offset + 1] = (float) t;
    }

    /** Whether texCoordAt fills a second set. */
    protected boolean hasSecondTexCoords() {
        return false;
    }

    @Override
    protected void buildMesh(Object3D mesh, ISource source) {
        int count = (mRows + 1) * (mCols + 1);
        float[] vertices = new float[count * 3];
        float[] normals = new float[count * 3];
        float[] uv = new float[count * 2];
        float[] uv2 = hasSecondTexCoords() ? new float[count * 2] : null;
        int i = 0;
        for (int r = 0; r <= mRows; r++) {
            double t = (double) r / mRows;
            for (int c = 0; c <= mCols; c++) {
                double s = (double) c / mCols;
                vertices[i * 3] = (float) ((s - 0.5) * mWidth);
                vertices[i * 3 + 1] = (float) ((0.5 - t) * mHeight);
                normals[i * 3 + 2] = 1;
                texCoordAt(s, t, uv, uv2, i * 2);
                i++;
            }
        }
        setMeshData(mesh, vertices, normals, uv, uv2, gridIndices(mCols, mRows));
    }

    @Override
    protected void applyMatrices() {
        if (mCurTexture != null) {
            mCurTexture.setTextureMatrix(mPreMatrix.clone().multiply(mPostMatrix));
        }
        if (mSecondaryTexture != null) {
            mSecondaryTexture.setTextureMatrix(mPreMatrix.clone().multiply(mPostMatrix));
        }
    }

    /** Where the ray meets the plane; its origin when it runs along it. */
    @Override
    protected Vector3 surfacePoint(Vector3 origin, Vector3 direction) {
        if (direction.z == 0) {
            return origin.clone();
        }
        double t = (getZ() - origin.z) / direction.z;
        return origin.clone().add(direction.clone().multiply(t));
    }
}
