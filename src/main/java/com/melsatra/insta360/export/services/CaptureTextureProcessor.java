/*
 * Renders each incoming camera texture through a panorama renderer into a target framebuffer as
 * one stage of a texture filter chain. The constructor picks a gyro stabilizer decoder from the
 * capture request. init builds the renderer, wires the input texture and offset, and draws once.
 * filter then runs per frame in a fixed order: stabilization, default view, keyframe animation,
 * then play-state, each able to override the camera values set before it. deinit releases the
 * renderer only if init completed.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.algorithm.Offset;
import com.melsatra.arveditor.filter.TextureFilter;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.arutils.utils.BidirectionalGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.FulldataGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.playstate.PlayState;
import com.melsatra.insta360.playstate.StatePoint;
import com.melsatra.insta360.playstate.TransformPointHelper;
import com.melsatra.insta360.sdk.render.controller.gyro.RollingShutterGyroStabilizerDecoder;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.AnimationState;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.postprocessing.IPostProcessingComponent;
import org.rajawali3d.postprocessing.passes.RenderPass;

/**
 * TextureFilter whose per-frame work depends on the renderer created in init, so filter,
 * calculate, applyRSC, applyPlayState and applyDefaultView must not run before init or after
 * deinit.
 */
public class CaptureTextureProcessor implements TextureFilter {

    private final static String TAG = "CaptureTextureProcessor";
    private CaptureRequest mCaptureRequest;
    private Context mContext;
    private List<AnimationState> mAnimationStates;
    private List<PlayState> mPlayStates;
    private ISource mSource;
    private IGyroStabilizerDecoder mGyroDecoder;
    private Insta360PanoRenderer mRenderer;
    /**
     * Set only at the end of init and checked by deinit, so tearing down an uninitialised
     * processor does nothing.
     */
    private boolean mInited;
    private boolean mIsApplyGyroStabilizer = true;
    private Callback mCallback;
    /**
     * Created in init only when the request carries play states; null otherwise.
     */
    private TransformPointHelper mTransformPointHelper;

    /**
     * Reads animation and play states from the request once, so later changes to the request's
     * lists are not re-read here.
     */
    public CaptureTextureProcessor(Context context, CaptureRequest request, Callback callback) {
        mCaptureRequest = request;
        mContext = context;
        mCallback = callback;
        mAnimationStates = mCaptureRequest.getAnimationStates();
        mPlayStates = mCaptureRequest.getPlayStates();
        mSource = SourceFactory.create(mCaptureRequest.getInput());

        mIsApplyGyroStabilizer = request.isApplyGyroStabilizer();
        Log.i(TAG, "CaptureTextureProcessor, source type: " + mSource.getType() +
                ", applyPlayState gyro stabilizer ? " + (mIsApplyGyroStabilizer ? "yes" : "no"));
        // A decoder exists only for video input with stabilization requested; otherwise
        // mGyroDecoder stays null and filter skips stabilization. Preference order is 120fps
        // full-data, then rolling shutter when RSC is enabled, then bidirectional.
        if (mSource.getType() == SOURCE_TYPE.VIDEO && mIsApplyGyroStabilizer) {
            if (MetaUtil.is120fpsVideo(mCaptureRequest.getInput())) {
                mGyroDecoder = new FulldataGyroStabilizerDecoder(mCaptureRequest.getInput());
                Log.i(TAG, "using 120fps gyro stabilizer");
            } else if (mCaptureRequest.getRSCEnabled()) {
                mGyroDecoder = new RollingShutterGyroStabilizerDecoder(mCaptureRequest.getInput());
                ((RollingShutterGyroStabilizerDecoder) mGyroDecoder).setDirectionalEnable(mCaptureRequest.isDirectionalEnale());
                Log.i(TAG, "using rolling shutter gyro stabilizer");
            } else {
                mGyroDecoder = new BidirectionalGyroStabilizerDecoder(mCaptureRequest.getInput());
                Log.i(TAG, "using bidirectional gyro stabilizer");
            }
            Log.i(TAG, "gyro apply:" + mGyroDecoder.isDefaultApplyed());
        }
    }

    /**
     * Supplies the renderer for a source and the viewport size and offset into the target
     * framebuffer; init queries it once.
     */
    public interface Callback {
        Insta360PanoRenderer getRenderer(ISource source, boolean isVideoApplyGyro);

        int getFboWidth();

        int getFboHeight();

        int getViewportOffsetX();

        int getViewportOffsetY();

        int getViewportWidth();

        int getViewportHeight();

    }

