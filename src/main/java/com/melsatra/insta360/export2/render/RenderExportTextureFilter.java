/*
 * Renders each decoded export frame through an Insta360 pano renderer obtained from a callback. It
 * applies gyro or rolling-shutter stabilization, watermark switching, the default or keyframed
 * view, and motion blur, then writes the result into the exporter's framebuffer. The constructor
 * picks a stabilizer decoder from the export parameters. init() must run on a current EGL context
 * before any filter() call: it sets up the renderer and two ping-pong blur render targets and
 * adjusts the watermark rectangle. filter() sets per-frame state and renders once, and deinit()
 * releases the renderer and targets.
 */
package com.melsatra.insta360.export2.render;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageMotionBlurBlendFilter;
import com.melsatra.android.gpuimage.GPUImageSourceOverBlendFilter;
import com.melsatra.arvmedia.exporter.TextureFilter;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.arutils.utils.BidirectionalGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.CropRect;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.export2.ExportParam;
import com.melsatra.insta360.export2.R;
import com.melsatra.insta360.playstate.PlayState;
import com.melsatra.insta360.playstate.StatePoint;
import com.melsatra.insta360.playstate.TransformPointHelper;
import com.melsatra.insta360.sdk.render.controller.gyro.RollingShutterGyroStabilizerDecoder;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.AnimationState;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.postprocessing.IPostProcessingComponent;
import org.rajawali3d.postprocessing.passes.RenderPass;
import org.rajawali3d.renderer.RenderTarget;

public class RenderExportTextureFilter implements TextureFilter {

    /**
     * Supplies the renderer for the parsed source; the flag tells it whether the stabilizer's
     * default gyro correction is active.
     */
    public interface Callback{
        Insta360PanoRenderer getRenderer(ISource source, boolean applyGyro);
    }

    private final static String TAG = "RenderExportFilter";

    private ISource mSource;
    private ExportParam mExportParam;

    private Insta360PanoRenderer mRenderer;
    private boolean mInited;
    /**
     * Output height passed to init; convertFov compares it with the export height to rescale the
     * field of view.
     */
    private int mTargetHeight;

    /**
     * Watermark-off state last applied. It starts false, so frames keep the normal watermark until
     * a frame asks for it off.
     */
    private boolean mLastFrameOffWaterMark = false;
    private Context mContext;

    private Callback mCallback;

    /**
     * The blur targets form a ping-pong pair: one pass renders into the write target while the
     * blend filter reads the previous result from the read target, and swapBlurRenderTarget
     * exchanges them after each frame.
     */
    private RenderTarget mBlurWriteRenderTarget;
    private RenderTarget mBlurReadRenderTarget;

    /**
     * Exporter framebuffer and its y-rotation flag, restored on the final pass of every frame that
     * goes to the real output.
     */
    private int mDefaultFb;
    private boolean mDefaultRotate = false;

    private IGyroStabilizerDecoder mGyroDecoder;

    private List<PlayState> mPlayStates;
    private TransformPointHelper mTransformPointHelper;

    public RenderExportTextureFilter(Context context, Callback callback, ExportParam exportParam) {
        mExportParam = exportParam;
        mCallback = callback;
        mContext = context;
        mSource = SourceFactory.create(exportParam.getSourceUrlForParse());

        mPlayStates = exportParam.getPlayStates();

        // Bullet time is checked before RSC, so it wins when both flags are set; both paths build
        // a rolling-shutter decoder, and bullet time passes the extra flag. No decoder is created
        // when stabilization is off, and every later gyro step is then skipped.
        if (exportParam.isApplyGyroStabilizer()) {
            if (exportParam.isBulletTime()) {
                mGyroDecoder = new RollingShutterGyroStabilizerDecoder(exportParam.getSourceUrlForParse(), exportParam.getBiasTimeMs(), exportParam.getSweepTimeMs(), true, true);
                Log.i(TAG, "using 120fps gyro stabilizer");
            } else if (exportParam.isRSCEnable()) {
                mGyroDecoder = new RollingShutterGyroStabilizerDecoder(exportParam.getSourceUrlForParse(), exportParam.getBiasTimeMs(), exportParam.getSweepTimeMs(), true);
                ((RollingShutterGyroStabilizerDecoder) mGyroDecoder).setDirectionalEnable(exportParam.isDirectionalEnable());
                Log.i(TAG, "using rolling shutter gyro stabilizer");
            } else {
                mGyroDecoder = new BidirectionalGyroStabilizerDecoder(exportParam.getSourceUrlForParse());
                Log.i(TAG, "using bidirectional gyro stabilizer");
            }
            Log.i(TAG, "gyro apply:" + mGyroDecoder.isDefaultApplyed());
        }
    }

