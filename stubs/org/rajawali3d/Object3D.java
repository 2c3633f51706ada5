// Stand-in for the 3D engine's (modified Rajawali fork) scene object: geometry, material,
// children and the fork's helpers (tags, rolling-shutter matrices, screen projection). Rendering
// computes the matrices and runs the material's parameters; it issues no draw calls.
package org.rajawali3d;

import android.opengl.GLES20;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An object of the scene graph. Its model matrix is its parent's matrix times its own
 * translation, rotation and scale.
 */
public class Object3D extends ATransformable3D {

    public static boolean DEBUG = false;

    protected int mDrawingMode = GLES20.GL_TRIANGLES;
    protected Geometry3D mGeometry = new Geometry3D();
    protected Material mMaterial;
    protected String mName;
    protected Object mTag;
    protected final List<Object3D> mChildren = new CopyOnWriteArrayList<>();
    protected Matrix4 mMMatrix = new Matrix4();
    protected Matrix4 mParentMatrix;
    protected Matrix4 mMVPMatrix = new Matrix4();
    protected boolean mIsVisible = true;
    protected boolean mDoubleSided;
    protected boolean mBackSided;
    protected boolean mTransparent;
    protected boolean mEnableBlending;
    protected int mBlendFuncSFactor = GLES20.GL_SRC_ALPHA;
    protected int mBlendFuncDFactor = GLES20.GL_ONE_MINUS_SRC_ALPHA;
    protected int mColor;
    protected float[] mRSCMatrices;
    protected float[] mRSCMatrices2;
    protected boolean mVertexRSCEnabled;
    protected boolean mVertexRSC2Enabled;
    private boolean mVerticesDirty;
    private boolean mUVsDirty;
    private int mLastTexCoordIndex;

    /**
     * Draws this object and then its children.
     *
     * @param parentMatrix the parent's model matrix, or null at the top
     * @param sceneMaterial a material used instead of the objects' own, or null
     */
    public void render(Camera camera, Matrix4 projMatrix, Matrix4 vMatrix, Matrix4 parentMatrix, Material sceneMaterial) {
        if (!mIsVisible) {
            return;
        }
        if (mVerticesDirty) {
            mVerticesDirty = false;
            updateVertices();
        }
        if (mUVsDirty) {
            mUVsDirty = false;
            updateUVs();
        }
        calculateModelMatrix(parentMatrix);
        if (projMatrix != null && vMatrix != null) {
            mMVPMatrix = projMatrix.clone().multiply(vMatrix).multiply(mMMatrix);
        }
        Material material = sceneMaterial != null ? sceneMaterial : mMaterial;
        if (material != null) {
            material.applyParams();
        }
        for (Object3D child : mChildren) {
            child.render(camera, projMatrix, vMatrix, mMMatrix, sceneMaterial);
        }
    }

    /** Sets the model matrix from the parent's matrix (or none) and this object's placement. */
    public void calculateModelMatrix(Matrix4 parentMatrix) {
        mParentMatrix = parentMatrix;
        mMMatrix = getLocalMatrix();
        if (parentMatrix != null) {
            mMMatrix.leftMultiply(parentMatrix);
        }
    }

    public Matrix4 getParentMatrix() {
        return mParentMatrix;
    }

    public void destroy() {
        for (Object3D child : mChildren) {
            child.destroy();
        }
        mChildren.clear();
        mMaterial = null;
    }

    public void addChild(Object3D child) {
        mChildren.add(child);
    }

    public boolean removeChild(Object3D child) {
        return mChildren.remove(child);
    }

    public Object3D getChildAt(int index) {
        return mChildren.get(index);
    }

    public int getNumChildren() {
        return mChildren.size();
    }

