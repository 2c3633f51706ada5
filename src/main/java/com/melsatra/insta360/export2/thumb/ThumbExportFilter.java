/*
 * Renders export frames of a panoramic or fisheye source into the exporter's target texture, using
 * an Insta360PanoRenderer configured from a ThumbExportParam. Callers first give the input URLs
 * and target size. The exporter then calls init once on a thread with a current EGL context,
 * filter for each decoded frame, and deinit to tear down. init builds the renderer, its effect
 * strategy, render model and post-processing passes, and binds a texture source whose offset comes
 * from the parameter or the input file. filter rebinds the frame's texture ids, applies the pre
 * matrix and an optional gyro post matrix, and draws.
 */
package com.melsatra.insta360.export2.thumb;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arvmedia.exporter.TextureFilter;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.arutils.utils.BidirectionalGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.GyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.BaseRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.MagicBallStrategy;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.postprocessing.IPostProcessingComponent;
import org.rajawali3d.postprocessing.passes.RenderPass;

public class ThumbExportFilter implements TextureFilter {
    private static final String TAG = "ARVMediaThumbnailCF";

    private Insta360PanoRenderer mRenderer;
    private Context mContext;
    private ISource mSource;
    /**
     * Created lazily on the first filter call from the first input URL, then reused for every
     * later frame.
     */
    private IGyroStabilizerDecoder mGyroDecoder;
    private ThumbExportParam mExportParam;
    private int mTargetWidth;
    private int mTargetHeight;
    /**
     * Two entries mark a dual-stream input, which turns on the secondary texture in both init and
     * filter.
     */
    private String[] mUrls;

    public ThumbExportFilter(Context context, ThumbExportParam param) {
        mContext = context;
        mExportParam = param;
    }

    /**
     * Only the first URL becomes the file source. Without this call mSource and mUrls stay null,
     * so init skips the offset and seamless steps and treats the input as single-stream.
     */
    public void setInput(String[] url) {
        mUrls = url;
        mSource = SourceFactory.create(url[0]);
    }

    /**
     * These values, not the w and h passed to init, size the renderer surface, so this must be
     * called before init.
     */
    public void setTargetSize(int w, int h) {
        mTargetWidth = w;
        mTargetHeight = h;
    }