    @Override
    public int init(int srcTextureWidth, int srcTextureHeight, int width, int height, boolean isOes, int defaultFb, boolean yRotated) {
        Log.i(TAG, "init");

        // All GL calls below use the GL10 of whatever EGL context the exporter made current.
        EGLContext last = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();

        mTargetHeight = height;
        mDefaultFb = defaultFb;
        mDefaultRotate = yRotated;

        boolean applyVideoGyro = mGyroDecoder != null && mGyroDecoder.isDefaultApplyed();

        mRenderer = mCallback.getRenderer(mSource, applyVideoGyro);
        mRenderer.getPostProcessingManager().setTargetFb(defaultFb);
        String offset = mSource.getOffset();

        // Turns off the camera's automatic resize, leaving the field of view under the control of
        // applyDefaultView and applyPlayState.
        mRenderer.getRenderModel().getCamera().setNeedAutoResize(false);

        mRenderer.onResume();
        mRenderer.onRenderSurfaceCreated(null, (GL10) last.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((GL10) last.getGL(), width, height);

        mBlurWriteRenderTarget = new RenderTarget(mRenderer.getId(), "blur_write_render_target", width, height);
        mBlurReadRenderTarget = new RenderTarget(mRenderer.getId(), "blur_read_render_target", width, height);

        mBlurWriteRenderTarget.create();
        mBlurReadRenderTarget.create();

        Log.i(TAG, " target:" + defaultFb);

        // The source's own dimensions replace the width and height the exporter passed in, so the
        // texture source matches the parsed media.
        srcTextureWidth = mSource.getWidth();
        srcTextureHeight = mSource.getHeight();

        TextureSource source = (TextureSource) SourceFactory.createSourceFromTexture(srcTextureWidth, srcTextureHeight);
        source.updateOffset(offset);
        source.setIsOESTexture(isOes);
        source.setDualStream(mExportParam.isDualStream());
        mRenderer.setTextureDirty(source);

        List<IPostProcessingComponent> waterMarkPasses = mRenderer.getPostProcessingManager().getComponents();
        // The last post-processing component is the final pass that writes to the exporter's
        // framebuffer, so it carries the output y-rotation; when it is a RenderPass, the model is
        // also drawn back-sided to match the flip.
        IPostProcessingComponent lastFilter = waterMarkPasses.get(waterMarkPasses.size() - 1);

        lastFilter.setRotated(yRotated);
        if (lastFilter instanceof RenderPass) {
            mRenderer.getRenderModel().setBackSided(yRotated);
        }
        Log.i(TAG, " yRotated:" + yRotated);
        // The second-to-last component is treated as the watermark pass; applyWaterMark later
        // reads the same position.
        if (waterMarkPasses.size() >= 2) {
            IPostProcessingComponent waterMarkPass = waterMarkPasses.get(waterMarkPasses.size() - 2);
            changeWaterMarkRect(waterMarkPass, height, width);
        }

        if (mExportParam.getCropRect() != null) {
            // Shifts the output framebuffer so the crop rectangle's top-left lands at the origin;
            // x is negated while y is passed as is.
            mRenderer.getPostProcessingManager().setTargetFbOffsetX(-mExportParam.getCropRect().left);
            mRenderer.getPostProcessingManager().setTargetFbOffsetY(mExportParam.getCropRect().top);
        }

        // Renders one frame during init, before mInited is set, and afterwards leaves culling and
        // depth testing disabled in the shared GL state.
        mRenderer.onRenderFrame((GL10) last.getGL());
        mInited = true;

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        if (mPlayStates != null && !mPlayStates.isEmpty()) {
            mTransformPointHelper = new TransformPointHelper();
            mTransformPointHelper.setStateList(mPlayStates);
        }
        return 0;
    }

    @Override
    public int filter(Frame inputFrame) {
        Log.d(TAG, "filter frame blurIndex = " + inputFrame.blurIndex + ", renderTarget = " + inputFrame.renderTarget);
        // rawPtsMs is in milliseconds; multiplying by 1000 gives microseconds, the unit handed to
        // the gyro decoders and applyRSC.
        final long timestamp = inputFrame.rawPtsMs * 1000L;

        EGLContext last = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();

        mRenderer.getTextureHolder().getTexture().setTextureId(inputFrame.textureId);
        // The secondary texture is updated only for dual-stream exports whose renderer actually
        // has a second texture.
        if (mExportParam.isDualStream() &&  mRenderer.getTextureHolder().getSecondaryTexture() != null) {
            mRenderer.getTextureHolder().getSecondaryTexture().setTextureId(inputFrame.secTextureId);
        }

        if (mGyroDecoder != null && mGyroDecoder.isDefaultApplyed()) {
            if (mExportParam.isBulletTime()) {
                applyRSC(timestamp);
            } else if (mExportParam.isRSCEnable()) {
                applyRSC(timestamp);
            } else {
                // When the decoder returns null for this timestamp, the previous post matrix stays
                // in place.
                float[] matrix = mGyroDecoder.getMatrix(timestamp, true);
                if (matrix != null) {
                    // The decoder's matrix is transposed before use as the model's post matrix.
                    Matrix4 unp = new Matrix4(matrix);
                    unp.transpose();
                    mRenderer.getRenderModel().setPostMatrix(unp);
                }
            }
        }

        applyWaterMark(inputFrame.waterMarkOff);
        // The default view is applied on every frame before the play state, so keyframed fov,
        // distance and orientation override it whenever play states exist.
        applyDefaultView();

        if (mPlayStates != null && !mPlayStates.isEmpty()) {
            applyPlayState(inputFrame.rawPtsMs);
        }
        // Output target and blur inputs must be set before onRenderFrame. The swap after rendering
        // lets the next frame read what this frame wrote.
        applyMotionBlur(inputFrame.renderTarget, inputFrame.blurIndex);
        mRenderer.onRenderFrame((GL10) last.getGL());
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        swapBlurRenderTarget();
        return 0;
    }

    private void applyWaterMark(boolean waterMarkOff) {
        // Acts only when the requested state changes. If there is no watermark data, the state is
        // left unrecorded, so the check repeats on later frames.
        if (mLastFrameOffWaterMark == waterMarkOff) {
            return;
        }

        if (mExportParam.getWaterMarkData() == null) {
            return;
        }

        mLastFrameOffWaterMark = waterMarkOff;
        List<IPostProcessingComponent> waterMarkPasses = mRenderer.getPostProcessingManager().getComponents();
        IPostProcessingComponent waterMarkPass = waterMarkPasses.get(waterMarkPasses.size() - 2);
        if (!(waterMarkPass instanceof RajawaliFilterAdapter)) {
            return;
        }

        GPUImageFilter targetFilter = ((RajawaliFilterAdapter) waterMarkPass).getFilter();

        if (targetFilter != null && targetFilter instanceof GPUImageSourceOverBlendFilter) {
            // Switches the bitmap on input 0 between the translate drawable and the export's
            // watermark resource.
            if (mLastFrameOffWaterMark) {
                //put translate image
                ((GPUImageSourceOverBlendFilter) targetFilter).setBitmapByIndex(mContext.getResources(), R.drawable.translate, 0);
            } else {
                ((GPUImageSourceOverBlendFilter) targetFilter).setBitmapByIndex(mContext.getResources(), mExportParam.getWaterMarkResId(), 0);
            }
        }
    }

    private void swapBlurRenderTarget() {
        RenderTarget tmp = mBlurWriteRenderTarget;
        mBlurWriteRenderTarget = mBlurReadRenderTarget;
        mBlurReadRenderTarget = tmp;
    }

    private void applyMotionBlur(boolean renderTarget, int blurIndex) {
        List<IPostProcessingComponent> waterMarkPasses = mRenderer.getPostProcessingManager().getComponents();
        // This is the final pass. A frame marked renderTarget goes to the exporter's framebuffer
        // with its rotation, while any other frame is rendered unrotated into the write blur
        // target as an intermediate result.
        IPostProcessingComponent waterMarkPass = waterMarkPasses.get(waterMarkPasses.size() - 1);
        if (renderTarget){
            mRenderer.getPostProcessingManager().setTargetFb(mDefaultFb);
            waterMarkPass.setRotated(mDefaultRotate);
        } else {
            mRenderer.getPostProcessingManager().setTargetFb(mBlurWriteRenderTarget.getFrameBufferHandle());
            waterMarkPass.setRotated(false);
        }
        if (!(waterMarkPass instanceof RajawaliFilterAdapter)) {
            return;
        }
        GPUImageFilter targetFilter = ((RajawaliFilterAdapter) waterMarkPass).getFilter();
        if (targetFilter != null && targetFilter instanceof GPUImageMotionBlurBlendFilter) {
            ((GPUImageMotionBlurBlendFilter) targetFilter).setMixPercent(blurIndex / (blurIndex + 1f));
            ((GPUImageMotionBlurBlendFilter) targetFilter).setBlurTexture(mBlurReadRenderTarget.getTexture().getTextureId());
        }
    }

    /**
     * Moves the watermark rectangle to stay centered when the output size differs from the export
     * size. For example, a height of 1080 against an export height of 1000 shifts top and bottom
     * by 40; odd differences truncate through integer division.
     */
    private void changeWaterMarkRect(IPostProcessingComponent waterMarkPass, int height, int width) {
        if (!(waterMarkPass instanceof RajawaliFilterAdapter)) {
            return;
        }

        GPUImageFilter targetFilter = ((RajawaliFilterAdapter) waterMarkPass).getFilter();

        if (targetFilter != null && targetFilter instanceof GPUImageSourceOverBlendFilter) {
            CropRect rect = ((GPUImageSourceOverBlendFilter) targetFilter).getBoader();
            if (rect == null) {
                return;
            }
            boolean changed = false;
            if (height != mExportParam.getHeight()) {
                int offset = (height - mExportParam.getHeight()) / 2;

                rect.top = rect.top + offset;
                rect.bottom = rect.bottom + offset;
                changed = true;
            }

            if (width != mExportParam.getWidth()) {
                int offset = (width - mExportParam.getWidth()) / 2;
                rect.left = rect.left + offset;
                rect.right = rect.right + offset;
                changed = true;
            }
            if (changed) {
                ((GPUImageSourceOverBlendFilter) targetFilter).setBoarder(rect);
            }
        }
    }

    @Override
    public void deinit() {
        // Each blur texture is reset, marked for recycling and removed from the renderer's texture
        // manager before its target is deinitialized. mInited is cleared even when init never
        // finished.
        if (mInited) {
            if (mRenderer != null) {
                mRenderer.onPause();

                if (mBlurWriteRenderTarget != null) {
                    TextureManager.getInstance(mRenderer.getId()).taskReset(mBlurWriteRenderTarget.getTexture());
                    mBlurWriteRenderTarget.getTexture().shouldRecycle(true);
                    TextureManager.getInstance(mRenderer.getId()).taskRemove(mBlurWriteRenderTarget.getTexture());
                    mBlurWriteRenderTarget.deinit();
                    mBlurWriteRenderTarget = null;
                }

                if (mBlurReadRenderTarget != null) {
                    TextureManager.getInstance(mRenderer.getId()).taskReset(mBlurReadRenderTarget.getTexture());
                    mBlurReadRenderTarget.getTexture().shouldRecycle(true);
                    TextureManager.getInstance(mRenderer.getId()).taskRemove(mBlurReadRenderTarget.getTexture());
                    mBlurReadRenderTarget.deinit();
                    mBlurReadRenderTarget = null;
                }

                mRenderer.onDestroy();
                mRenderer.onRenderSurfaceDestroyed(null);
                mRenderer = null;
            }

            if (mPlayStates != null && !mPlayStates.isEmpty()) {
                mTransformPointHelper.clear();
                mTransformPointHelper = null;
            }
        }
        mInited = false;
    }

    /*************************************************************
     * default view
     ************************************************************/

    private void applyDefaultView() {
        RenderModel renderModel = mRenderer.getRenderModel();

        // Only a positive fov is applied, while a distance of zero is applied.
        if (mExportParam.getFov() > 0.0) {
            renderModel.getCamera().setFieldOfView((convertFov(mExportParam.getFov())));
        }
        if (mExportParam.getDistance() >= 0) {
            renderModel.getCamera().setZ(mExportParam.getDistance());
        }
    }

    /**
     * The play state's yaw, pitch and roll are in radians and are converted to degrees for
     * Quaternion.fromEuler.
     */
    private synchronized void applyPlayState(long timestampMs) {
        RenderModel renderModel = mRenderer.getRenderModel();
        StatePoint point = mTransformPointHelper.getTransformPointForced(timestampMs);
        if (point != null) {
            renderModel.getCamera().setFieldOfView(convertFov(point.getFov()));
            renderModel.getCamera().setZ(point.getDistance());

            double yaw = point.getYaw() * 180 / Math.PI;
            double pitch = point.getPitch() * 180 / Math.PI;
            double roll = point.getRoll() * 180 / Math.PI;

            Quaternion quaternion = new Quaternion().fromEuler(yaw, pitch, roll);
            renderModel.setOrientation(quaternion);
        }
    }

    /**
     * Keeps the vertical view extent when the output height differs from the export height. For
     * example, fov 90 with a target height of 1440 and an export height of 720 gives tan(45°)=1,
     * k=2, and atan(2)·2 ≈ 126.87°.
     */
    private double convertFov(double fov) {
        if (mTargetHeight == mExportParam.getHeight()) {
            return fov;
        }

        double fovRad = Math.toRadians(fov);

        double k = mTargetHeight * Math.tan(fovRad / 2.0) / mExportParam.getHeight();

        double fov2 = Math.atan(k) * 2.0;
        fov = Math.toDegrees(fov2);
        return fov;
    }

    private void applyRSC(long timestampUS) {
        RenderModel renderModel = mRenderer.getRenderModel();
        ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).setHolder(renderModel);
        ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).setRSCEnabled(true);
        // The holder, set to the current render model just above, receives the rolling-shutter
        // matrices. A planar model gets a second matrix set as well.
        Object3D rscPlayer = ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).getHolder();

        if (renderModel instanceof PlanarRenderModel) {
            float[] matrices = ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).getRSCMatrices(timestampUS, false);
            float[] matrices2 = ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).getRSCMatrices2(timestampUS, false);

            rscPlayer.setRSCMatrices(matrices);
            rscPlayer.setRSCMatrices2(matrices2);
        } else {
            float[] matrices = ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).getRSCMatrices(timestampUS, false);
            rscPlayer.setRSCMatrices(matrices);
        }
    }

    private AnimationState mixAnimationState(AnimationState from, AnimationState to, double t) {
        if (from.getOrientation() != null && to.getOrientation() != null) {
            double fov = from.getFov() + (to.getFov() - from.getFov()) * t;
            double zDistance = from.getZDistance() + (to.getZDistance() - from.getZDistance()) * t;
            Quaternion orientation = Quaternion.slerpAndCreate(from.getOrientation(), to.getOrientation(), t);
            if (from.getLayer0Quaternion() != null) {
                Quaternion layer0 = Quaternion.slerpAndCreate(from.getLayer0Quaternion(), to.getLayer0Quaternion(), t);
                Quaternion layer1 = Quaternion.slerpAndCreate(from.getLayer1Quaternion(), to.getLayer1Quaternion(), t);
                return new AnimationState(fov, zDistance, orientation, layer0, layer1, 0.0);
            } else {
                return new AnimationState(fov, zDistance, orientation, 0.0);
            }
        } else {
            double fov = from.getFov() + (to.getFov() - from.getFov()) * t;
            double zDistance = from.getZDistance() + (to.getZDistance() - from.getZDistance()) * t;
            double xAxisAngle = from.getXAxisAngle() + (to.getXAxisAngle() - from.getXAxisAngle()) * t;
            double yAxisAngle = from.getYAxisAngle() + (to.getYAxisAngle() - from.getYAxisAngle()) * t;
            return new AnimationState(fov, zDistance, xAxisAngle, yAxisAngle, 0.0);
        }
    }
}