    /**
     * Needs a current EGL context on the calling thread, since the renderer is driven with that
     * context's GL instead of its own surface. Always returns 0.
     */
    @Override
    public int init(int inputWidth, int inputHeight, boolean flip, int inputTextureId, boolean rotate) {
        Log.i(TAG, "init");
        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        EGLContext egl = egl10.eglGetCurrentContext();

        // The renderer is told whether the decoder applies stabilization by default; without a
        // decoder this stays false.
        boolean isVideoApplyGyro = false;
        if (mGyroDecoder != null) {
            isVideoApplyGyro = mGyroDecoder.isDefaultApplyed();
        }

        mRenderer = mCallback.getRenderer(mSource, isVideoApplyGyro);
        //绑定目标fbo
        mRenderer.getPostProcessingManager().setTargetFb(inputTextureId);

        String offset = mSource.getOffset();
        // Only 120fps input with an offset gets the converted offset and an auto-resizing camera;
        // every other input keeps the source offset and disables auto-resize.
        if (mSource.hasOffset() && MetaUtil.is120fpsVideo(mCaptureRequest.getInput())) {
            offset = Offset.normal2One120fps(mSource.getOffset());
            Log.i(TAG, "update offset from:" + mSource.getOffset() + " to:" + offset);
            mRenderer.getRenderModel().getCamera().setNeedAutoResize(true);
        } else {
            mRenderer.getRenderModel().getCamera().setNeedAutoResize(false);
        }
        mRenderer.onResume();
        // Surface dimensions of -1 are passed at creation; the real size comes from the following
        // size-changed call using the callback's viewport.
        mRenderer.onRenderSurfaceCreated(null,
                (GL10) egl.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((javax.microedition.khronos.opengles.GL10) egl.getGL(),
                mCallback.getViewportWidth(), mCallback.getViewportHeight());
        com.melsatra.nativeutils.Log.i(TAG, " target:" + inputTextureId);


        int width = mSource.getWidth();
        int height = mSource.getHeight();
        // The renderer draws from a texture-backed source of the original source's size, carrying
        // the possibly converted offset and flagged as OES when flip is true; filter later swaps
        // in each frame's texture id.
        ISource source = SourceFactory.createSourceFromTexture(width, height);
        ((TextureSource) source).updateOffset(offset);
        ((TextureSource) source).setIsOESTexture(flip);
        mRenderer.setTextureDirty(source);
        //查找最后的PostEffect的renderpass
        IPostProcessingComponent pass = mRenderer.getPostProcessingManager().getComponents().get(mRenderer.getPostProcessingManager().getComponents().size() - 1);
        pass.setRotated(rotate);
        // Back-siding the model is tied to rotation only when that last component is a RenderPass.
        if (pass instanceof RenderPass) {
            mRenderer.getRenderModel().setBackSided(rotate);
        }
        com.melsatra.nativeutils.Log.i(TAG, " yRotated:" + rotate);

        int viewportOffsetX = mCallback.getViewportOffsetX();
        int viewportOffsetY = mCallback.getViewportOffsetY();
        mRenderer.getPostProcessingManager().setTargetFbOffsetX(viewportOffsetX);
        mRenderer.getPostProcessingManager().setTargetFbOffsetY(viewportOffsetY);
        // One frame is rendered during init so the pipeline is fully set up before the first
        // filter call.
        mRenderer.onRenderFrame((javax.microedition.khronos.opengles.GL10) egl.getGL());

        mInited = true;

        // Culling and depth testing are left disabled after the renderer draws, here and at the
        // end of filter.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        if (mPlayStates != null && !mPlayStates.isEmpty()) {
            mTransformPointHelper = new TransformPointHelper();
            mTransformPointHelper.setStateList(mPlayStates);
        }
        return 0;
    }