    @Override
    public int init(int srcW, int srcH, int w, int h, boolean isOesTexture, int finalTexture, boolean rotated) {
        mRenderer = createRenderer();
        // Post-processing writes its result into the exporter's texture instead of the default
        // framebuffer.
        mRenderer.getPostProcessingManager().setTargetFb(finalTexture);
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();

        mRenderer.onResume();
        // The surface is created with placeholder -1 sizes and resized to the target on the next
        // call.
        mRenderer.onRenderSurfaceCreated(null, (GL10) eglContext.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((GL10) eglContext.getGL(), mTargetWidth, mTargetHeight);
        // The texture source uses the full source size, which is already doubled in width for two
        // side-by-side streams when the manager derives it.
        TextureSource textureSource = (TextureSource) SourceFactory.createSourceFromTexture(srcW, srcH);
        // The file source's offset, or a non-empty explicit offset that overrides it, is copied onto
        // the texture source so that stitching matches the render model.
        if (mSource != null && !TextUtils.isEmpty(mExportParam.getOffset()))
            mSource.updateOffset(mExportParam.getOffset());
        if (mSource != null)
            textureSource.updateOffset(mSource.getOffset());
        textureSource.setIsOESTexture(isOesTexture);
        textureSource.setDualStream(mUrls != null && mUrls.length == 2);
        // Seamless setup runs only when the file source is an image.
        if (mSource != null && mSource.getType() == SOURCE_TYPE.IMAGE) {
            mRenderer.getSeamlessWorker().init(srcW, srcH, mSource.getOffset());
            mRenderer.getSeamlessWorker().setImageSource((ImageSource) mSource);
        }

        mRenderer.setTextureDirty(textureSource);
        // The rotation flag goes only to the last post-processing component, which follows any
        // filter passes added in createRenderer, so the list must not be empty.
        List<IPostProcessingComponent> c = mRenderer.getPostProcessingManager().getComponents();
        IPostProcessingComponent lastPass = c.get(c.size() - 1);
        lastPass.setRotated(rotated);
        // Only when that last component is a RenderPass does the model itself switch to back-sided
        // rendering.
        if (lastPass instanceof RenderPass) {
            mRenderer.getRenderModel().setBackSided(rotated);
        }

        // One frame is drawn during init; cull face and depth test are then disabled, leaving both
        // off on this context after every draw.
        mRenderer.onRenderFrame((GL10) eglContext.getGL());
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        return 0;
    }

    @Override
    public int filter(Frame frame) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();

        // Texture ids are taken from every frame, so the renderer always samples the decoder's
        // current output.
        mRenderer.getTextureHolder().getTexture().setTextureId(frame.textureId);
        // The secondary texture is rebound only for two-stream input with a positive id; otherwise
        // the previous id stays bound.
        if (mUrls != null && mUrls.length == 2 && frame.secTextureId > 0)
            mRenderer.getTextureHolder().getSecondaryTexture().setTextureId(frame.secTextureId);

        // getPreMatrix is null unless the builder's setPreMatrix was called, in which case the
        // model keeps its current pre matrix.
        Matrix4 pre = mExportParam.getPreMatrix();
        if (pre != null) {
            mRenderer.getRenderModel().setPreMatrix(pre);
        }

        if (mGyroDecoder == null)
            mGyroDecoder = new BidirectionalGyroStabilizerDecoder(mExportParam.getInputUrl()[0]);
        // Stabilization runs only when the parameter asks for it and the decoder reports its
        // default data applied; e.g. a frame at 40 ms queries 40000.
        if (mExportParam.isNeedGyro() && mGyroDecoder != null && mGyroDecoder.isDefaultApplyed()) {
            // presentation time converted from milliseconds to microseconds
            float[] array = mGyroDecoder.getMatrix(frame.rawPtsMs * 1000L, true);
            if (array != null) {
                Matrix4 matrix4 = getMatrix(array);
                mRenderer.getRenderModel().setPostMatrix(matrix4);
            }
        }

        mRenderer.onRenderFrame((GL10) eglContext.getGL());
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        return 0;
    }

    @Override
    public void deinit() {
        if (mRenderer != null) {
            mRenderer.onPause();
            mRenderer.onDestroy();
            mRenderer.onRenderSurfaceDestroyed(null);
            mRenderer = null;
        }
    }

    /**
     * Builds a Matrix4 from the decoder's values and transposes it before it is used as the
     * model's post matrix.
     */
    private Matrix4 getMatrix(float gyroDecodeValues[]) {
        Matrix4 mat = null;
        if (gyroDecodeValues == null) {
            mat = new Matrix4();
        }
        mat = new Matrix4(gyroDecodeValues);
        mat.transpose();
        return mat;
    }

    private Insta360PanoRenderer createRenderer() {
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mContext);
        // Seamless state must be set before init, which consumes the worker configured in init
        // when the source is an image.
        renderer.getSeamlessWorker().setEnabled(mExportParam.useSeamless());
        SingleScreen screen = new SingleScreen();
        renderer.init(createRenderEffectStrategy(), null, createRenderModel(renderer), screen);

        // Each filter parameter becomes one adapter pass in list order; parameters whose
        // createFilter returns null add no pass.
        List<FilterParam> filterParams = mExportParam.getFilterParams();
        for (FilterParam filterParam : filterParams) {
            GPUImageFilter filter = filterParam.createFilter(mContext);
            if (filter != null) {
                RajawaliFilterAdapter a = new RajawaliFilterAdapter(renderer, filter);
                renderer.getPostProcessingManager().addPass(a);
            }
        }

