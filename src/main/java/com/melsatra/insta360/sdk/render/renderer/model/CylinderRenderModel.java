package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.vector.Vector3;

/**
 * An arc of a cylinder around the camera showing the part of an equirectangular source that
 * spans angleFraction of a full turn, as tall as that part's aspect ratio asks.
 */
public class CylinderRenderModel extends RenderModel {

    private static final int COLS = 64;

    private final float mAngleFraction;
    private final float mRadius;

    /**
     * @param angleFraction the share of the full turn the arc spans, 0.5 for 180 degrees
     * @param radius        the cylinder's radius, in units
     * @param offsetY       how far the arc is moved up
     */
    public CylinderRenderModel(String rendererId, float angleFraction, float radius, float offsetY) {
        super(rendererId);
        mAngleFraction = angleFraction;
        mRadius = radius;
        setY(offsetY);
    }

    @Override
    protected Camera createCamera() {
        return new Camera();
    }

    @Override
    protected String getMeshName() {
        return "cylinder";
    }

    @Override
    protected void buildMesh(Object3D mesh, ISource source) {
        double arc = 2 * Math.PI * mAngleFraction;
        // the shown part is 2 * fraction times as wide as tall, as the whole image is 2:1
        double height = arc * mRadius / (2 * mAngleFraction);
        float[] vertices = new float[(COLS + 1) * 2 * 3];
        float[] normals = new float[vertices.length];
        float[] uv = new float[(COLS + 1) * 2 * 2];
        int i = 0;
        for (int r = 0; r <= 1; r++) {
            for (int c = 0; c <= COLS; c++) {
                double s = (double) c / COLS;
                Vector3 dir = direction((s - 0.5) * arc, 0);
                vertices[i * 3] = (float) (dir.x * mRadius);
                vertices[i * 3 + 1] = (float) ((0.5 - r) * height);
                vertices[i * 3 + 2] = (float) (dir.z * mRadius);
                normals[i * 3] = (float) -dir.x;
                normals[i * 3 + 2] = (float) -dir.z;
                uv[i * 2] = (float) (0.5 + (s - 0.5) * mAngleFraction);
                uv[i * 2 + 1] = r;
                i++;
            }
        }
        setMeshData(mesh, vertices, normals, uv, null, gridIndices(COLS, 1));
    }

    /** Where the ray leaves the cylinder; its far point when it runs along the axis. */
    @Override
    protected Vector3 surfacePoint(Vector3 origin, Vector3 direction) {
        double a = direction.x * direction.x + direction.z * direction.z;
        double b = origin.x * direction.x + origin.z * direction.z;
        double c = origin.x * origin.x + origin.z * origin.z - mRadius * mRadius;
        double d = b * b - a * c;
        double t = a > 0 && d >= 0 ? (-b + Math.sqrt(d)) / a : mRadius;
        return origin.clone().add(direction.clone().multiply(t));
    }
}
