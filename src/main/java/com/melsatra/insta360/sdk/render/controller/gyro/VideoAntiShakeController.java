/*
 * Feeds gyro orientation into the render models on each update, either as one rotation per frame
 * or as rolling-shutter per-vertex matrices. The constructor chooses a decoder from the
 * AntiShakeMode and wraps the per-frame logic in gyroDecodeGetter. onUpdate passes an optional
 * supplied matrix to update, which calls that getter. With no supplied matrix, the getter reads
 * the frame's original pts from the surface player's extras and asks the decoder; a supplied
 * matrix is applied directly. Each holder then receives a post matrix if it is a PlanarRenderModel
 * and an orientation otherwise.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.util.Log;

import com.melsatra.insta360.arutils.utils.FulldataGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.GyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.sdk.render.controller.PanoramaController;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public class VideoAntiShakeController extends PanoramaController {

    /**
     * Per-frame callback built by the constructors; it is null after destroy, so update does
     * nothing from then on.
     */
    protected OnGyroDecodeGetter gyroDecodeGetter;
    private IGyroStabilizerDecoder gyroDecoder;
    /**
     * True only when gyroDecoder is a RollingShutterGyroStabilizerDecoder, which the casts in
     * applyRollingShutter and destroy rely on.
     */
    private boolean rscEnabled;
    /**
     * Last seen source of the matrix, kept only so that a switch is logged once.
     */
    private boolean useInnerGyro;

    private MCallback callback;

    public interface MCallback {
        void callback(ATransformable3D object);
    }

    public enum AntiShakeMode {
        // normal mode
        DEFAULT,
        ROLLING_SHUTTER,
        ROLLING_SHUTTER_DIRECTIONAL,
        // bullet time mode
        BULLET_TIME,
        ROLLING_SHUTTER_BULLET_TIME,
    }

    @Deprecated
    public VideoAntiShakeController(OnGyroDecodeGetter getter) {
        flags = 2;
        gyroDecodeGetter = getter;
    }

    /**
     * When update receives null, the provider's matrix at 0.0 is used instead, so this path never
     * reads player extras.
     */
    public VideoAntiShakeController(GyroMatrixProvider provider) {
        flags = 2;
        gyroDecodeGetter = new OnGyroDecodeGetter() {
            @Override
            public void onUpdate(float[] gyroMatrix) {
                // fall back to the provider's matrix when no gyro matrix is passed in
                float[] matrix = gyroMatrix == null ? provider.getMatrix(0.0) : gyroMatrix;
                applyGyroMatrix(matrix, provider.getGyroMatrixType());
            }
        };
    }

    /**
     * use {@linkplain #VideoAntiShakeController(String, ISurfacePlayer, AntiShakeMode, int, float)}
     */
    @Deprecated
    public VideoAntiShakeController(String gyroFilePath, ISurfacePlayer surfacePlayer) {
        this(gyroFilePath, surfacePlayer, false);
    }

    /**
     * use {@linkplain #VideoAntiShakeController(String, ISurfacePlayer, AntiShakeMode, int, float)}
     */
    @Deprecated
    public VideoAntiShakeController(String gyroFilePath, ISurfacePlayer surfacePlayer, boolean enableRollingShutter) {
        this(gyroFilePath, surfacePlayer, enableRollingShutter, false);
    }

    /**
     * use {@linkplain #VideoAntiShakeController(String, ISurfacePlayer, AntiShakeMode, int, float)}
     */
    @Deprecated
    public VideoAntiShakeController(String gyroFilePath, ISurfacePlayer surfacePlayer, boolean enableRollingShutter, boolean enableDirection) {
        // Example: enableRollingShutter true with enableDirection false maps to ROLLING_SHUTTER,
        // while enableRollingShutter false gives DEFAULT whatever enableDirection is.
        this(gyroFilePath, surfacePlayer, enableRollingShutter ? (enableDirection ? AntiShakeMode.ROLLING_SHUTTER_DIRECTIONAL : AntiShakeMode.ROLLING_SHUTTER) : AntiShakeMode.DEFAULT);
    }

    public VideoAntiShakeController(String gyroFilePath, ISurfacePlayer surfacePlayer, AntiShakeMode mode) {
        this(gyroFilePath, surfacePlayer, mode, 0, 0);
    }

    /**
     * gyroBiasTimeMs and frameIntervalMs reach only the rolling-shutter decoders; passing 0 for
     * both keeps those decoders' own defaults.
     */
    public VideoAntiShakeController(String gyroFilePath, ISurfacePlayer surfacePlayer, AntiShakeMode mode, int gyroBiasTimeMs, float frameIntervalMs) {
        // singled-mode AntiShaker
        if (mode == AntiShakeMode.BULLET_TIME) {
            gyroDecoder = new FulldataGyroStabilizerDecoder(gyroFilePath);
            rscEnabled = false;
        } else if (mode == AntiShakeMode.ROLLING_SHUTTER_BULLET_TIME) {
            gyroDecoder = new RollingShutterGyroStabilizerDecoder(gyroFilePath, gyroBiasTimeMs, frameIntervalMs, false, true);
            rscEnabled = true;
        } else if (mode == AntiShakeMode.ROLLING_SHUTTER || mode == AntiShakeMode.ROLLING_SHUTTER_DIRECTIONAL) {
            gyroDecoder = new RollingShutterGyroStabilizerDecoder(gyroFilePath, gyroBiasTimeMs, frameIntervalMs);
            rscEnabled = true;
            if (mode == AntiShakeMode.ROLLING_SHUTTER_DIRECTIONAL) {
                ((RollingShutterGyroStabilizerDecoder) gyroDecoder).setDirectionalEnable(true);
            }
        } else {
            gyroDecoder = new GyroStabilizerDecoder(gyroFilePath);
            rscEnabled = false;
        }
        gyroDecoder.forceApply(true);

        flags = 2;
        // Uses the same rule as the rolling-shutter decoder, evaluated once here and captured by
        // the getter.
        GyroMatrixType matrixType = MetaUtil.isVideoOfOne(gyroFilePath) || MetaUtil.isWorkOfOne2(gyroFilePath)
                ? GyroMatrixType.ONE : GyroMatrixType.AIR;
        gyroDecodeGetter = new OnGyroDecodeGetter() {
            @Override
            public void onUpdate(float[] gyroMatrix) {
                // Without a player there is no pts, and a null player also skips supplied
                // matrices.
                if (surfacePlayer == null) {
                    return;
                }

                if (gyroMatrix == null) {
                    // Pts stays 0 when the player neither uses a GL target nor reads extras.
                    long originalPts = 0;
                    if (surfacePlayer.useGLTarget()) {
                        originalPts = surfacePlayer.getExtra().getLong("glOriginalPts");
                    } else if (surfacePlayer.readExtras()) {
                        if (surfacePlayer.getExtra().containsKey("frameSrcTime")) {
                            // frameSrcTime is multiplied by 1000, while the other two keys are
                            // used as stored, e.g. 40 becomes 40000.
                            originalPts = surfacePlayer.getExtra().getLong("frameSrcTime") * 1000;
                        } else {
                            originalPts = surfacePlayer.getExtra().getLong("originalPts");
                        }
                    }
                    if (rscEnabled) {
                        applyRollingShutter(originalPts, matrixType);
                    } else {
                        gyroMatrix = gyroDecoder.getMatrix(originalPts, false);
                        applyGyroMatrix(gyroMatrix, matrixType);
                    }
                } else {
                    applyGyroMatrix(gyroMatrix, matrixType);
                }
            }
        };
    }

    /**
     * Has no effect unless the decoder is the rolling-shutter one, so DEFAULT and BULLET_TIME
     * modes ignore it.
     */
    public void setDirectionalEnable(boolean directionalEnable) {
        if (gyroDecoder != null && gyroDecoder instanceof RollingShutterGyroStabilizerDecoder) {
            ((RollingShutterGyroStabilizerDecoder) gyroDecoder).setDirectionalEnable(directionalEnable);
        }
    }

    public boolean isDirectionalEnable() {
        if (gyroDecoder != null && gyroDecoder instanceof RollingShutterGyroStabilizerDecoder) {
            return ((RollingShutterGyroStabilizerDecoder) gyroDecoder).isDirectionalEnable();
        }
        return false;
    }

    public boolean isRSCEnabled() {
        return rscEnabled;
    }

    /**
     * Same steps as the decoder's toMatrix4; changing one without the other makes the plain and
     * rolling-shutter paths disagree on planar models.
     */
    public Matrix4 transformGyroToUVMatrix(float[] m, GyroMatrixType gyroMatrixType) {
        Matrix4 mv = new Matrix4(m);
        mv.transpose();
        if (gyroMatrixType != GyroMatrixType.ONE) {
            mv.dotMultiply(new Matrix4(new float[]{
                    1, 1, -1, 1,
                    1, 1, -1, 1,
                    -1, -1, 1, 1,
                    1, 1, 1, 1,
            }));
        }
        return mv;
    }

    /**
     * Same steps as the decoder's toQuaternion, and gives the orientation used for non-planar
     * holders.
     */
    public Quaternion transformGyroToVertexQuaternion(float[] m, GyroMatrixType gyroMatrixType) {
        Quaternion q = new Quaternion();
        Matrix4 mv = new Matrix4(m);
        if (gyroMatrixType == GyroMatrixType.ONE) {
            mv.dotMultiply(new Matrix4(new float[]{
                    1, 1, -1, 1,
                    1, 1, -1, 1,
                    -1, -1, 1, 1,
                    1, 1, 1, 1,
            }));
        }
        q.fromMatrix(mv);
        double[] euler = QuaternionUtils.quaternion2euler(q);
        q = QuaternionUtils.angleQuaternion(euler[0], -euler[1], euler[2]);
        return q;
    }

    /**
     * Every iteration binds its own entry, so each holder is corrected from its own
     * geometry. The per-pts cache makes repeat iterations reuse the same matrices.
     */
    private void applyRollingShutter(long originalPts, GyroMatrixType matrixType) {
        // Each holder is bound to the shared decoder in turn, which also switches on vertex RSC
        // for that holder's tagged child.
        if (holders == null) {
            return;
        }

        for (ATransformable3D object : holders) {
            ((RollingShutterGyroStabilizerDecoder) gyroDecoder).setHolder((Object3D) object);
            ((RollingShutterGyroStabilizerDecoder) gyroDecoder).setRSCEnabled(true);

            Object3D holder = ((RollingShutterGyroStabilizerDecoder) gyroDecoder).getHolder();

            // Planar models need both channels, and neither is set unless both are non-null.
            if (object instanceof PlanarRenderModel) {
                float[] rscMatricesFront = ((RollingShutterGyroStabilizerDecoder) gyroDecoder).getRSCMatrices(originalPts, false);
                float[] rscMatricesBack = ((RollingShutterGyroStabilizerDecoder) gyroDecoder).getRSCMatrices2(originalPts, false);
                if (holder != null && rscMatricesFront != null && rscMatricesBack != null) {
                    holder.setRSCMatrices(rscMatricesFront);
                    holder.setRSCMatrices2(rscMatricesBack);
                }
            } else {
                float[] rscMatrices = ((RollingShutterGyroStabilizerDecoder) gyroDecoder).getRSCMatrices(originalPts, false);
                if (holder != null && rscMatrices != null) {
                    holder.setRSCMatrices(rscMatrices);
                }
            }
        }
    }

    private void applyGyroMatrix(float[] gyroMatrix, GyroMatrixType matrixType) {
        // A null matrix, for example when the decoder has no sample, leaves every model's previous
        // orientation in place.
        if (holders == null || gyroMatrix == null) {
            return;
        }

        for (ATransformable3D object : holders) {
            if (object instanceof PlanarRenderModel) {
                Matrix4 postMatrix = transformGyroToUVMatrix(gyroMatrix, matrixType);
                ((PlanarRenderModel) object).setPostMatrix(postMatrix);
            } else {
                object.setOrientation(transformGyroToVertexQuaternion(gyroMatrix, matrixType));
            }
        }
    }

    public void setCallback(MCallback callback) {
        this.callback = callback;
    }

    public void setGyroDecodeGetter(OnGyroDecodeGetter getter) {

        gyroDecodeGetter = getter;
    }

    /**
     * A null matrix lets the getter fetch one from the decoder or provider itself.
     */
    public void update(float[] gyroMatrix) {

        if (gyroDecodeGetter != null) {
            gyroDecodeGetter.onUpdate(gyroMatrix);
        }
    }

    @Override
    public void onUpdate(int flags, Object... args) {

        if (!enabled || !matchesFlags(flags)) {
            return;
        }

        float[] gyroMatrix = null;
        // Only a call with exactly two arguments can carry a matrix, in args[1]; any other call
        // counts as no matrix.
        if (args.length == 2 && args[1] != null) {
            gyroMatrix = (float[]) args[1];
        }
        // A matrix arriving through args is logged as inner, and only changes of source are
        // logged, not every frame.
        boolean useInnerGyro = gyroMatrix != null;
        if (this.useInnerGyro != useInnerGyro) {
            Log.i("AntiShakeController", "use " + (useInnerGyro ? "inner" : "outside") + " gyro info");
            this.useInnerGyro = useInnerGyro;
        }
        update(gyroMatrix);

    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
    }

    @Override
    public void destroy() {
        // Switches off vertex RSC only on the holder bound last, before the base class is
        // destroyed; the getter is cleared afterwards so later updates are ignored.
        if (rscEnabled && gyroDecoder != null) {
            ((RollingShutterGyroStabilizerDecoder) gyroDecoder).setRSCEnabled(false);
        }
        super.destroy();
        gyroDecodeGetter = null;
    }

}
