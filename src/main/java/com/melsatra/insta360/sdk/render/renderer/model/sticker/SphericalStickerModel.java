/*
 * Builds a textured spherical cap on a sphere and lets the user select, drag, zoom and spin it by
 * touch. The cap is a mesh of rings around +Y whose ring count follows the cap angle; a quaternion
 * turns it toward the chosen center direction, and the UVs lay the image flat across it. New
 * textures can be handed in from any thread: they are queued and swapped in at the start of the
 * next render, which also counts the first ten frames for the shader. Touch moves between NORMAL
 * and PRESSED: a quick tap on the cap selects it, then one finger drags the center and two fingers
 * zoom or rotate, whichever the first move favours.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;

import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * Serves as both the drawable sticker and its own touch target, so geometry, texture, orientation
 * and gesture state all live on one instance.
 */
public class SphericalStickerModel extends Object3D implements ISticker, ITouchArea {

    private static final String logTag = SphericalStickerModel.class.getSimpleName();

    protected final float PI = 3.1415927f;

    protected ATexture texture;
    protected int textureWidth;
    protected int textureHeight;
    /**
     * Half the diagonal of the image in pixels; the UV mapping uses it as the radius of the image
     * disc on the cap rim.
     */
    protected float textureRadius; // 纹理半径

    protected float radius;
    protected int segments;
    /**
     * Angular radius of the cap in radians, measured from its center to its rim; getAngle returns
     * it in degrees.
     */
    protected float angleRad;
    protected float rotation;
    /**
     * Direction the cap faces; defaults to +Y, the axis fillSphereData builds the cap around, so a
     * fresh cap needs no extra turn.
     */
    protected Vector3 rotationCenter;// 旋转中心
    protected boolean horizontalMirrorImage; // 水平镜像
    protected float[] texCoords;
    protected boolean useTexCoords = true;
    protected boolean useVertexColors = false;
    private Object userTag;
    private double initialPointerDistance;
    private double initialPointerSlope;
    private MultiMode multiMode;

    /**
     * Limits in degrees that setAngleClamped enforces on every angle change.
     */
    private float maxAngle = 60;
    private float minAngle = 5;

    protected OnTouchAreaListener touchAreaListener;

    /**
     * Set whenever the angle changes, because the ring count and so the index layout depend on it;
     * updateVertices clears it after uploading new indices.
     */
    private boolean indicesDirty = false;
    protected boolean materialInitialized = false;
    protected boolean modelInitialized = false;
    protected String rendererKey;
    protected Matrix4 preMatrix = new Matrix4();
    protected Matrix4 postMatrix = new Matrix4();
    /**
     * Counts rendered frames up to 10 and is sent to the shader as uFrameCounter; it restarts at 0
     * on material setup and on each texture swap.
     */
    protected int frameCounter = 0;
    protected float shaderAlpha = 1.0f;
    /**
     * Work queued from any thread and run on the render thread at the start of render; every
     * access goes through its own lock.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();

    private State state = State.NORMAL;
    private long touchDownTime;
    private double touchDownPoint[];
    /**
     * Screen position of the sticker's center when a drag starts, so moves are applied as offsets
     * from it instead of from the raw finger position.
     */
    private double dragOrigin[];

    /**
     * The angle argument is in degrees and is stored without clamping; only later changes go
     * through setAngleClamped.
     */
    public SphericalStickerModel(String rendererKey, float radius, int segments, int textureWidth, int textureHeight, float textureRadius, double angle, float rotation, float alpha, ATexture texture) {
        super();

        rotationCenter = Vector3.Y.clone();
        horizontalMirrorImage = false;

        this.rendererKey = rendererKey;
        this.radius = radius;
        this.segments = segments;
        this.texture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.textureRadius = textureRadius;
        this.shaderAlpha = alpha;

        this.angleRad = (float) Math.toRadians(angle);
        this.rotation = rotation;

        Log.i(logTag, "mSegmentsW:" + this.segments + " mAngle:" + angle + " rotation:" + rotation + " :" + this.hashCode());

        // DEBUG is inherited: it draws the mesh as a line strip with plain white vertex colours
        // instead of the texture.
        if (DEBUG) {
            mDrawingMode = GLES20.GL_LINE_STRIP;
            useTexCoords = false;
            useVertexColors = true;
            setTransparent(false);
            setColor(0xffffff);
        }

    }

