/*
 * Base renderer for panoramic scenes on Rajawali. The constructor wires one RenderPass over the
 * PanoScene into a PostProcessingManager that targets framebuffer 0, and a(time, deltaTime) hands
 * rendering to that manager. PanoScene's material hook delegates drawing, layer by layer, to the
 * BaseScreen in screen, which must be non-null before initScene or a size change runs. Surface
 * creation captures the current EGL context and its native handle, and a size change updates the
 * viewport, screen and post-processing sizes. onDestroy releases the seamless worker, the render
 * model and the texture holder, and destroys the download cache.
 */
package com.melsatra.insta360.sdk.render.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.MotionEvent;

import com.melsatra.insta360.arutils.utils.DownloadFileCache;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.context.RenderContext;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerManager;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.source.SourceManager;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;
import com.melsatra.nativeutils.NativeGlUtils;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.materials.Material;
import org.rajawali3d.postprocessing.PostProcessingManager;
import org.rajawali3d.postprocessing.passes.RenderPass;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.scene.RajawaliScene;

public abstract class BasePanoRenderer extends RajawaliRenderer {

    protected RenderModel renderModel;
    protected SourceManager sourceManager;
    protected PanoScene modelScene;
    protected PostProcessingManager postProcessingManager;
    protected RenderPass renderPass;

    protected TextureHolder textureHolder;

    protected String sourceName;

    protected SeamlessWorker seamlessWorker;
    protected RenderContext renderContext;

    protected EGLContext eglContext;
    protected long eglContextNativeHandle;

    protected boolean ready = false;

    protected BaseScreen screen;

    public BasePanoRenderer(Context context) {
        super(context, true);
        this.seamlessWorker = new SeamlessWorker();
        this.postProcessingManager = new PostProcessingManager();
        // The cast relies on the current scene being a PanoScene, which the a() override below
        // supplies.
        this.modelScene = (PanoScene) getCurrentScene();
        // This pass over modelScene is the only pass the constructor adds, so the post-processing
        // chain draws exactly that scene.
        this.renderPass = new RenderPass(modelScene, 0);
        this.postProcessingManager.addPass(renderPass);
        setLastComponentRenderToScreen();
        renderContext = new RenderContext(getId(), false);
        Insta360Log.i("BasePanoRenderer", "init renderer " + getId());
    }

    @Override
    protected RajawaliScene a() {
        return new PanoScene(this);
    }

    public RajawaliScene getRenderModelScene() {
        return modelScene;
    }

    public RenderPass getRenderPass() {
        return renderPass;
    }

    @Override
    public void initScene() {
        // With no render model the scene keeps its current camera, but the screen and the
        // post-processing manager are still sized.
        if (renderModel != null) {
            modelScene.switchCamera(renderModel.getCamera());
        }
        // screen must already be set here; C and D hold the width and height last stored by
        // onRenderSurfaceSizeChanged.
        screen.onSizeChanged(C, D);
        postProcessingManager.init(this, C, D);
    }

    public PostProcessingManager getPostProcessingManager() {
        return postProcessingManager;
    }

    /**
     * In OpenGL, framebuffer 0 is the default window framebuffer, so the manager's final output
     * lands on screen rather than in an offscreen target.
     */
    public void setLastComponentRenderToScreen() {
        postProcessingManager.setTargetFb(0);
    }

    @Override
    protected void a(long time, double deltaTime) {
        // onDestroy sets postProcessingManager to null, so this guard skips drawing once the
        // renderer is destroyed.
        if (postProcessingManager != null) {
            postProcessingManager.render(time, deltaTime);
        }
    }

    @Override
    public void onDestroy() {
        Insta360Log.i("BasePanoRenderer", "onDestroy " + getId());
        super.onDestroy();
        if (seamlessWorker != null) {
            seamlessWorker.release();
            seamlessWorker = null;
        }

        if (renderModel != null) {
            renderModel.deInit();
            renderModel = null;
        }
        if (textureHolder != null) {
            textureHolder.release();
            textureHolder = null;
        }

        setFPSUpdateListener(null);

        // Nulled after the other releases, which stops a(time, deltaTime) from rendering through
        // it afterwards.
        postProcessingManager = null;
        DownloadFileCache.getInstance().destroy();
    }

    public void onTouchEvent(MotionEvent event) {

    }

    public RenderModel getRenderModel() {
        return renderModel;
    }