    @Override
    public int filter(Frame in) {
        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        EGLContext egl = egl10.eglGetCurrentContext();

        mRenderer.getTextureHolder().getTexture().setTextureId(in.textureId);

        //反向使用gyro stabilizer, vector * matrix
        if (mGyroDecoder != null && mGyroDecoder.isDefaultApplyed()) {
            // This condition matches the constructor branch that created the rolling shutter
            // decoder, so applyRSC's cast holds. Timestamps go from milliseconds to microseconds,
            // e.g. 40 ms becomes 40000 µs.
            if (!MetaUtil.is120fpsVideo(mCaptureRequest.getInput()) && mCaptureRequest.getRSCEnabled()) {
                applyRSC(in.rawPtsMs * 1000L);
            } else {
                float[] matrixArr = mGyroDecoder.getMatrix(in.rawPtsMs * 1000L, false);
                // When the decoder returns no matrix, the model's previous post matrix is left in
                // place.
                if (matrixArr != null) {
                    Matrix4 matrix4 = getMatrix(matrixArr);
                    mRenderer.getRenderModel().setPostMatrix(matrix4);
                }
            }
        }
        applyDefaultView();
        // apply keyframe animation
        if (mAnimationStates != null && !mAnimationStates.isEmpty()) {
            // Animation times are compared in milliseconds: ptsUs 2500000 becomes 2500.
            calculate(in.ptsUs / 1000L);
        }

        // apply play-state
        if (mPlayStates != null && !mPlayStates.isEmpty()) {
            applyPlayState(in.rawPtsMs);
        }
        mRenderer.onRenderFrame((GL10) egl.getGL());
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        return 0;
    }

    /**
     * Transposes the decoder's matrix, then, unless the input is a video of One, combines it via
     * dotMultiply with a fixed matrix of ±1 entries.
     */
    private Matrix4 getMatrix(float[] matrixArray) {
        Matrix4 gryoMat = new Matrix4(matrixArray);
        gryoMat.transpose();
        if (!MetaUtil.isVideoOfOne(mCaptureRequest.getInput())) {
            Matrix4 transformMatrix = new Matrix4(new float[]{
                    1, 1, -1, 1,
                    1, 1, -1, 1,
                    -1, -1, 1, 1,
                    1, 1, 1, 1,
            });
            gryoMat.dotMultiply(transformMatrix);
        }
        return gryoMat;
    }

