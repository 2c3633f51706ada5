package com.melsatra.insta360.sdk.render.renderer.model;

import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.FishEyeModeFactory;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerManager;

import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * A model the renderer shows its source on, with the camera it is seen through. Its nodes nest
 * as model > layer 0 (gestures, VR) > layer 1 (anti-shake) > last node, which holds the mesh and
 * the stickers. The pre matrix (the user's view) and the post matrix (gyro correction) turn the
 * mesh. Directions use Y up; the middle of the source image faces -Z.
 */
public abstract class RenderModel extends Object3D {

    private static final String TAG = "RenderModel";

    protected final String mRendererId;
    protected final Camera mCamera;
    protected final Object3D[] mLayers = {new Object3D(), new Object3D()};
    protected final Object3D mLastNode = new Object3D();
    protected Object3D mMesh;
    protected ATexture mCurTexture;
    protected ATexture mSecondaryTexture;
    protected Matrix4 mPreMatrix = new Matrix4();
    protected Matrix4 mPostMatrix = new Matrix4();
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;
    private final StickerManager mStickerManager;
    private boolean mHasBuild;
    private boolean mDrawElement = true;
    private boolean mMeshBackSided;

    public RenderModel(String rendererId) {
        mRendererId = rendererId;
        addChild(mLayers[0]);
        mLayers[0].addChild(mLayers[1]);
        mLayers[1].addChild(mLastNode);
        mCamera = createCamera();
        mStickerManager = new StickerManager(this);
    }

    protected abstract Camera createCamera();

    /** The name and tag of the mesh, "sphere" or "plane". */
    protected abstract String getMeshName();

    /** Sets the mesh's geometry for the source, which is null while none is known. */
    protected abstract void buildMesh(Object3D mesh, ISource source);

    public void buildModel(BasePanoRenderer renderer, ISource source) {
        if (renderer != null && renderer.getDefaultViewportWidth() > 0 && mSurfaceWidth == 0) {
            onSurfaceSizeChanged(renderer.getDefaultViewportWidth(), renderer.getDefaultViewportHeight());
        }
        if (mMesh == null) {
            mMesh = new Object3D();
            mMesh.setName(getMeshName());
            mMesh.setTag(getMeshName());
            mMesh.setBackSided(mMeshBackSided);
            mMesh.setMaterial(new Material(mRendererId));
            mLastNode.addChild(mMesh);
        }
        buildMesh(mMesh, source);
        applyMatrices();
        try {
            applyTextures();
        } catch (ATexture.b e) {
            Log.e(TAG, "buildModel: " + e.getMessage());
        }
        mHasBuild = true;
    }

    /**
     * Rebuilds the mesh for a source whose offset changed.
     */
    public void updateModel(BasePanoRenderer renderer, ISource source) {
        if (mMesh == null) {
            buildModel(renderer, source);
        } else {
            buildMesh(mMesh, source);
        }
    }

    public boolean hasBuild() {
        return mHasBuild;
    }

    public void deInit() {
        destroy();
    }

    /**
     * Drops the mesh and the stickers; the model can be built again.
     */
    @Override
    public void destroy() {
        mStickerManager.removeAllStickers();
        if (mMesh != null) {
            mLastNode.removeChild(mMesh);
            mMesh.destroy();
            mMesh = null;
        }
        mHasBuild = false;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public ATexture getCurTexture() {
        return mCurTexture;
    }

    public void updateTexture(ATexture texture) {
        updateTexture(texture, null);
    }

    /**
     * @param secondary the second stream's texture, or null
     */
    public void updateTexture(ATexture primary, ATexture secondary) {
        mCurTexture = primary;
        mSecondaryTexture = secondary;
        if (mMesh != null) {
            try {
                applyTextures();
            } catch (ATexture.b e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    public void updateTextureCatchException(ATexture texture) {
        updateTextureCatchException(texture, null);
    }

    public void updateTextureCatchException(ATexture primary, ATexture secondary) {
        try {
            updateTexture(primary, secondary);
        } catch (RuntimeException e) {
            Log.e(TAG, "updateTexture: " + e.getMessage());
        }
    }

    protected void applyTextures() throws ATexture.b {
        Material material = mMesh.getMaterial();
        material.clearTexture();
        if (mCurTexture != null) {
            material.addTexture(mCurTexture);
        }
        if (mSecondaryTexture != null) {
            material.addTexture(mSecondaryTexture);
        }
        applyMatrices();
    }

    /** Turns the mesh by pre * post. */
    protected void applyMatrices() {
        if (mMesh != null) {
            mMesh.setRotation(mPreMatrix.clone().multiply(mPostMatrix));
        }
    }

    public Object3D getLastNode() {
        return mLastNode;
    }

    /**
     * @return layer 0 (gestures, VR), layer 1 (anti-shake), or the last node for any other index
     */
    public Object3D getLayerAt(int index) {
        return index >= 0 && index < mLayers.length ? mLayers[index] : mLastNode;
    }

    public Matrix4 getPreMatrix() {
        return mPreMatrix;
    }

    public Matrix4 getPostMatrix() {
        return mPostMatrix;
    }

    /** A null matrix is the identity. */
    public void setPreMatrix(Matrix4 matrix) {
        mPreMatrix = matrix == null ? new Matrix4() : matrix.clone();
        applyMatrices();
    }

    /** A null matrix is the identity. */
    public void setPostMatrix(Matrix4 matrix) {
        mPostMatrix = matrix == null ? new Matrix4() : matrix.clone();
        applyMatrices();
    }

    public StickerManager getStickerManager() {
        return mStickerManager;
    }

    /** Whether the stickers are drawn. */
    public boolean needDrawElement() {
        return mDrawElement;
    }

    public void setDrawElement(boolean draw) {
        mDrawElement = draw;
        for (int i = 0; i < mLastNode.getNumChildren(); i++) {
            Object3D child = mLastNode.getChildAt(i);
            if (child != mMesh) {
                child.setVisible(draw);
            }
        }
    }

    /** Whether the mesh shows its inside. */
    @Override
    public void setBackSided(boolean backSided) {
        mMeshBackSided = backSided;
        if (mMesh != null) {
            mMesh.setBackSided(backSided);
        }
    }

    public void onSurfaceSizeChanged(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * The point of the near plane under the window point (x, y), top-left origin, of viewport
     * {x, y, width, height}, and the point of the model's surface seen there.
     *
     * @return the two points, or an empty stack for an empty viewport
     */
    public Stack<Vector3> screenPointTo3D(double x, double y, int[] viewport) {
        Stack<Vector3> points = new Stack<>();
        if (viewport[2] <= 0 || viewport[3] <= 0) {
            return points;
        }
        mCamera.setProjectionMatrix(viewport[2], viewport[3]);
        Matrix4 inverse = mCamera.getProjectionMatrix().clone().multiply(mCamera.getViewMatrix()).inverse();
        double nx = (x - viewport[0]) / viewport[2] * 2 - 1;
        double ny = 1 - (y - viewport[1]) / viewport[3] * 2;
        Vector3 near = unproject(inverse, nx, ny, -1);
        Vector3 direction = unproject(inverse, nx, ny, 1).subtract(near);
        direction.normalize();
        points.push(near);
        points.push(surfacePoint(near, direction));
        return points;
    }

    private static Vector3 unproject(Matrix4 inverse, double x, double y, double z) {
        double[] m = inverse.getDoubleValues();
        double w = m[3] * x + m[7] * y + m[11] * z + m[15];
        return new Vector3((m[0] * x + m[4] * y + m[8] * z + m[12]) / w,
                (m[1] * x + m[5] * y + m[9] * z + m[13]) / w,
                (m[2] * x + m[6] * y + m[10] * z + m[14]) / w);
    }

    /** The point of the surface the ray from origin along direction (a unit vector) meets. */
    protected abstract Vector3 surfacePoint(Vector3 origin, Vector3 direction);

    /** Whether other is a model of the same class. */
    public boolean typeEquals(RenderModel other) {
        return other != null && other.getClass() == getClass();
    }

    /** Looks in the last node too, where the mesh and the stickers are. */
    @Override
    public Object3D getChildByName(String name) {
        Object3D child = super.getChildByName(name);
        return child != null ? child : mLastNode.getChildByName(name);
    }

    @Override
    public Object3D getChildByTag(String tag) {
        Object3D child = super.getChildByTag(tag);
        return child != null ? child : mLastNode.getChildByTag(tag);
    }

    /** The unit direction of longitude lon and latitude lat (radians); lon 0 faces -Z. */
    protected static Vector3 direction(double lon, double lat) {
        return new Vector3(Math.cos(lat) * Math.sin(lon), Math.sin(lat), -Math.cos(lat) * Math.cos(lon));
    }

    /**
     * The lenses of a dual-fisheye source, from its offset; without one, two lenses side by side
     * filling the image.
     */
    protected static FishEyeMode parseLenses(ISource source) {
        String offset = source != null && source.hasOffset() ? source.getOffset() : null;
        if (!TextUtils.isEmpty(offset)) {
            try {
                FishEyeMode mode = FishEyeMode.parseOffset(offset);
                if (mode != null && mode.getLensCount() >= 2) {
                    return mode;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "bad offset " + offset);
            }
        }
        int width = source != null && source.getWidth() > 0 ? source.getWidth() : 2;
        int height = source != null && source.getHeight() > 0 ? source.getHeight() : 1;
        FishEyeMode mode = FishEyeModeFactory.create(2, 0, 1);
        for (int i = 0; i < 2; i++) {
            IFishEyeLens lens = mode.getLens(i);
            lens.setCenterX(width * (1 + 2 * i) / 4f);
            lens.setCenterY(height / 2f);
            lens.setCenterR(Math.min(width / 4f, height / 2f));
            lens.setOriginWidth(width);
            lens.setOriginHeight(height);
        }
        return mode;
    }

    /**
     * Writes the texture coordinates (u, v) of the unit direction dir in lens index of mode into
     * out at offset. Lens 0 looks along -Z and lens 1 along +Z, each turned by its yaw, pitch and
     * roll.
     */
    protected static void lensTexCoord(FishEyeMode mode, int index, Vector3 dir, float[] out, int offset) {
        IFishEyeLens lens = mode.getLens(index);
        Quaternion rotation = new Quaternion().fromEuler(lens.getYawAngle() + (index == 0 ? 0 : 180),
                lens.getPitchAngle(), lens.getRollAngle());
        Vector3 local = dir.clone().transform(rotation.inverse());
        double theta = Math.acos(Math.max(-1, Math.min(1, -local.z)));
        double phi = Math.atan2(local.y, local.x);
        double r = lens.map(theta / Math.toRadians(lens.getFieldOfView() / 2.0)) * lens.getCenterR();
        out[offset] = (float) ((lens.getCenterX() + r * Math.cos(phi)) / lens.getOriginWidth());
        out[offset + 1] = (float) ((lens.getCenterY() - r * Math.sin(phi)) / lens.getOriginHeight());
    }

    /** Indices of a grid of (cols + 1) x (rows + 1) vertices, row by row, two triangles a cell. */
    protected static int[] gridIndices(int cols, int rows) {
        int[] indices = new int[cols * rows * 6];
        int i = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int a = r * (cols + 1) + c;
                int b = a + cols + 1;
                indices[i++] = a;
                indices[i++] = b;
                indices[i++] = a + 1;
                indices[i++] = a + 1;
                indices[i++] = b;
                indices[i++] = b + 1;
            }
        }
        return indices;
    }

    protected static void setMeshData(Object3D mesh, float[] vertices, float[] normals, float[] texCoords,
                                      float[] texCoords2, int[] indices) {
        mesh.setData(vertices, GLES20.GL_STATIC_DRAW, normals, GLES20.GL_STATIC_DRAW, texCoords, GLES20.GL_STATIC_DRAW,
                null, GLES20.GL_STATIC_DRAW, indices, GLES20.GL_STATIC_DRAW, true);
        if (texCoords2 != null) {
            mesh.getGeometry().setTextureCoords2(texCoords2);
        }
    }
}
