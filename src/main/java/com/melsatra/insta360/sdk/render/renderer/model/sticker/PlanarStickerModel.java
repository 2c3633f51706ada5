/*
 * Turns a sticker's image size, angle, rotation and centre into one flat textured quad just above
 * the plane, rebuilt by buildGeometry whenever these change. StickerManager calls initModel, which
 * copies the model's matrices and builds the quad, then initMaterial, which attaches the texture.
 * Texture updates and centre changes rebuild the quad, so its height always follows the newest
 * image's aspect ratio.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * A sticker on a planar model of planeWidth x planeHeight units: a quad as wide as angle / 360
 * of the plane, in the image's aspect ratio, turned by rotation degrees. Its centre (x, y in
 * -1..1) puts it between the plane's edges: (0, -1) sits it on the bottom edge.
 */
public class PlanarStickerModel extends Object3D implements ISticker {

    private static final String TAG = "PlanarStickerModel";
    /** Keeps the sticker just in front of the plane. */
    private static final float LIFT = 0.01f;

    protected final String mRendererKey;
    protected final int mPlaneWidth;
    protected final int mPlaneHeight;
    protected int mImageWidth;
    protected int mImageHeight;
    protected double mAngle;
    protected float mRotation;
    protected float mAlpha;
    protected ATexture mTexture;
    /**
     * Centre as a fraction of the free space on each axis; buildGeometry reads only x and y.
     */
    protected Vector3 mRotationCenter = new Vector3(0, 0, 0);
    protected Matrix4 mPreMatrix = new Matrix4();
    protected Matrix4 mPostMatrix = new Matrix4();

    /**
     * @param halfDiagonal the image's half diagonal in pixels; the quad follows the image's size
     */
    public PlanarStickerModel(String rendererKey, int planeWidth, int planeHeight, int imageWidth, int imageHeight,
                              float halfDiagonal, double angle, float rotation, float alpha, ATexture texture) {
        // Only stores the values; no geometry or material exists until initModel and initMaterial
        // run.
        mRendererKey = rendererKey;
        mPlaneWidth = planeWidth;
        mPlaneHeight = planeHeight;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mAngle = angle;
        mRotation = rotation;
        mAlpha = alpha;
        mTexture = texture;
    }

    @Override
    public ATexture getTexture() {
        return mTexture;
    }

    @Override
    public boolean isLogoMode() {
        return false;
    }

    @Override
    public ATexture updateTexture(Context context, int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        return updateTexture(new Texture(mRendererKey, "sticker_p_" + System.currentTimeMillis(), bitmap),
                bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public ATexture updateTexture(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A file that does not decode leaves the current texture and quad unchanged.
        if (bitmap == null) {
            Log.e(TAG, "Could not decode sticker image: " + path);
            return mTexture;
        }
        return updateTexture(new Texture(mRendererKey, "sticker_p_" + System.currentTimeMillis(), bitmap),
                bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The old texture is freed; the quad takes the new image's aspect ratio.
     */
    @Override
    public ATexture updateTexture(ATexture texture, int width, int height) {
        texture.shouldRecycle(true);
        ATexture old = mTexture;
        mTexture = texture;
        mImageWidth = width;
        mImageHeight = height;
        // Before initMaterial there is no material, and initMaterial adds the current texture
        // itself later.
        if (getMaterial() != null) {
            getMaterial().clearTexture();
            addTextureToMaterial();
        }
        // Passing the texture already in use keeps it instead of removing it from the manager.
        if (old != null && old != texture) {
            TextureManager.getInstance(mRendererKey).taskReset(old);
            TextureManager.getInstance(mRendererKey).removeTexture(old);
        }
        buildGeometry();
        return texture;
    }

    @Override
    public void initModel(RenderModel renderModel) {
        // Copies, so later changes to the model's matrices leave the sticker's own unchanged.
        mPreMatrix = renderModel.getPreMatrix().clone();
        mPostMatrix = renderModel.getPostMatrix().clone();
        buildGeometry();
    }

    @Override
    public void initMaterial() {
        // Only the first call builds a material, so the texture is never added twice.
        if (getMaterial() == null) {
            Material material = new Material(mRendererKey);
            material.setColorInfluence(0);
            setMaterial(material);
            addTextureToMaterial();
        }
    }

    private void addTextureToMaterial() {
        // With no texture the material stays empty.
        if (mTexture == null) {
            return;
        }
        try {
            getMaterial().addTexture(mTexture);
        } catch (ATexture.b e) {
            Log.e(TAG, e.getMessage());
        }
    }

    protected void buildGeometry() {
        // Example: a 4 x 2 plane, angle 90 and a 200 x 100 image give w = 4 * 90 / 360 = 1 and h =
        // 0.5; with centre (0, -1), y = -1 * (2 - 0.5) / 2 = -0.75, so the quad's bottom edge sits
        // at -1. An image width of 0 gives a square.
        float w = (float) (mPlaneWidth * mAngle / 360.0);
        float h = mImageWidth > 0 ? w * mImageHeight / mImageWidth : w;
        float[] vertices = {-w / 2, h / 2, 0, w / 2, h / 2, 0, -w / 2, -h / 2, 0, w / 2, -h / 2, 0};
        float[] normals = {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
        float[] uv = {0, 0, 1, 0, 0, 1, 1, 1};
        // Triangles (top-left, bottom-left, top-right) and (top-right, bottom-left, bottom-right)
        // wind counter-clockwise seen from +z, matching the normals.
        setData(vertices, GLES20.GL_STATIC_DRAW, normals, GLES20.GL_STATIC_DRAW, uv, GLES20.GL_STATIC_DRAW,
                null, GLES20.GL_STATIC_DRAW, new int[]{0, 2, 1, 1, 2, 3}, GLES20.GL_STATIC_DRAW, true);
        setX(mRotationCenter.x * (mPlaneWidth - w) / 2);
        setY(mRotationCenter.y * (mPlaneHeight - h) / 2);
        setZ(LIFT);
        // The angle is negated, so a positive rotation turns the quad clockwise as seen from +z.
        setOrientation(new Quaternion().fromAngleAxis(Vector3.Z, -mRotation));
    }

    @Override
    public void setPreMatrix(Matrix4 matrix) {
        mPreMatrix = matrix;
    }

    @Override
    public void setPostMatrix(Matrix4 matrix) {
        mPostMatrix = matrix.clone();
    }

    @Override
    public void setRotationCenter(Vector3 rotationCenter) {
        mRotationCenter = rotationCenter.clone();
        // Before initModel there are no vertices, so the centre is only stored and used by the
        // first build.
        if (getGeometry().getVertices() != null) {
            buildGeometry();
        }
    }
}