    @Override
    public void onRenderSurfaceCreated(EGLConfig config, GL10 gl, int width, int height) {
        super.onRenderSurfaceCreated(config, gl, width, height);

        Insta360Log.i("BasePanoRenderer", " surface created  id:" + getId());
        Insta360Log.i("xym_test", "onRenderSurfaceCreated:" + Thread.currentThread().getName());
        // Read here because eglGetCurrentContext returns the context bound to the calling thread,
        // which during this callback is the one rendering this surface.
        EGL10 egl10 = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
        eglContext = egl10.eglGetCurrentContext();
        // If the native utility class cannot be loaded, the error is logged and
        // eglContextNativeHandle keeps its previous value, 0 on a first creation, so
        // getEGLContextNativeHandle callers must treat 0 as unavailable.
        try {
            eglContextNativeHandle = NativeGlUtils.getCurrentEglContextNativeHandle();
        } catch (NoClassDefFoundError e) {
            Log.e("BasePanoRenderer", "no class def found ARCompose JniUtils!!!!");
        }
    }

    @Override
    public void onRenderSurfaceDestroyed(SurfaceTexture surfaceTexture) {
        super.onRenderSurfaceDestroyed(surfaceTexture);
        Insta360Log.i("xym_test", "onRenderSurfaceDestroyed:" + Thread.currentThread().getName() + ", " + getId());
    }

    @Override
    public synchronized void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        Insta360Log.i("xym_test", "onRenderSurfaceSizeChanged start width:" + width + " height:" + height + " " + Thread.currentThread().getName());
        Insta360Log.i("BasePanoRenderer", "onRenderSurfaceSizeChanged w:" + width + " height:" + height + " id:" + getId());
        Insta360Log.i("Insta", "onRenderSurfaceSizeChanged w:" + width + " height:" + height);
        C = width;
        D = height;
        // These static fields are shared by all renderers, so with several renderers they hold the
        // size of whichever was resized last.
        StickerManager.sViewPortWidth = C;
        StickerManager.sViewPortHeight = D;
        // A value above -1 in E or F overrides the surface size for the viewport: with C = 1080, E
        // = -1 gives w = 1080 and E = 720 gives w = 720.
        int w = E > -1 ? E : C;
        int h = F > -1 ? F : D;
        setViewPort(w, h);

        // The full scene setup runs while Q is false; this method sets Q to true below, so a later
        // resize with scene caching on only resizes the screen and the post-processing targets.
        if (!Q) {
            getCurrentScene().resetGLState();
            initScene();
            getCurrentScene().initScene();
        }
        if (!getSceneCachingEnabled()) {
            G.reset();
            H.reset();
            c();
        } else if (getSceneCachingEnabled() && Q) {
            // With caching on and the scene already set up, the scene is kept and only the sizes
            // move to the new C by D; the null check covers a call after onDestroy.
            screen.onSizeChanged(C, D);
            if (postProcessingManager != null) {
                postProcessingManager.setSize(C, D);
            }
        }
        Q = true;
        startRendering();
        Insta360Log.i("xym_test", "onRenderSurfaceSizeChanged end ");
    }

    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetCorrected, float yOffsetCorrected, int xPixelOffset, int yPixelOffset) {
    }

    public SourceManager getSourceManager() {
        return sourceManager;
    }

    public TextureHolder getTextureHolder() {
        return textureHolder;
    }

    public SeamlessWorker getSeamlessWorker() {
        return seamlessWorker;
    }

    public EGLContext getEGLContext() {
        return eglContext;
    }

    public long getEGLContextNativeHandle() {
        return eglContextNativeHandle;
    }

    /**
     * Scene whose material hook draws through the screen's render layers instead of drawing its
     * objects directly.
     */
    public class PanoScene extends RajawaliScene {

        public PanoScene(RajawaliRenderer renderer) {
            super(renderer);
        }

        @Override
        protected void a(Material material) {
            // For each layer index the screen gets its before, render and after callbacks in that
            // order, with the scene camera passed to the before step; an empty layer list draws
            // nothing.
            List<BaseScreen.RenderLayer> layerList = screen.getRenderLayers();
            for (int i = 0; i < layerList.size(); i++) {
                screen.onRenderBefore(i, BasePanoRenderer.this, layerList.get(i), getCamera());
                screen.onRender(i, BasePanoRenderer.this, layerList.get(i), material);
                screen.onRenderAfter(i);
            }

        }
    }
}