    @Override
    public void deinit() {
        // Renderer teardown runs pause, destroy, then surface-destroyed, and the reference is
        // cleared so a second deinit does nothing.
        if (mInited) {
            if (mRenderer != null) {
                mRenderer.onPause();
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

    /**
     * Synchronized like applyPlayState. The model must have layers 0 and 1, since both layer
     * orientations are set.
     */
    public synchronized void calculate(long curPosition) {
        RenderModel renderModel = mRenderer.getRenderModel();
        AnimationState current;
        // For 120fps input the first keyframe is used regardless of time.
        if (MetaUtil.is120fpsVideo(mCaptureRequest.getInput())) {
            current = generateTransformation();
        } else {
            current = applyTransformation(curPosition);
        }
        renderModel.getCamera().setFieldOfView(current.getFov());
        renderModel.getCamera().setZ(current.getZDistance());
        renderModel.setOrientation(current.getOrientation());
        renderModel.getLayerAt(0).setOrientation(current.getLayer0Quaternion());
        renderModel.getLayerAt(1).setOrientation(current.getLayer1Quaternion());
    }

    /**
     * Brackets curPosition between neighbouring keyframes and interpolates. Before the first or at
     * or after the last keyframe, that keyframe is used alone. Example: keyframes at 1000 and 3000
     * ms, curPosition 1500, gives percent 0.25. Keyframes are expected in ascending time order; if
     * no pair brackets the position the method throws.
     */
    private AnimationState applyTransformation(long curPosition) {
        AnimationState first = null;
        AnimationState second = null;
        if (curPosition < mAnimationStates.get(0).getTime()) {
            first = mAnimationStates.get(0);
            second = mAnimationStates.get(0);
        } else if (curPosition >= mAnimationStates.get(mAnimationStates.size() - 1).getTime()) {
            first = mAnimationStates.get(mAnimationStates.size() - 1);
            second = mAnimationStates.get(mAnimationStates.size() - 1);
        } else {
            for (int i = 0; i < mAnimationStates.size() - 1; i++) {
                if (curPosition >= mAnimationStates.get(i).getTime() && curPosition < mAnimationStates.get(i + 1).getTime()) {
                    first = mAnimationStates.get(i);
                    second = mAnimationStates.get(i + 1);
                }
            }
        }
        if (first != null && second != null) {
            double distance = second.getTime() - first.getTime();
            // Two keyframes with equal times would divide by zero, so the later one is taken
            // fully.
            if (distance == 0) {
                return mixAnimationState(first, second, 1);
            }
            double percent = (curPosition - first.getTime()) / distance;
            return mixAnimationState(first, second, percent);
        } else {
            throw new RuntimeException();
        }
    }

    private AnimationState generateTransformation() {
        return mAnimationStates.get(0);
    }

    /**
     * percent 0 yields as1's values and 1 yields as2's, e.g. FOV 60 to 100 at 0.25 gives 70. When
     * both states carry orientations, they are slerped; otherwise the x and y axis angles are
     * linearly blended. Layer quaternions are slerped only when as1 has a layer 0 quaternion.
     */
    public AnimationState mixAnimationState(AnimationState as1, AnimationState as2, double percent) {
        if (as1.getOrientation() != null && as2.getOrientation() != null) {
            double fov = as1.getFov() + (as2.getFov() - as1.getFov()) * percent;
            double zDistance = as1.getZDistance() + (as2.getZDistance() - as1.getZDistance()) * percent;
            Quaternion orientaion = Quaternion.slerpAndCreate(as1.getOrientation(), as2.getOrientation(), percent);
            if (as1.getLayer0Quaternion() != null) {
                Quaternion layer0Orientaion = Quaternion.slerpAndCreate(as1.getLayer0Quaternion(), as2.getLayer0Quaternion(), percent);
                Quaternion layer1Orientaion = Quaternion.slerpAndCreate(as1.getLayer1Quaternion(), as2.getLayer1Quaternion(), percent);
                return new AnimationState(fov, zDistance, orientaion, layer0Orientaion, layer1Orientaion, 0);
            } else {
                return new AnimationState(fov, zDistance, orientaion, 0);
            }
        } else {
            double fov = as1.getFov() + (as2.getFov() - as1.getFov()) * percent;
            double zDistance = as1.getZDistance() + (as2.getZDistance() - as1.getZDistance()) * percent;
            double xAxisAngle = as1.getXAxisAngle() + (as2.getXAxisAngle() - as1.getXAxisAngle()) * percent;
            double yAxisAngle = as1.getYAxisAngle() + (as2.getYAxisAngle() - as1.getYAxisAngle()) * percent;
            return new AnimationState(fov, zDistance, xAxisAngle, yAxisAngle, 0);
        }
    }

    /**
     * Applies the rolling shutter correction matrices for a frame.
     *
     * @param timestamp timestamp of frame in microseconds
     */
    public void applyRSC(long timestamp) {
        // The decoder is pointed at the current render model and RSC is switched on every call, so
        // the holder always matches the renderer's model.
        RenderModel renderModel = mRenderer.getRenderModel();
        ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).setHolder(renderModel);
        ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).setRSCEnabled(true);
        Object3D object3D = ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).getHolder();
        // Planar models receive two sets of RSC matrices; other models receive only the first.
        if (renderModel instanceof PlanarRenderModel) {
            float[] rscValues = ((RollingShutterGyroStabilizerDecoder) mGyroDecoder).getRSCMatrices(timestamp, false);
            float[] rscValues2 = ((RollingShutterGyroStabilizerDecoder) mGyroDecoder).getRSCMatrices2(timestamp, false);
            object3D.setRSCMatrices(rscValues);
            object3D.setRSCMatrices2(rscValues2);

        } else {
            float[] rscValue = ((RollingShutterGyroStabilizerDecoder) mGyroDecoder).getRSCMatrices(timestamp, false);
            object3D.setRSCMatrices(rscValue);
        }
    }



    /**
     * Looks up the play-state point for the raw timestamp in milliseconds; a null result leaves
     * the camera and orientation unchanged. Yaw, pitch and roll arrive in radians and are
     * converted to degrees, e.g. π/2 becomes 90.
     */
    public synchronized void applyPlayState(long curPosition) {
        RenderModel renderModel = mRenderer.getRenderModel();
        StatePoint current = mTransformPointHelper.getTransformPointForced(curPosition);
        if (current != null) {
            renderModel.getCamera().setFieldOfView(current.getFov());
            renderModel.getCamera().setZ(current.getDistance());
            double yaw = current.getYaw() * 180 / Math.PI;
            double pitch = current.getPitch() * 180 / Math.PI;
            double roll = current.getRoll() * 180 / Math.PI;
            Quaternion orientation = new Quaternion().fromEuler(yaw, pitch, roll);
            renderModel.setOrientation(orientation);
        }
    }

    /**
     * Zero or negative FOV and distance in the request mean no override, leaving the camera's
     * current values.
     */
    public void applyDefaultView() {
        RenderModel renderModel = mRenderer.getRenderModel();
        if (mCaptureRequest.getFov() > 0) {
            renderModel.getCamera().setFieldOfView(mCaptureRequest.getFov());
        }
        if (mCaptureRequest.getDistance() > 0) {
            renderModel.getCamera().setZ(mCaptureRequest.getDistance());
        }
    }

}
