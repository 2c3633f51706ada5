/*
 * Draws batch video or image frames through a panorama renderer into the pipeline's filter
 * framebuffer. `init` builds the renderer from the task, sets up its GL surface at the task
 * viewport size, wraps the source as a texture, sets seamless stitching for image sources and the
 * result orientation, and draws one frame. `filter` then rebuilds the per-frame state (background,
 * sticker, post-processing passes, matrices, strategy) and draws the frame's texture. `deInit`
 * tears the renderer down. `init` must run first on the current EGL context, since `filter` uses
 * `mRenderer` and `mRmPurplePass` without null checks.
 */
package com.melsatra.insta360.export.services;

import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arcompose.BatchData;
import com.melsatra.arcompose.BatchImageFilter;
import com.melsatra.arcompose.BatchPipelineInfo;
import com.melsatra.arcompose.BatchTask;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.postprocessing.IPostProcessingComponent;
import org.rajawali3d.postprocessing.passes.RenderPass;
import org.rajawali3d.postprocessing.passes.RmPurplePass;

public class BatchImageFilterProcessor implements BatchImageFilter {

    Insta360PanoRenderer mRenderer;
    /**
     * Read column-major, the last column is a translation, so this maps texture coordinate v to 1
     * - v and leaves u alone. For example, v = 0.25 samples at 0.75.
     */
    private static final Matrix4 REVERSE_UV = new Matrix4(new float[]{
            1f, 0f, 0f, 0f,
            0f,-1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f
    });
    /**
     * Created once in `init` and reused by every `filter` call, which adds it to the pass list
     * only when the request asks for it.
     */
    RmPurplePass mRmPurplePass;