    public Object3D getChildByName(String name) {
        for (Object3D child : mChildren) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public Object3D getChildByTag(String tag) {
        for (Object3D child : mChildren) {
            if (tag.equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public Geometry3D getGeometry() {
        return mGeometry;
    }

    public void setData(float[] vertices, int verticesUsage, float[] normals, int normalsUsage,
                        float[] textureCoords, int textureCoordsUsage, float[] colors, int colorsUsage,
                        int[] indices, int indicesUsage, boolean createVBOs) {
        mGeometry.setData(vertices, verticesUsage, normals, normalsUsage, textureCoords, textureCoordsUsage,
                colors, colorsUsage, indices, indicesUsage, createVBOs);
    }

    /** Has updateVertices run before the next draw. */
    public void setVerticesDirty(boolean dirty) {
        mVerticesDirty = dirty;
    }

    /** Has updateUVs run before the next draw. */
    public void setUVsDirty(boolean dirty) {
        mUVsDirty = dirty;
    }

    public void updateVertices() {
        // subclasses whose vertices change rebuild them here
    }

    protected void updateUVs() {
        // subclasses whose texture coordinates change rebuild them here
    }

    /**
     * The texture coordinates (u, v, 0) of the vertex at position vertex, from set 1 (channel 1)
     * or set 2 (channel 0) of the geometry; null when no vertex is there.
     */
    public Vector3 getTexCoord(Vector3 vertex, int channel) {
        FloatBuffer vertices = mGeometry.getVertices();
        FloatBuffer uvs = channel == 0 ? mGeometry.getTextureCoords2() : mGeometry.getTextureCoords();
        int count = mGeometry.getNumVertices();
        if (vertices == null || uvs == null) {
            return null;
        }
        // callers walk the vertices in order, so the search starts after the last match
        for (int n = 0; n < count; n++) {
            int i = (mLastTexCoordIndex + n) % count;
            if (vertices.get(i * 3) == (float) vertex.x && vertices.get(i * 3 + 1) == (float) vertex.y
                    && vertices.get(i * 3 + 2) == (float) vertex.z) {
                mLastTexCoordIndex = i + 1;
                return new Vector3(uvs.get(i * 2), uvs.get(i * 2 + 1), 0);
            }
        }
        return null;
    }

    public void setMaterial(Material material) {
        mMaterial = material;
    }

    public Material getMaterial() {
        return mMaterial;
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setDoubleSided(boolean doubleSided) {
        mDoubleSided = doubleSided;
    }

    public void setBackSided(boolean backSided) {
        mBackSided = backSided;
    }

    public void setTransparent(boolean transparent) {
        mTransparent = transparent;
    }

    public void setBlendingEnabled(boolean enabled) {
        mEnableBlending = enabled;
    }

    public void setBlendFunc(int sFactor, int dFactor) {
        mBlendFuncSFactor = sFactor;
        mBlendFuncDFactor = dFactor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /** The per-vertex rolling-shutter rotation matrices (16 floats a vertex) of texture set 1. */
    public void setRSCMatrices(float[] matrices) {
        mRSCMatrices = matrices;
    }

    /** The per-vertex rolling-shutter rotation matrices of texture set 2. */
    public void setRSCMatrices2(float[] matrices) {
        mRSCMatrices2 = matrices;
    }

    public void setVertexRSCEnabled(boolean enabled) {
        mVertexRSCEnabled = enabled;
    }

    public void setVertexRSC2Enabled(boolean enabled) {
        mVertexRSC2Enabled = enabled;
    }

    /**
     * The screen rectangle covered by the object at its last draw, turned by rotation degrees
     * about its centre: top-left, top-right, bottom-left, bottom-right, in window coordinates (y
     * down) of viewport {x, y, width, height}. Empty when nothing was drawn.
     */
    public Stack<Vector3> object3DToScreenRect(int[] viewport, float rotation) {
        Stack<Vector3> corners = new Stack<>();
        FloatBuffer vertices = mGeometry.getVertices();
        int count = mGeometry.getNumVertices();
        if (vertices == null || count == 0) {
            return corners;
        }
        double[] m = mMVPMatrix.getDoubleValues();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            double x = vertices.get(i * 3), y = vertices.get(i * 3 + 1), z = vertices.get(i * 3 + 2);
            double w = m[3] * x + m[7] * y + m[11] * z + m[15];
            if (w <= 0) {
                continue;
            }
            double sx = viewport[0] + ((m[0] * x + m[4] * y + m[8] * z + m[12]) / w + 1) / 2 * viewport[2];
            double sy = viewport[1] + (1 - (m[1] * x + m[5] * y + m[9] * z + m[13]) / w) / 2 * viewport[3];
            minX = Math.min(minX, sx);
            maxX = Math.max(maxX, sx);
            minY = Math.min(minY, sy);
            maxY = Math.max(maxY, sy);
        }
        if (minX > maxX) {
            return corners;
        }
        double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        double cos = Math.cos(Math.toRadians(rotation)), sin = Math.sin(Math.toRadians(rotation));
        double[][] rect = {{minX, minY}, {maxX, minY}, {minX, maxY}, {maxX, maxY}};
        for (double[] p : rect) {
            double dx = p[0] - cx, dy = p[1] - cy;
            corners.push(new Vector3(cx + dx * cos - dy * sin, cy + dx * sin + dy * cos, 0));
        }
        return corners;
    }

    /** The centre {x, y} of a screen rectangle; null for an empty one. */
    public double[] getScreenRectCenterPoint(Stack<Vector3> rect) {
        if (rect == null || rect.isEmpty()) {
            return null;
        }
        double x = 0, y = 0;
        for (Vector3 p : rect) {
            x += p.x;
            y += p.y;
        }
        return new double[]{x / rect.size(), y / rect.size()};
    }

    /** The angle in degrees between the direction of the object's centre and point. */
    public double getCenterPointAngle(Vector3 point) {
        FloatBuffer vertices = mGeometry.getVertices();
        int count = mGeometry.getNumVertices();
        Vector3 center = new Vector3();
        for (int i = 0; i < count; i++) {
            center.add(new Vector3(vertices.get(i * 3), vertices.get(i * 3 + 1), vertices.get(i * 3 + 2)));
        }
        mMMatrix.rotateVector(center);
        return center.angle(point);
    }
}