        // Areas of the frame the model does not cover are cleared to white.
        renderer.getRenderModelScene().setBackgroundColor(Color.parseColor("#ffffff"));
        return renderer;
    }

    /**
     * A panoramic source maps STRATEGY_PERSPECTIVE, STRATEGY_LITTLE_START and STRATEGY_MAGIC_BALL
     * to their own strategies, and every other value, including STRATEGY_FISH_EYE and
     * STRATEGY_SLOMO, to fish-eye. Non-panoramic sources always get a default FishEyeStrategy.
     * Outside perspective, fov and distance are used only when both are positive; fov 90 with
     * distance 0 falls back to the default constructor.
     */
    private IRenderEffectStrategy createRenderEffectStrategy() {
        int strategyType = mExportParam.getStrategyType();
        double fov = mExportParam.getFov();
        double distance = mExportParam.getDistance();
        IRenderEffectStrategy strategy = null;
        Log.i("xxx", "in batch task imp");

        if (mExportParam.isPanaSource()) {
            if (strategyType == ThumbExportParam.STRATEGY_PERSPECTIVE) {
                // Perspective passes fov and distance through as given, with no positivity check.
                strategy = new BaseRenderEffectStrategy() {
                    @Override
                    protected void initParams() {
                        mNormalFov = fov;
                        mNormalDistance = distance;
                    }

                    @Override
                    public Quaternion changeDefaultOrientation(Quaternion orientation) {
                        if (mExportParam.getInitOrientation() != null) {
                            return mExportParam.getInitOrientation();
                        }
                        return super.changeDefaultOrientation(orientation);
                    }
                };
            } else if (strategyType == ThumbExportParam.STRATEGY_LITTLE_START) {
                if (fov > 0 && distance > 0) {
                    strategy = new LittleStarStrategy(fov, distance, -1, -1, 0);
                } else {
                    strategy = new LittleStarStrategy();
                }
            } else if (strategyType == ThumbExportParam.STRATEGY_MAGIC_BALL) {
                if (fov > 0 && distance > 0) {
                    strategy = new MagicBallStrategy(fov, distance);
                } else {
                    strategy = new MagicBallStrategy();
                }
            } else {
                if (fov > 0 && distance > 0) {

                    strategy = new FishEyeStrategy(fov, distance);

                } else {

                    strategy = new FishEyeStrategy();
                }

            }

        } else {
            strategy = new FishEyeStrategy();
        }
        Log.i("xxx", "fkstrategy:" + strategy.getClass().getName());
        return strategy;
    }

    /**
     * Builds a fresh source from the first input URL and applies any explicit offset. With
     * panoramic output, stitching and an offset, a video whose gyro data applies gets
     * ShaderPlanarStitchModel and any other source gets PlanarStitchModel; all other panoramic
     * outputs get PlanarModel. Non-panoramic output gets SphericalStitchModel when an offset
     * exists, otherwise SphericalModel.
     */
    private RenderModel createRenderModel(Insta360PanoRenderer renderer) {
        RenderModel model = null;
        String id = renderer.getId();
        ISource source = SourceFactory.create(mExportParam.getInputUrl()[0]);
        if (!TextUtils.isEmpty(mExportParam.getOffset())) {
            source.updateOffset(mExportParam.getOffset());
        }
        if (mExportParam.isPanoOutPut()) {
            if (mExportParam.isNeedStitch()) {
                if (source.hasOffset()) {
                    GyroStabilizerDecoder gyroStabilizerDecoder = null;
                    // Only video sources are checked for gyro data, so an image with an offset
                    // always gets PlanarStitchModel.
                    if (source.getType() == SOURCE_TYPE.VIDEO)
                        gyroStabilizerDecoder = new GyroStabilizerDecoder(mExportParam.getInputUrl()[0]);
                    boolean usingGyroVideo = gyroStabilizerDecoder != null &&
                            gyroStabilizerDecoder.isDefaultApplyed();
                    if (usingGyroVideo) {
                        model = new ShaderPlanarStitchModel(renderer.getId());
                    } else {
                        model = new PlanarStitchModel(renderer.getId());
                    }
                } else {
                    model = new PlanarModel(id);
                }
            } else {
                model = new PlanarModel(id);
            }
        } else {
            if (source.hasOffset()) {
                model = new SphericalStitchModel(id);
            } else {
                model = new SphericalModel(id);
            }
        }
        return model;
    }
}