    @Override
    public int init(BatchTask batchTask, BatchPipelineInfo batchPipelineInfo) {

        // The task must be a `BatchTaskImp`, or this cast throws `ClassCastException`.
        BatchTaskImp task = (BatchTaskImp) batchTask;
        ISource source = task.createSource();

        mRenderer = new Insta360PanoRenderer(task.getContext());
        mRenderer.getSeamlessWorker().setEnabled(task.useSeamless());
        IRenderEffectStrategy strategy = task.createRenderEffectStrategy();
        mRenderer.init(strategy, null, task.createRenderModel(mRenderer), new SingleScreen());

        mRmPurplePass = new RmPurplePass(mRenderer.getId());
        // Post-processing output goes to the pipeline's filter framebuffer instead of the default
        // one.
        mRenderer.getPostProcessingManager().setTargetFb(batchPipelineInfo.filterRenderFBO);

        // Uses whatever EGL context is current on the calling thread, so this must run on the
        // pipeline's GL thread.
        EGLContext eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        mRenderer.onResume();
        // The -1 sizes are placeholders; the real viewport size is set on the next call.
        mRenderer.onRenderSurfaceCreated(null, (GL10) eglContext.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((GL10) eglContext.getGL(),
                task.getViewportWidth(), task.getViewportHeight());

        int width = source.getWidth();
        int height = source.getHeight();
        // The texture source gets the decoded source's size and offset, so the renderer treats the
        // incoming texture like the original media.
        TextureSource textureSource = (TextureSource) SourceFactory.createSourceFromTexture(width, height);
        String offset = source.getOffset();

        Log.i("xym","batch src source:"+source);
        textureSource.updateOffset(offset);
        textureSource.setIsOESTexture(batchPipelineInfo.isOesTexture);

        // Only image sources feed the seamless worker, using the task's `srcWidth` and `srcHeight`
        // rather than the source's own size.
        if (source.getType() == SOURCE_TYPE.IMAGE) {
            mRenderer.getSeamlessWorker().init(batchTask.srcWidth, batchTask.srcHeight, offset);
            mRenderer.getSeamlessWorker().setImageSource((ImageSource) source);
        }

        Log.i("xym","batch init source:"+textureSource);
        mRenderer.setTextureDirty(textureSource);

        com.melsatra.nativeutils.Log.i(BatchTask.TAG, " yRotated:" + batchPipelineInfo.renderResultNeedReverse);

        List<IPostProcessingComponent> rajawaliPostProcessingComponents = mRenderer.getPostProcessingManager().getComponents();
        // The last post-processing component is the one that writes the result, so its rotation
        // follows `renderResultNeedReverse`. This throws if the component list is empty.
        IPostProcessingComponent rajawaliPostProcessingComponent = rajawaliPostProcessingComponents.get(rajawaliPostProcessingComponents.size() - 1);
        rajawaliPostProcessingComponent.setRotated(batchPipelineInfo.renderResultNeedReverse);
        // When that last component is the plain render pass, the model is also drawn back-sided to
        // match the reversed result.
        if (rajawaliPostProcessingComponent instanceof RenderPass) {
            mRenderer.getRenderModel().setBackSided(batchPipelineInfo.renderResultNeedReverse);
        }

        int offsetX = task.getViewportOffsetX();
        int offsetY = task.getViewportOffsetY();
        mRenderer.getPostProcessingManager().setTargetFbOffsetX(offsetX);
        mRenderer.getPostProcessingManager().setTargetFbOffsetY(offsetY);

        // Draws one frame during setup, then leaves face culling and depth testing off for later
        // draws on this context.
        mRenderer.onRenderFrame((GL10) eglContext.getGL());
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // Always returns 0.
        return 0;
    }

    @Override
    public void deInit(BatchTask batchTask, BatchPipelineInfo batchPipelineInfo) {
        // The null guard lets `deInit` run more than once or before `init` without failing.
        // Teardown goes pause, destroy, then surface destroyed.
        if (mRenderer != null) {
            mRmPurplePass = null;
            mRenderer.onPause();
            mRenderer.onDestroy();
            mRenderer.onRenderSurfaceDestroyed(null);
            mRenderer = null;
        }
    }

    @Override
    public int filter(BatchTask filterInitInfo, BatchPipelineInfo batchPipelineInfo, BatchData batchData) {

        // The task comes from the frame data, not the `filterInitInfo` argument, so each frame can
        // carry its own request.
        BatchTaskImp task = (BatchTaskImp) batchData.task;
        Request request = task.getRequest();
        ISource source = task.createSource();
        EGLContext eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        mRenderer.onRenderSurfaceSizeChanged((GL10) eglContext.getGL(), task.getViewportWidth(), task.getViewportHeight());
        mRenderer.getRenderModelScene().setBackgroundColor(request.getColor());
        // Stickers are cleared every frame, so only the current frame's sticker, if any, is drawn.
        mRenderer.getRenderModel().getStickerManager().removeAllStickers();
        ISticker sticker = task.createSticker(mRenderer.getId());
        if (sticker != null) {
            mRenderer.getRenderModel().getStickerManager().addSticker(sticker.getName(), sticker);
        }
        // The pass list is rebuilt every frame in this order: render pass, optional purple-removal
        // pass, then one adapter per filter in request order. Filters that come back null are
        // skipped.
        mRenderer.getPostProcessingManager().clearAllComponents();
        mRenderer.getPostProcessingManager().addPass(mRenderer.getRenderPass());
        if (request.getRmPurple()) {
            mRenderer.getPostProcessingManager().addPass(mRmPurplePass);
        }
        List<FilterParam> filterParams = request.getFilterParams();
        for (FilterParam filterParam : filterParams) {
            GPUImageFilter filter = filterParam.createFilter(task.getContext());
            if (filter == null) {
                continue;
            }
            RajawaliFilterAdapter rajawaliFilterAdapter = new RajawaliFilterAdapter(mRenderer, filter);
            mRenderer.getPostProcessingManager().addPass(rajawaliFilterAdapter);
        }

        Log.i("xxxfs", "framePtsUs:" + batchData.framePtsUs);
        Matrix4 preMatrix = task.getPreMatrix();
        Matrix4 postMatrix = task.getPostMatrix(batchData.framePtsUs);
        // A null matrix leaves the model's previous value in place, so matrices carry over from
        // earlier frames.
        if (preMatrix != null) {
            mRenderer.getRenderModel().setPreMatrix(preMatrix);
        }
        if (postMatrix != null) {
            mRenderer.getRenderModel().setPostMatrix(postMatrix);
        }
        mRenderer.setRenderEffectStrategy(task.createRenderEffectStrategy());

        // The model is rebuilt only when the source has an offset.
        if (source.hasOffset()) {
            mRenderer.getRenderModel().updateModel(mRenderer, source);
        }

        int offsetX = task.getViewportOffsetX();
        int offsetY = task.getViewportOffsetY();
        mRenderer.getPostProcessingManager().setTargetFbOffsetX(offsetX);
        mRenderer.getPostProcessingManager().setTargetFbOffsetY(offsetY);

        // The frame's texture id is swapped into the renderer's texture, and `REVERSE_UV` flips
        // its v coordinate before drawing.
        mRenderer.getTextureHolder().getTexture().setTextureId(batchData.textureId);
        mRenderer.getTextureHolder().getTexture().setTextureMatrix(REVERSE_UV);

        mRenderer.onRenderFrame((GL10) eglContext.getGL());
        mRenderer.onRenderFrame((GL10) eglContext.getGL());
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        return 0;
    }
}