    @Override
    public void setTag(Object object) {
        userTag = object;
    }

    @Override
    public Object getTag() {
        return userTag;
    }

    @Override
    public ATexture getTexture() {
        return texture;
    }

    public void setShaderAlpha(float alpha) {
        this.shaderAlpha = alpha;
    }

    public float getShaderAlpha() {
        return shaderAlpha;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Azimuth of the center in the XZ plane, in degrees: (1,0,0) gives 0, (0,0,1) gives 90, and
     * the default +Y gives atan2(0,0) = 0.
     */
    public float getCenterTheta() {
        return (float) Math.toDegrees(Math.atan2(rotationCenter.z, rotationCenter.x));
    }

    @Override
    public boolean isLogoMode() {
        return false;
    }

    public void setHorizontalMirrorImage(boolean horizontalMirrorImage) {
        this.horizontalMirrorImage = horizontalMirrorImage;
    }

    public boolean isHorizontalMirrorImage() {
        return horizontalMirrorImage;
    }

    /**
     * Clamps to [minAngle, maxAngle] in degrees: with the defaults, 70 becomes 60 and 3 becomes 5.
     * Every path marks the indices dirty, even when the angle does not change.
     */
    protected void setAngleClamped(double newAngle) {
        Log.i("SphericalSticker", "angle:" + newAngle);

        if (newAngle >= minAngle && newAngle <= maxAngle) {
            angleRad = (float) Math.toRadians(newAngle);
            indicesDirty = true;
        } else {
            if (newAngle < minAngle) {
                angleRad = (float) Math.toRadians(minAngle);
                indicesDirty = true;
            } else {
                angleRad = (float) Math.toRadians(maxAngle);
                indicesDirty = true;
            }
        }
    }

    public void setMinAngle(float minAngle) {
        this.minAngle = minAngle;
    }

    public void setMaxAngle(float maxAngle) {
        this.maxAngle = maxAngle;
    }

    /**
     * Synchronized on this object, the same lock object3DToScreenRect takes, so the screen rect is
     * not read while the angle changes. The listener gets the clamped angle, and the vertex and UV
     * dirty flags are raised so both are rebuilt for it.
     */
    public synchronized void setAngleAndUpdate(double newAngle) {
        setAngleClamped(newAngle);

        if (touchAreaListener != null) {
            touchAreaListener.onChangeAngle(this, getAngle());
        }
        setVerticesDirty(true);
        setUVsDirty(true);
    }

    public double getAngle() {
        return Math.toDegrees(angleRad);
    }

    /**
     * Runs once. The anonymous fragment shader pushes the frame counter, alpha and mirror flag as
     * uniforms each time its params are applied, so changes to those fields take effect without
     * rebuilding the material. If adding the texture fails, the error is logged and the material
     * is still attached.
     */
    @Override
    public void initMaterial() {
        if (!materialInitialized) {
            frameCounter = 0;
            materialInitialized = true;
            org.rajawali3d.materials.c.e vertexShader = new org.rajawali3d.materials.c.e(R.raw.simple_vertex_shader);
            org.rajawali3d.materials.c.c fragmentShader = new org.rajawali3d.materials.c.c(R.raw.simple_logo_shader) {
                @Override
                public void applyParams() {
                    super.applyParams();
                    setUniform1i("uFrameCounter", frameCounter);
                    setUniform1f("uAlpha", shaderAlpha);
                    setUniform1i("uHorizontalMirrorImage", horizontalMirrorImage ? 1 : 0);
                }
            };
            Material material = new Material(rendererKey, vertexShader, fragmentShader);
            vertexShader.setNeedsBuild(false);
            fragmentShader.setNeedsBuild(false);

            material.setColorInfluence(0);
            material.setColor(0);
            try {
                material.addTexture(texture);
            } catch (ATexture.b e) {
                Log.e(logTag, e.getMessage());
            }
            setMaterial(material);
        }
    }

    /**
     * Width and height are read from element 0 and 1 of the image options. The size fields change
     * right away on the calling thread, while the texture itself is swapped later on the render
     * thread.
     */
    @Override
    public ATexture updateTexture(Context context, int resourceId) {
        int imageOptions[] = StickerFactory.getImageOptions(context, resourceId);

        // 图片半径
        float radius = (float) Math.sqrt((double) imageOptions[0] / 2 * imageOptions[0] / 2 + (double) imageOptions[1] / 2 * imageOptions[1] / 2);
        Texture texture = new Texture(rendererKey, "sticker_s_" + System.currentTimeMillis(), BitmapFactory.decodeResource(context.getResources(), resourceId));
        texture.shouldRecycle(true);

        this.textureRadius = radius;
        this.textureWidth = imageOptions[0];
        this.textureHeight = imageOptions[1];

        applyTexture(texture);
        return texture;
    }

    /**
     * Same as the resource overload, but the size comes straight from the bitmap and no decoding
     * is done.
     */
    public ATexture updateTexture(Bitmap bitmap) {
        int imageOptions[] = new int[]{bitmap.getWidth(), bitmap.getHeight()};

        // 图片半径
        float radius = (float) Math.sqrt((double) imageOptions[0] / 2 * imageOptions[0] / 2 + (double) imageOptions[1] / 2 * imageOptions[1] / 2);
        Texture texture = new Texture(rendererKey, "sticker_s_" + System.currentTimeMillis(), bitmap);
        texture.shouldRecycle(true);

        this.textureRadius = radius;
        this.textureWidth = imageOptions[0];
        this.textureHeight = imageOptions[1];

        applyTexture(texture);
        return texture;
    }

    @Override
    public ATexture updateTexture(String path) {
        int imageOptions[] = StickerFactory.getImageOptions(path);

        // 图片半径
        float radius = (float) Math.sqrt((double) imageOptions[0] / 2 * imageOptions[0] / 2 + (double) imageOptions[1] / 2 * imageOptions[1] / 2);
        Texture texture = new Texture(rendererKey, "sticker_s_" + System.currentTimeMillis(), BitmapFactory.decodeFile(path));
        texture.shouldRecycle(true);

        this.textureRadius = radius;
        this.textureWidth = imageOptions[0];
        this.textureHeight = imageOptions[1];

        applyTexture(texture);
        return texture;
    }

    /**
     * The caller supplies the size, since it is not read from the texture; the radius is half the
     * diagonal, as in the other overloads.
     */
    @Override
    public ATexture updateTexture(ATexture texture, int width, int height) {
        // 图片半径
        float radius = (float) Math.sqrt((double) width / 2 * width / 2 + (double) height / 2 * height / 2);

        texture.shouldRecycle(true);

        this.textureRadius = radius;
        this.textureWidth = width;
        this.textureHeight = height;
        applyTexture(texture);
        return texture;
    }

    /**
     * Runs on the render thread at the next render, because it changes the material and GPU
     * textures. The old texture is cleared from the material before the new one is added. The old
     * one is then released through this renderer's TextureManager. UVs are rebuilt from the new
     * size fields, and the frame counter restarts.
     */
    private void applyTexture(final ATexture newTexture) {
        // 在渲染线程中替换纹理，并释放旧纹理
        postTask(new Runnable() {
            @Override
            public void run() {
                ATexture oldAsset = texture;
                getMaterial().clearTexture();
                try {
                    texture = newTexture;
                    getMaterial().addTexture(texture);
                } catch (ATexture.b e) {
                    Log.e(logTag, e.getMessage());
                }

                if (oldAsset != null) {
                    TextureManager.getInstance(rendererKey).taskReset(oldAsset);
                    oldAsset.shouldRecycle(true);
                    TextureManager.getInstance(rendererKey).removeTexture(oldAsset);
                }

                updateUVs();
                frameCounter = 0;
            }
        });
    }

    /**
     * Wraps the angle into [0, 360) for inputs above -360: -30 gives 330 and 400 gives 40. Passing
     * the current center back to setRotationCenter re-applies the orientation with the new spin.
     */
    public void setRotationAndUpdate(float newRotation) {
        rotation = (newRotation + 360) % 360;

        if (touchAreaListener != null) {
            touchAreaListener.onChangeRotation(this, getRotation());
        }
        setRotationCenter(rotationCenter);
    }

    /**
     * Stores a copy of the center and builds the orientation from the rotation between the center
     * and +Y, then turns it about the center axis by (-rotation - yaw + center azimuth). Yaw is 0
     * only when the center lies exactly on ±Y and 90 otherwise. For center (1,0,0) and rotation
     * 30, the azimuth is 0 and the turn is -30 - 90 + 0 = -120 degrees.
     */
    @Override
    public void setRotationCenter(Vector3 rotationCenter) {

        this.rotationCenter = rotationCenter.clone();
        Log.i("eeeeee", "center:" + rotationCenter);

        Quaternion quaternion = Quaternion.createFromRotationBetween(this.rotationCenter, Vector3.Y);
        float mYaw;
        if (this.rotationCenter.x == 0 && this.rotationCenter.z == 0 && Math.abs(this.rotationCenter.y) == 1) {
            mYaw = 0;
        } else {
            mYaw = 90;
        }
        quaternion.multiply(new Quaternion().fromAngleAxis(this.rotationCenter, -getRotation() - mYaw + getCenterTheta()));

        setOrientation(quaternion);

    }

    /**
     * Takes each task under the lock but runs it outside, so a task can post more work without
     * blocking. The loop ends only when the queue is empty, so tasks added during the drain run in
     * the same frame.
     */
    private void runPendingTasks() {
        while (true) {
            Runnable task;
            synchronized(pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    private boolean postTask(Runnable task) {
        synchronized(pendingTasks) {
            return pendingTasks.offer(task);
        }
    }

    @Override
    public synchronized Stack<Vector3> object3DToScreenRect(int[] viewport, float rotation) {
        return super.object3DToScreenRect(viewport, rotation);
    }

    /**
     * Runs once: copies the render model's pre and post matrices, then builds the mesh for the
     * current angle.
     */
    @Override
    public void initModel(RenderModel renderModel) {
        if (!modelInitialized) {
            preMatrix = renderModel.getPreMatrix().clone();
            postMatrix = renderModel.getPostMatrix().clone();
            Log.i("vec", "mAngle:" + angleRad);
            buildGeometry();
            modelInitialized = true;
        }
    }

    /**
     * Queued tasks run before drawing, so a texture swap is in place for this frame.
     */
    @Override
    public void render(Camera camera, Matrix4 projMatrix, Matrix4 vMatrix, Matrix4 parentMatrix, Material sceneMaterial) {
        runPendingTasks();
        if (frameCounter < 10) {
            frameCounter++;
        }
        super.render(camera, projMatrix, vMatrix, parentMatrix, sceneMaterial);
    }

    public Matrix4 getPreMatrix() {
        return preMatrix;
    }

    @Override
    public void setPreMatrix(Matrix4 matrix4) {
        // Keeps the caller's matrix object, not a copy (setPostMatrix copies), so later changes
        // the caller makes to it are seen here.
        this.preMatrix = matrix4;
    }

    @Override
    public void setPostMatrix(Matrix4 matrix4) {
        this.postMatrix = matrix4.clone();
    }

    public Matrix4 getPostMatrix() {
        return postMatrix;
    }

    /**
     * Rings = (int)(angleRad / π · segments / 2). At 60° with 64 segments that is (int)(0.333 ·
     * 32) = 10 rings, giving 11 · 65 = 715 vertices, 2145 position floats and 64 · 10 · 6 = 3840
     * index slots. Texture coordinates use a stream hint because updateUVs rewrites them on
     * texture swaps.
     */
    protected void buildGeometry() {
        float theta = angleRad / PI;

        int segmentsH = (int) (theta * segments / 2.0f);

        int vertices = (segmentsH + 1) * (segments + 1);
        float[] points = new float[vertices * 3];
        float[] normals = new float[vertices * 3];
        int[] indices = new int[segments * segmentsH * 2 * 3];

        fillSphereData(segmentsH, points, normals, indices);

        if (useTexCoords) {
            allocateTexCoords(segmentsH, vertices * 2);
        }

        float[] colors = null;
        if (useVertexColors) {
            colors = new float[vertices * 4];
            int c = 0;
            while (c < colors.length) {
                colors[c++] = 1.0f;
                colors[c++] = 1.0f;
                colors[c++] = 1.0f;
                colors[c++] = 1.0f;
            }
        }

        setData(points, GLES20.GL_STATIC_DRAW, normals, GLES20.GL_STATIC_DRAW, texCoords, GLES20.GL_STREAM_DRAW,
                colors, GLES20.GL_STATIC_DRAW, indices, GLES20.GL_STATIC_DRAW, true);

    }

    /**
     * Ring y sits at polar angle angleRad·y/segmentsH from the pole, and each ring holds
     * segments+1 vertices around a full turn, the last repeating the first at the seam. Positions
     * are written as (x, z, y), so the cap's pole lies on +Y. Normals are the positions divided by
     * the radius, which makes them unit length.
     */
    private void fillSphereData(int segmentsH, float[] points, float[] normals,
                                int[] indices) {
        float inverse = 1.0f / radius;
        int vIdx = 0, iIdx = 0;

        for (int y = 0; y <= segmentsH; ++y) {
            float va = angleRad * y / segmentsH;

            float vcos = radius * (float) Math.cos(va);
            float vsin = radius * (float) Math.sin(va);
            for (int x = 0; x <= segments; ++x) {
                double ha = 1f * x / segments * 2 * PI;
                float px = vsin * (float) Math.cos(ha);
                float py = vsin * (float) Math.sin(ha);
                float pz = vcos;

                Vector3 point = new Vector3(px, py, pz);

                normals[vIdx] = (float) point.x * inverse;
                points[vIdx++] = (float) point.x;

                normals[vIdx] = (float) point.z * inverse;
                points[vIdx++] = (float) point.z;

                normals[vIdx] = (float) point.y * inverse;
                points[vIdx++] = (float) point.y;

                // Each cell joins ring y to ring y-1. On ring 1 the previous ring is the pole,
                // where p3 and p4 share one position, so only one triangle is emitted there
                // instead of two.
                if (x > 0 && y > 0) {
                    int p1 = x + y * (segments + 1);
                    int p2 = (x - 1) + y * (segments + 1);
                    int p3 = (x - 1) + (y - 1) * (segments + 1);
                    int p4 = x + (y - 1) * (segments + 1);

                    if (y != 1) {
                        indices[iIdx++] = p1;
                        indices[iIdx++] = p3;
                        indices[iIdx++] = p2;

                        indices[iIdx++] = p1;
                        indices[iIdx++] = p4;
                        indices[iIdx++] = p3;
                    } else {
                        indices[iIdx++] = p1;
                        indices[iIdx++] = p3;
                        indices[iIdx++] = p2;
                    }
                }
            }
        }
    }

    /**
     * Hit if the angle from the cap center to the touched 3D point, as returned by
     * getCenterPointAngle, is at most the cap angle times √2/2. At 60° that allows about 42.4°.
     * Any exception while checking counts as a miss.
     */
    @Override
    public boolean contains(int[] viewport, float x, float y, Vector3 rotatedPoint) {

        try {
            return getCenterPointAngle(rotatedPoint) <= getAngle() * (Math.sqrt(2) / 2);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断一点P是否在四边形ABCD内
     */
    public static boolean pInQuadrangle(Vector3 a, Vector3 b, Vector3 c, Vector3 d, Vector3 p) {
        // P is inside when the four triangles it forms with the edges add up to the quadrangle's
        // area, within 1 square unit. A and D are taken as opposite corners, and only x and y are
        // used.
        double dTriangle = triangleArea(a, b, p) + triangleArea(a, c, p) + triangleArea(b, d, p) + triangleArea(c, d, p);
        double dQuadrangle = triangleArea(a, b, c) + triangleArea(b, c, d);

        Log.i("uuuu", "dTriangle:" + dTriangle + " dQuadrangle:" + dQuadrangle);
        return Math.abs(dTriangle - dQuadrangle) < 1;
    }

    /**
     * 计算三角形面积
     */
    private static double triangleArea(Vector3 a, Vector3 b, Vector3 p) {
        // The 2D cross-product (shoelace) formula, halved and made positive, so the vertex order
        // does not matter.
        double area = (a.x * b.y + b.x * p.y + p.x * a.y - b.x * a.y - p.x * b.y - a.x * p.y) / 2.0;
        return Math.abs(area);
    }

    /**
     * While NORMAL, a DOWN records the time and position. An UP within 300 ms and under 10 px from
     * it selects the sticker if the unprojected point hits the cap. While PRESSED, a DOWN stores
     * the current screen center and finger position. Later MOVE, UP and CANCEL events add the
     * finger offset to that center, unproject the result, and point the cap there. The NORMAL
     * paths and a NORMAL DOWN return 2; all other paths return 1.
     */
    @Override
    public int onAreaTouched(final MotionEvent event, final RenderModel renderModel, int[] viewport) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
                if (state == State.PRESSED) {
                    if (dragOrigin != null) {
                        double dx = event.getX() - touchDownPoint[0];
                        double dy = event.getY() - touchDownPoint[1];
                        // Moving the sticker's center by the finger offset, not snapping it to the
                        // finger, keeps the grab point fixed under the finger.
                        Stack<Vector3> point3s = renderModel.screenPointTo3D(dragOrigin[0] + dx, dragOrigin[1] + dy, viewport);

                        if (point3s != null && point3s.size() == 2) {
                            Vector3 point = point3s.get(1).clone();
                            // Turns the picked point into the parent's local space as a unit
                            // direction, which setRotationCenter expects.
                            transformVector(point);

                            // Re-orients only after real movement, so a tap with no motion leaves
                            // the spin untouched; the model matrix and listener are still
                            // refreshed.
                            if (dx != 0.0 || dy != 0.0) {
                                setRotationCenter(point);
                            }

                            calculateModelMatrix(getParentMatrix());
                            if (touchAreaListener != null) {
                                touchAreaListener.onChangeRotationCenter(this, point);
                            }
                        }
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP  && System.currentTimeMillis() - touchDownTime < 300) {

                        if (distanceFromPoint(event, touchDownPoint[0], touchDownPoint[1]) < 10) {
                            Stack<Vector3> point3s = renderModel.screenPointTo3D(event.getX(), event.getY(), viewport);
                            if (point3s != null && point3s.size() > 0) {
                                // A second element is used only when exactly two come back;
                                // otherwise contains gets null, which its exception handler turns
                                // into a miss.
                                Vector3 point3 = point3s.size() == 2 ? point3s.get(1) : null;
                                if (contains(viewport, event.getX(), event.getY(), point3)) {
                                    state = State.PRESSED;

                                    if (touchAreaListener != null) {
                                        touchAreaListener.onAreaTouch(this);
                                        touchAreaListener.onSelected(this);
                                    }
                                }
                            }
                        }
                    }
                    return 2;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (state == State.PRESSED) {
                    if (touchAreaListener != null) {
                        touchAreaListener.onAreaTouch(this);
                    }

                    Stack<Vector3> rect = object3DToScreenRect(viewport, rotation);
                    dragOrigin = getScreenRectCenterPoint(rect);
                    touchDownPoint = new double[]{event.getX(), event.getY()};
                } else if (state == State.NORMAL) {
                    touchDownTime = System.currentTimeMillis();
                    touchDownPoint = new double[]{event.getX(), event.getY()};
                    return 2;
                }
                break;
            default:
        }
        return 1;
    }

    private double distanceFromPoint(MotionEvent event, double mx, double my) {
        double dx = 0, dy = 0;
        try {
            dx = event.getX() - mx;
            dy = event.getY() - my;
        } catch (IllegalArgumentException e) {
            Log.e(logTag, e.getMessage());
        }
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    @Override
    public void setUnselected() {
        state = State.NORMAL;
    }

    public void setSelected() {
        state = State.PRESSED;
    }

    /**
     * Ignored unless the sticker is selected. A second finger going down resets the baselines and
     * the mode. The first move then picks zoom or rotation and keeps it until a pointer goes up.
     * Example: if the distance grows from 200 to 220 (0.1) while the finger line turns 0.05 rad,
     * zoom wins.
     */
    @Override
    public boolean onAreaMultiTouched(MotionEvent event) {
        if (state == State.NORMAL) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN://双指
                // 两手指的初始距离
                initialPointerDistance = pointerDistance(event);
                initialPointerSlope = pointerSlope(event);
                multiMode = null;
                break;
            case MotionEvent.ACTION_POINTER_UP:// 双指松开
                multiMode = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // 双指移动
                if (multiMode == null) {
                    final double zoomRate = pointerDistance(event) / initialPointerDistance;
                    // Offset by 1 so it can be compared with zoomRate on the same scale; the
                    // difference is an angle in radians.
                    final double rotationRate = 1 + Math.atan(pointerSlope(event)) - Math.atan(initialPointerSlope);
                    if (Math.abs(zoomRate - 1) > Math.abs(rotationRate - 1)) {
                        multiMode = MultiMode.ZOOM;
                        zoom(event);
                    } else {
                        multiMode = MultiMode.ROTATION;
                        rotate(event);
                    }
                } else if (multiMode == MultiMode.ZOOM) {
                    zoom(event);
                } else {
                    rotate(event);
                }
                break;
        }
        return true;
    }

    /**
     * Scales the angle by the distance ratio since the previous event, then resets the baseline,
     * so each step builds on the last: 30° with fingers moving from 200 to 220 px becomes 33°.
     * Values above 180 are capped, then clamped again to the min and max.
     */
    private void zoom(MotionEvent event) {
        // 缩放模式
        final double currentDistance = pointerDistance(event);
        final double zoomRate = currentDistance / initialPointerDistance;
        // 计算缩放后的角度，最大为180
        double zoomedFov = getAngle() * zoomRate;
        // Set the new field of view
        setAngleAndUpdate(zoomedFov > 180 ? 180 : zoomedFov);
        initialPointerDistance = currentDistance;
    }

    /**
     * atan of the slope stays within ±90°, so when the finger line passes vertical the angle jumps
     * by nearly 180°. Steps larger than 120° are skipped for that reason. The baseline is updated
     * even when a step is skipped.
     */
    private void rotate(MotionEvent event) {
        // 旋转模式
        final double currentSlope = pointerSlope(event);
        final double rotationRate = Math.toDegrees(Math.atan(currentSlope)) - Math.toDegrees(Math.atan(initialPointerSlope));
        if (Math.abs(rotationRate) <= 120) {
            setRotationAndUpdate((float) (getRotation() + rotationRate));
        }
        initialPointerSlope = currentSlope;
    }

    /**
     * If either pointer read throws IllegalArgumentException, the offsets stay 0 and the distance
     * is 0.
     */
    private double pointerDistance(MotionEvent event) {
        double dx = 0, dy = 0;
        try {
            dx = event.getX(0) - event.getX(1);
            dy = event.getY(0) - event.getY(1);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, e.getMessage());
        }
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * In float maths a vertical finger line gives an infinite slope, whose atan is 90°.
     */
    private float pointerSlope(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        return (y1 - y0) / (x1 - x0);
    }

    /**
     * Works in place on the argument: it applies the inverse of the parent matrix's rotation and
     * normalizes. Without a parent matrix the point comes back as given, not normalized.
     */
    public Vector3 transformVector(Vector3 point) {
        Matrix4 rotationMatrix = null;

        Log.i("xym", "cccc:" + getParentMatrix());
        if (getParentMatrix() != null) {
            rotationMatrix = getParentMatrix().clone().inverse();
        } else {
            return point;
        }

        rotationMatrix.rotateVector(point);
        point.normalize();
        return point;
    }

    /**
     * Regenerates the mesh for the current angle. Index data is uploaded only when indicesDirty is
     * set, since the ring count changes only with the angle; otherwise only positions are
     * replaced.
     */
    @Override
    public void updateVertices() {
        float theta = angleRad / PI;

        int segmentsH = (int) (theta * segments / 2.0f);
        int vertices = (segmentsH + 1) * (segments + 1);
        float[] points = new float[vertices * 3];
        float[] normals = new float[vertices * 3];
        int[] indices = new int[segments * segmentsH * 2 * 3];

        fillSphereData(segmentsH, points, normals, indices);

        FloatBuffer pointBuffer = ByteBuffer.allocateDirect(points.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        pointBuffer.put(points).position(0);

        if (indicesDirty) {
            mGeometry.changeBufferData(mGeometry.getVertexBufferInfo(), pointBuffer, 0, true);
            mGeometry.setVertices(points, true);

            IntBuffer indexBuffer = ByteBuffer.allocateDirect(indices.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
            indexBuffer.put(indices).position(0);
            mGeometry.changeBufferData(mGeometry.getIndexBufferInfo(), indexBuffer, 0, true);
            mGeometry.setIndices(indices, true);
            indicesDirty = false;
        } else {
            mGeometry.changeBufferData(mGeometry.getVertexBufferInfo(), pointBuffer, 0);
        }
    }

    /**
     * Recomputes UVs from the current angle and image size and uploads them; applyTexture calls it
     * after each swap.
     */
    @Override
    protected void updateUVs() {

        float theta = angleRad / PI;

        int segmentsH = (int) (theta * segments / 2.0f);
        int vertices = (segmentsH + 1) * (segments + 1);

        allocateTexCoords(segmentsH, vertices * 2);

        FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(texCoords);
        mGeometry.changeBufferData(mGeometry.getTexCoordBufferInfo(), texCoordBuffer, 0, true);
    }

    private void allocateTexCoords(int segmentsH, int size) {
        texCoords = new float[size];
        computeTexCoords(segmentsH);
    }

    /**
     * Maps each vertex onto a disc on the image centered at (w/2, h/2). The radius grows linearly
     * from 0 at the pole to textureRadius at the rim, so the image corners reach the rim and
     * points past the edges get UVs outside [0,1]. Because x runs downward, the vertex in column x
     * gets the value computed for column segments−x, which reverses direction around the ring. At
     * the pole, atan2(0,0) = 0 and r = 0, so every pole vertex maps to (0.5, 0.5).
     */
    private void computeTexCoords(int segmentsH) {
        int textureCoordIndex = 0;
        for (int y = 0; y <= segmentsH; y++) {
            double t = ((double) y / segmentsH) * angleRad;
            double cosPhi = Math.cos(t);
            double sinPhi = Math.sin(t);
            for (int x = segments; x >= 0; x--) {

                double s = ((double) x / segments) * 2 * PI;
                double cosTheta = Math.cos(s);
                double sinTheta = Math.sin(s);
                double mX = sinPhi * cosTheta;
                double mY = sinPhi * sinTheta;
                double mZ = cosPhi;
                Vector3 mAttribute = new Vector3(mX, mY, mZ);
                double angle = Math.atan2(mAttribute.y, mAttribute.x) + PI;

                double r = ((t / angleRad) * textureRadius);
                double pX = r * Math.cos(angle);
                pX += textureWidth / 2.0;
                double pY = r * Math.sin(angle);
                pY += textureHeight / 2.0;
                texCoords[textureCoordIndex++] = (float) pX / textureWidth;
                texCoords[textureCoordIndex++] = (float) pY / textureHeight;
            }
        }
    }

    public void setOnTouchAreaListener(OnTouchAreaListener listener) {
        touchAreaListener = listener;
    }

    /**
     * PRESSED means selected: drags and two-finger gestures act only in that state.
     */
    public enum State {
        NORMAL,
        PRESSED
    }

    /**
     * Called from the touch and update paths with the sticker as the editor argument; angles are
     * in degrees.
     */
    public interface OnTouchAreaListener {
        void onAreaTouch(ITouchArea editor);

        void onChangeRotation(ITouchArea editor, double newRotation);

        void onChangeAngle(ITouchArea editor, double newAngle);

        void onSelected(ITouchArea editor);

        void onChangeRotationCenter(ITouchArea editor, Vector3 newCenter);
    }

    private enum MultiMode {
        ZOOM, ROTATION
    }

}
