/*
 * Turns gyro orientation samples into per-vertex rotation matrices that correct rolling-shutter
 * skew, plus one whole-frame rotation that goes to the model as a post matrix or to its stickers.
 * A caller binds a model with setHolder first; getRSCMatrices and getRSCMatrices2 then choose a
 * spherical or planar path from the model's type. Each path samples the inherited getQuaternion at
 * a time spread across the frame interval by each vertex's texture v coordinate, so rows exposed
 * earlier or later get the orientation of their own moment. Results are cached per presentation
 * time in vertexMatrices and vertexMatrices2. The compute step also sets footageRotation, which
 * the frame rotation reads afterwards, so the compute step must run first.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import com.melsatra.insta360.arutils.utils.BidirectionalGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.Geometry3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.a_2;

public class RollingShutterGyroStabilizerDecoder extends BidirectionalGyroStabilizerDecoder {

    /**
     * Model bound by setHolder; the spherical and planar branches look up its child tagged
     * "sphere" or "plane" for the geometry.
     */
    private Object3D holder;
    /**
     * Per-vertex matrices of 16 floats each, sized from the vertex count at first allocation and
     * not resized later; vertexMatrices serves channel 1 and the spherical path, vertexMatrices2
     * serves channel 0.
     */
    private float[][] vertexMatrices;
    private float[][] vertexMatrices2;
    /**
     * Presentation time held in the cache, with Long.MAX_VALUE meaning nothing is computed yet;
     * computeVertexMatrices and channel 1 of computeTexCoordMatrices share it, so each path can
     * hit the other's cache for the same pts.
     */
    private long lastPts = Long.MAX_VALUE;
    private long lastPts2 = Long.MAX_VALUE;
    /**
     * Set from getFootageQuaternion only while directional or bullet-time mode is on and cleared
     * otherwise; the compute methods write it and the RSC getters read it right after.
     */
    Quaternion footageRotation = null;
    private boolean directionalEnabled = false; //是否开启定向模式
    private boolean bulletTimeEnabled = false; //是否开启子弹时间
    /**
     * Span in microseconds over which per-vertex sample times are spread.
     */
    private long frameIntervalUs; //每帧大约时间
    private GyroMatrixType matrixType;

    public RollingShutterGyroStabilizerDecoder(String gyroFilePath) {
        this(gyroFilePath, 0, 0);
    }

    public RollingShutterGyroStabilizerDecoder(String gyroFilePath, int gyroBiasTimeMs, float frameIntervalMs) {
        this(gyroFilePath, gyroBiasTimeMs, frameIntervalMs, false);
    }

    public RollingShutterGyroStabilizerDecoder(String gyroFilePath, int gyroBiasTimeMs, float frameIntervalMs, boolean isFisheye) {
        this(gyroFilePath, gyroBiasTimeMs, frameIntervalMs, isFisheye, false);
    }

    public RollingShutterGyroStabilizerDecoder(String gyroFilePath, int gyroBiasTimeMs, float frameIntervalMs, boolean isFisheye, boolean bulletTimeEnabled) {
        super(gyroFilePath, isFisheye, bulletTimeEnabled);
        this.bulletTimeEnabled = bulletTimeEnabled;
        int currentFPS = MetaUtil.getFPS(gyroFilePath);
        // Default interval comes from the file's frame rate, e.g. 30 fps gives 1000000 / 30 =
        // 33333 µs; a rate of 0 falls back to 31000 so there is no division by zero.
        this.frameIntervalUs = currentFPS != 0 ? 1000000 / currentFPS : 31000;
        // explicitly given gyro bias / frame interval override the defaults
        if (gyroBiasTimeMs != 0 || frameIntervalMs != 0) {
            // Both values are written even if only one was given, e.g. frameIntervalMs 16.5 gives
            // 16500 µs, while bias 10 with frameIntervalMs 0 leaves frameIntervalUs at 0.
            mGyroBiasTimeMs = gyroBiasTimeMs;
            frameIntervalUs = (long) (frameIntervalMs * 1000);
        } else if (MetaUtil.isWorkOfOne2(gyroFilePath)) {
            // Fixed bias and interval per frame-rate band, checked from highest down, so 60 fps
            // takes the >= 56 branch and 50 fps takes the >= 48 branch.
            if (currentFPS >= 96) {
                mGyroBiasTimeMs = 14;
                frameIntervalUs = 7270;
            } else if (currentFPS >= 56) {
                mGyroBiasTimeMs = 7;
                frameIntervalUs = 16330;
            } else if (currentFPS >= 48) {
                mGyroBiasTimeMs = 23;
                frameIntervalUs = 16880;
            } else {
                mGyroBiasTimeMs = 34;
                frameIntervalUs = 23510;
            }
        }
        // Chooses the axis convention that toMatrix4 and toQuaternion apply.
        matrixType = MetaUtil.isVideoOfOne(gyroFilePath) || MetaUtil.isWorkOfOne2(gyroFilePath) ? GyroMatrixType.ONE : GyroMatrixType.AIR;
    }

    public void setDirectionalEnable(boolean directionalEnable) {
        this.directionalEnabled = directionalEnable;
    }

    public boolean isDirectionalEnable() {
        return directionalEnabled;
    }

    /**
     * Must be called before the RSC getters, which return null while no holder is set.
     */
    public void setHolder(Object3D holder) {
        this.holder = holder;
    }

    // Launch or disable RSC
    public void setRSCEnabled(boolean enabled) {
        // Toggles the vertex RSC flag on the model's tagged child: the spherical model uses
        // setVertexRSCEnabled, both planar models use setVertexRSC2Enabled, and any other holder
        // type is left unchanged.
        if (holder == null) {
            return;
        } else if (holder instanceof SphericalStitchModel) {
            ((SphericalStitchModel) holder).getChildByTag("sphere").setVertexRSCEnabled(enabled);
        } else if (holder instanceof PlanarStitchModel) {
            ((PlanarStitchModel) holder).getChildByTag("plane").setVertexRSC2Enabled(enabled);
        } else if (holder instanceof ShaderPlanarStitchModel) {
            ((ShaderPlanarStitchModel) holder).getChildByTag("plane").setVertexRSC2Enabled(enabled);
        } else {
            // ignore all
        }
    }

    /**
     * Returns the tagged child that carries the geometry, not the holder itself, and null for any
     * other holder type.
     */
    public Object3D getHolder() {
        if (holder == null) {
            return null;
        } else if (holder instanceof SphericalStitchModel) {
            return ((SphericalStitchModel) holder).getChildByTag("sphere");
        } else if (holder instanceof PlanarStitchModel) {
            return ((PlanarStitchModel) holder).getChildByTag("plane");
        } else if (holder instanceof ShaderPlanarStitchModel) {
            return ((ShaderPlanarStitchModel) holder).getChildByTag("plane");
        } else {
            return null;
        }
    }

    /**
     * Channel 1 matrices; spherical models also get their sticker post matrices updated, and
     * planar ones get the model's post matrix. Returns null when no holder is set, the holder type
     * is unsupported, or no gyro quaternion exists for ptsUs.
     */
    public float[] getRSCMatrices(long ptsUs, boolean dynamicStitch) {
        if (holder == null) {
            return null;
        } else if (holder instanceof SphericalStitchModel) {
            return getSphericalRSCMatrices(ptsUs, dynamicStitch);
        } else if (holder instanceof PlanarStitchModel) {
            return getPlanarRSCMatrices(ptsUs, dynamicStitch, 1);
        } else if (holder instanceof ShaderPlanarStitchModel) {
            return getShaderPlanarRSCMatrices(ptsUs, dynamicStitch, 1);
        } else {
            return null;
        }
    }

    /**
     * Channel 0 counterpart of getRSCMatrices, available only for the two planar model types.
     */
    public float[] getRSCMatrices2(long ptsUs, boolean dynamicStitch) {
        if (holder == null) {
            return null;
        } else if (holder instanceof SphericalStitchModel) {
            return null; //not supported
        } else if (holder instanceof PlanarStitchModel) {
            return getPlanarRSCMatrices(ptsUs, dynamicStitch, 0);
        } else if (holder instanceof ShaderPlanarStitchModel) {
            return getShaderPlanarRSCMatrices(ptsUs, dynamicStitch, 0);
        } else {
            return null;
        }
    }

    /**
     * Builds one rotation per sphere vertex. Vertices left of x = -40 take their sample time from
     * the first texture set's v, vertices right of 40 take it from the second set's v, and
     * vertices in between blend the two samples.
     */
    private void computeVertexMatrices(Object3D holder, long ptsUs) {
        // On a cache hit the stored matrices and the current footageRotation are kept unchanged.
        if (ptsUs == lastPts && vertexMatrices != null) {
            return;
        }
        lastPts = ptsUs;
        Geometry3D geometry3D = holder.getGeometry();
        int numVertices = geometry3D.getNumVertices();
        float[] vertices = a_2.a(geometry3D.getVertices());
        float[] uvs1 = a_2.a(geometry3D.getTextureCoords());
        float[] uvs2 = a_2.a(geometry3D.getTextureCoords2());

        if (vertexMatrices == null) {
            vertexMatrices = new float[numVertices][16];
        }

        // Each vertex time is ptsUs - acute / 2 + acute * v, so v runs the sample from the frame's
        // start to its end.
        double acute = frameIntervalUs;
        long startPtUs = (long) (ptsUs - acute * 0.5);
        // When the frame would start before the first gyro sample, spreading is switched off.
        // Every vertex then uses one time: the first gyro timestamp minus bias and offset, scaled
        // by 1000.
        if (ptsUsToGyroTimestamp(startPtUs) < getFirstGyroTimestamp()) {
            acute = 0;
            ptsUs = (getFirstGyroTimestamp() - getGyroBiasTimeMs() - getTimeOffsetMs()) * 1000;
        }

        // Runs before the loop because every vertex reads footageRotation.
        if (directionalEnabled || bulletTimeEnabled) {
            double[] directionQ = getFootageQuaternion(ptsUs);
            if (directionQ != null) {
                footageRotation = new Quaternion(directionQ[3], directionQ[0], directionQ[1], directionQ[2]);
            }
        } else {
            footageRotation = null;
        }

        for (int i = 0; i < numVertices; i++) {
            float x = vertices[i * 3];
            Quaternion q;
            if (x < -40) {
                // Example: ptsUs 1000000, acute 33333 and v 0.25 give 983333 + 8333 = 991666 µs.
                startPtUs = (long) (ptsUs - acute * 0.5 + acute * uvs1[i * 2 + 1]);
                double[] quaternion = getQuaternion(startPtUs, false);
                q = new Quaternion(quaternion[3], quaternion[0], quaternion[1], quaternion[2]);
            } else if (x > 40) {
                startPtUs = (long) (ptsUs - acute * 0.5 + acute * uvs2[i * 2 + 1]);
                double[] quaternion = getQuaternion(startPtUs, false);
                q = new Quaternion(quaternion[3], quaternion[0], quaternion[1], quaternion[2]);
            } else {
                float progress1 = uvs1[i * 2 + 1];
                float progress2 = uvs2[i * 2 + 1];

                double baseTimeStamp = ptsUs - acute * 0.5;
                double[] bfr = getQuaternion((long) (baseTimeStamp + progress1 * acute), false);
                double[] bsr = getQuaternion((long) (baseTimeStamp + progress2 * acute), false);

                // interpolation between fore&aft timestamp
                float ratio = (x + 40) / 80;
                // The ratio maps x from -40..40 onto 0..1, e.g. x = 0 gives 0.5 and x = 20 gives
                // 0.75; at x = -40 it equals the left branch's sample and at 40 the right
                // branch's, so the blend has no seam.
                Quaternion fq = new Quaternion(bfr[3], bfr[0], bfr[1], bfr[2]); // fore1
                Quaternion bq = new Quaternion(bsr[3], bsr[0], bsr[1], bsr[2]); // aft2
                q = Quaternion.slerpAndCreate(fq, bq, ratio);
            }

            // Applies the footage orientation and then a half-turn about z, since (0, 0, 0, 1)
            // means w = 0, z = 1.
            if (footageRotation != null) {
                q.multiply(footageRotation);
                Quaternion flip = new Quaternion(0, 0, 0, 1);
                q.multiply(flip);
            }
            GyroMatrixType vertexMatrixType = matrixType;
            // Round-trips the rotation through toQuaternion to apply the axis convention, then
            // stores it as vertex i's untransposed rotation matrix.
            q = toQuaternion(q.toRotationMatrix().getFloatValues(), vertexMatrixType);
            vertexMatrices[i] = q.toRotationMatrix().getFloatValues();
        }
    }

    /**
     * Computes the per-vertex matrices first so that footageRotation is current. It then builds
     * the frame rotation at ptsUs and gives it to every ISticker child of the model's last node,
     * marking their UVs dirty.
     */
    private float[] getSphericalRSCMatrices(long ptsUs, boolean dynamicStitch) {
        double[] quaternion = getQuaternion(ptsUs, false);
        if (quaternion == null) {
            return null;
        }
        // The decoder's array holds x, y, z at indices 0..2 and w at 3, reordered for Rajawali's
        // (w, x, y, z) constructor.
        Quaternion q = new Quaternion(quaternion[3], quaternion[0], quaternion[1], quaternion[2]);
        computeVertexMatrices(getHolder(), ptsUs);

        if (footageRotation != null) {
            q.multiply(footageRotation);
            Quaternion flip = new Quaternion(0, 0, 0, 1);
            q.multiply(flip);
        }
        Matrix4 postMatrix = toMatrix4(q.toRotationMatrix().getFloatValues(), matrixType);
        Object3D children = ((RenderModel) holder).getLastNode();
        int count = children.getNumChildren();
        for (int i = 0; i < count; i++) {
            Object3D child = children.getChildAt(i);
            if (child instanceof ISticker) {
                ISticker sticker = (ISticker) child;
                sticker.setPostMatrix(postMatrix);
                sticker.setUVsDirty(true);
            }
        }

        return a_2.a(vertexMatrices);
    }

    /**
     * Planar counterpart of computeVertexMatrices. The given object supplies each vertex's texture
     * coordinate on the channel, and its y serves as row progress; each channel keeps its own pts
     * cache. Both arrays are allocated on first use, whichever channel is requested.
     */
    private void computeTexCoordMatrices(Object3D holder, long ptsUs, int channel) {
        if (channel == 1) {
            if (ptsUs == lastPts && vertexMatrices != null) {
                return;
            }
            lastPts = ptsUs;
        } else {
            if (ptsUs == lastPts2 && vertexMatrices2 != null) {
                return;
            }
            lastPts2 = ptsUs;
        }

        // Geometry comes from the bound holder's tagged child, while texture coordinates come from
        // the holder argument.
        Object3D currentHolder = getHolder();
        Geometry3D geometry3D = currentHolder.getGeometry();
        int numVertices = geometry3D.getNumVertices();

        if (vertexMatrices == null) {
            vertexMatrices = new float[numVertices][16];
        }
        if (vertexMatrices2 == null) {
            vertexMatrices2 = new float[numVertices][16];
        }

        float[] vertices = a_2.a(geometry3D.getVertices());

        if (directionalEnabled || bulletTimeEnabled) {
            double[] directionQ = getFootageQuaternion(ptsUs);
            if (directionQ != null) {
                footageRotation = new Quaternion(directionQ[3], directionQ[0], directionQ[1], directionQ[2]);
            }
        } else {
            footageRotation = null;
        }


        for (int i = 0; i < numVertices; i++) {
            float x = vertices[i * 3];
            float y = vertices[i * 3 + 1];
            float z = vertices[i * 3 + 2];
            Vector3 v3 = new Vector3(x, y, z);
            Vector3 progress = holder.getTexCoord(v3, channel);

            // Example: ptsUs 1000000, interval 33333 and progress y 1 give 1016666 µs, the end of
            // the frame.
            long timestamp = (long) (ptsUs - 0.5f * frameIntervalUs + frameIntervalUs * (float) progress.getY());
            double[] quaternion = getQuaternion(timestamp, false);
            Quaternion q = new Quaternion(quaternion[3], quaternion[0], quaternion[1], quaternion[2]);

            if (footageRotation != null) {
                q.multiply(footageRotation);
                Quaternion flip = new Quaternion(0, 0, 0, 1);
                q.multiply(flip);
            }

            GyroMatrixType vertexMatrixType = matrixType;
            float[] floatValues = q.toRotationMatrix().getFloatValues();
            if (channel == 1) {
                // Unlike the spherical path, this stores the transposed toMatrix4 result directly.
                vertexMatrices[i] = toMatrix4(floatValues, vertexMatrixType).getFloatValues();
            } else {
                vertexMatrices2[i] = toMatrix4(floatValues, vertexMatrixType).getFloatValues();
            }
        }
    }

    /**
     * Returns null if no quaternion exists for ptsUs, before anything is computed. Otherwise it
     * computes the channel's matrices and then sets the whole-frame rotation as the planar model's
     * post matrix.
     */
    private float[] getPlanarRSCMatrices(long ptsUs, boolean dynamicStitch, int channel) {
        double[] quaternion = getQuaternion(ptsUs, false);
        if (quaternion == null) {
            return null;
        }
        // Must precede the footageRotation check below, which it refreshes.
        computeTexCoordMatrices(getHolder(), ptsUs, channel);
        Quaternion q = new Quaternion(quaternion[3], quaternion[0], quaternion[1], quaternion[2]);

        if (footageRotation != null) {
            q.multiply(footageRotation);
            Quaternion flip = new Quaternion(0, 0, 0, 1);
            q.multiply(flip);
        }

        Matrix4 postMatrix = toMatrix4(q.toRotationMatrix().getFloatValues(), matrixType);
        PlanarRenderModel planarRenderModel = (PlanarRenderModel) holder;
        planarRenderModel.setPostMatrix(postMatrix);

        return channel == 1 ? a_2.a(vertexMatrices) : a_2.a(vertexMatrices2);
    }

    /**
     * Same steps as getPlanarRSCMatrices, except that the holder itself, not its tagged child, is
     * passed in for texture-coordinate lookup.
     */
    private float[] getShaderPlanarRSCMatrices(long ptsUs, boolean dynamicStitch, int channel) {
        double[] quaternion = getQuaternion(ptsUs, false);
        if (quaternion == null) {
            return null;
        }

        Quaternion q = new Quaternion(quaternion[3], quaternion[0], quaternion[1], quaternion[2]);

        computeTexCoordMatrices(holder, ptsUs, channel);

        if (footageRotation != null) {
            q.multiply(footageRotation);
            Quaternion flip = new Quaternion(0, 0, 0, 1);
            q.multiply(flip);
        }

        Matrix4 postMatrix = toMatrix4(q.toRotationMatrix().getFloatValues(), matrixType);
        PlanarRenderModel planarRenderModel = (PlanarRenderModel) holder;
        planarRenderModel.setPostMatrix(postMatrix);

        return channel == 1 ? a_2.a(vertexMatrices) : a_2.a(vertexMatrices2);
    }

    /**
     * Transposes the rotation and, for any type other than ONE, combines it through dotMultiply
     * with a fixed ±1 matrix; used for post matrices and the planar per-vertex matrices.
     */
    private Matrix4 toMatrix4(float[] m, GyroMatrixType gyroMatrixType) {
        Matrix4 mv = new Matrix4(m);
        mv.transpose();
        if (gyroMatrixType != GyroMatrixType.ONE) {
            mv.dotMultiply(new Matrix4(new float[]{
                    1, 1, -1, 1,
                    1, 1, -1, 1,
                    -1, -1, 1, 1,
                    1, 1, 1, 1
            }));
        }
        return mv;
    }

    /**
     * Vertex-orientation conversion. It applies the ±1 matrix only for type ONE, the reverse of
     * toMatrix4, and skips the transpose. It then rebuilds the quaternion from Euler angles with
     * the second angle negated.
     */
    private Quaternion toQuaternion(float[] m, GyroMatrixType gyroMatrixType) {
        Quaternion q = new Quaternion();
        Matrix4 mv = new Matrix4(m);
        if (gyroMatrixType == GyroMatrixType.ONE) {
            mv.dotMultiply(new Matrix4(new float[]{
                    1, 1, -1, 1,
                    1, 1, -1, 1,
                    -1, -1, 1, 1,
                    1, 1, 1, 1
            }));
        }
        q.fromMatrix(mv);
        double[] euler = QuaternionUtils.quaternion2euler(q);
        q = QuaternionUtils.angleQuaternion(euler[0], -euler[1], euler[2]);
        return q;
    }

}
