/*
 * Renders a panorama from a source and lets callers swap the model, change view strategies and
 * capture frames. init wires the shared state: a SourceManager, a TextureHolder with an optional
 * player, a ControllerManager, a MenuManager and a RenderModel placed in modelScene. The first
 * setTextureDirty runs loadSource, which builds the model and releases modelReadySemaphore; later
 * loads run reloadSource. Image, bitmap and texture sources report to the SourceManager at once.
 * Other sources set awaitingRemoteLoad and complete in finishPendingLoad, once onPlayerPrepareOK
 * has set playerReady and a frame callback arrives. Most scene work is wrapped in an a_2 and
 * passed to a(...), whose boolean result the public methods return.
 */
package com.melsatra.insta360.sdk.render.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.ShadowTexture;
import com.melsatra.arvmedia.previewer.VideoTexture;
import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.RemoteVideoSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.Source;
import com.melsatra.insta360.arutils.utils.ACallback;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.controller.ControllerManager;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.controller.IPanoController;
import com.melsatra.insta360.sdk.render.player.IPlayerFactory;
import com.melsatra.insta360.sdk.render.player.PlayerCallback;
import com.melsatra.insta360.sdk.render.player.PlayerDelegate;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.Animator;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FrameStrategySwitchAnimation;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.IFrameAnimation;
import com.melsatra.insta360.sdk.render.renderer.menu.MenuManager;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.OrientationAnimator;
import com.melsatra.insta360.sdk.render.source.SourceListener;
import com.melsatra.insta360.sdk.render.source.SourceManager;
import com.melsatra.insta360.sdk.render.util.BlurUtil;
import com.melsatra.insta360.sdk.render.util.CaptureCallback;
import com.melsatra.insta360.sdk.render.util.CaptureConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.materials.textures.l;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.renderer.a_2;
import org.rajawali3d.util.ScreenGrab;

/**
 * Registers itself as the listener for SurfaceTexture frames, GlTarget frames, player lifecycle,
 * screen mode changes and source events, so the same object both drives rendering and reacts to
 * these callbacks.
 */
public class Insta360PanoRenderer extends BasePanoRenderer implements SurfaceTexture.OnFrameAvailableListener, GlTarget.OnFrameRenderCallback, PlayerCallback, BaseScreen.ScreenChangeListener, SourceListener {

    protected IPlayerFactory playerFactory;
    /**
     * Set to true only when a non-static source's texture loaded without error and its data source
     * was queued. It is cleared by finishPendingLoad when loading completes, or by onPlayerError.
     */
    protected boolean awaitingRemoteLoad = false;
    /**
     * Set by onPlayerPrepareOK and reset to false by finishPendingLoad, which clears it even when
     * no load is pending.
     */
    protected boolean playerReady = false;

    protected SurfaceTexture.OnFrameAvailableListener frameAvailableListener;

    protected ControllerManager controllerManager;

    private MenuManager menuManager;
    /**
     * Starts with zero permits, so a replaceRenderModel call made before the first load blocks its
     * worker thread until loadSource releases one.
     */
    private Semaphore modelReadySemaphore = new Semaphore(0);

    protected OrientationAnimator fallbackStrategy;

    protected IRenderEffectStrategy renderEffectStrategy;
    /**
     * The animation currently switching strategies. A new switch stops it and waits for it before
     * a fresh Animator replaces it.
     */
    private Animator frameAnimator;
    /**
     * Records whether the player was playing when the switch animation started, so that
     * onAnimationEnd restarts only a player that it paused itself.
     */
    private boolean resumeAfterAnimation;

    private OnRenderListener renderListener;

    /**
     * Snapshot of the SourceManager's current source, taken at the end of init; initScene uses it
     * to start the first load.
     */
    private ISource currentSource;

    /**
     * False until the first loadSource finishes. It decides whether setTextureDirty loads or
     * reloads, and whether replaceRenderModel must wait on the semaphore.
     */
    protected boolean sourceLoaded;

    /**
     * Sets the inherited ready flag before delegating to init, and always uses a SingleScreen.
     */
    public void initWithReducedMode(List<ISource> sources, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel model) {
        ready = true;
        init(sources, renderEffectStrategy, playerFactory, model, new SingleScreen());
    }

    public void initWithReducedMode(ISource source, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel model) {
        ready = true;
        init(source, renderEffectStrategy, playerFactory, model, new SingleScreen());
    }

    public void initWithReducedMode(IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel model) {
        initWithReducedMode(new ArrayList<ISource>(), renderEffectStrategy, playerFactory, model);
    }

    /**
     * Passes a null player factory, so createTextureHolder leaves the PlayerDelegate without a
     * player.
     */
    public void initWithReducedMode(IRenderEffectStrategy renderEffectStrategy, RenderModel model) {
        initWithReducedMode(new ArrayList<ISource>(), renderEffectStrategy, null, model);
    }

    public void queueEvent(Runnable r) {
        z.queueEvent(r);
    }

    public Insta360PanoRenderer(Context context) {
        super(context);
    }

    /**
     * The order of steps matters. playerFactory is assigned before createTextureHolder reads it,
     * and sources are added before currentSource is read from the SourceManager. Resetting
     * sourceLoaded makes the next setTextureDirty take the loadSource path.
     */
    public void init(List<ISource> sources, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel model, BaseScreen screen) {
        sourceLoaded = false;
        setAntiAliasingMode(org.rajawali3d.f.a.a_2.MULTISAMPLING);
        this.screen = screen;
        this.screen.setOnScreenChangedListener(this);
        this.renderModel = model;
        this.playerFactory = playerFactory;
        this.sourceManager = new SourceManager(this);
        if (sources != null) {
            sourceManager.addSource(sources);
        }
        this.controllerManager = new ControllerManager(this);
        this.renderEffectStrategy = renderEffectStrategy;
        // applyRenderEffectStrategy dereferences renderModel.getCamera(), so the strategy task is
        // queued only when a model was supplied. Otherwise setRenderModelAndStartSource or
        // replaceRenderModel applies it later.
        if (renderModel != null) {
            internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    applyRenderEffectStrategy(Insta360PanoRenderer.this.renderEffectStrategy);
                }
            });
        }
        createTextureHolder();
        currentSource = sourceManager.getCurrentSource();
        this.menuManager = new MenuManager();
        Log.i("ASingleTexture", "Insta360PanoRenderer init:" + getId());
    }

    public void init(IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel model, BaseScreen screen) {
        init(new ArrayList<ISource>(), renderEffectStrategy, playerFactory, model, screen);
    }

    public void init(IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, BaseScreen screen) {
        init(new ArrayList<ISource>(), renderEffectStrategy, playerFactory, null, screen);
    }

    public void init(ISource[] sources, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel model, BaseScreen screen) {
        // Arrays.asList throws NullPointerException for a null array. A null element is kept and
        // becomes the current source.
        init(Arrays.asList(sources), renderEffectStrategy, playerFactory, model, screen);
    }

    public void init(ISource source, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel model, BaseScreen screen) {
        // A null source becomes a one-element list holding null, so initScene and setTextureDirty
        // later skip loading.
        init(new ISource[]{source}, renderEffectStrategy, playerFactory, model, screen);
    }

    /**
     * FOV and camera distance are looked up per screen type, so a display mode change reapplies
     * the current strategy directly instead of through a(...).
     */
    @Override
    public void onChanged(int newDisplayMode) {
        applyRenderEffectStrategy(renderEffectStrategy);
    }

    /**
     * First-load path. A texture failure is kept as a SourceException: code 104 for unexpected
     * exceptions, otherwise the thrown one. The black raw texture is installed in its place. The
     * model is still built, textured and added to modelScene, so the scene always has something to
     * draw. Only after that is the outcome reported or the asynchronous data load started.
     */
    private void loadSource(ISource source) {
        Insta360Log.i("pano_test", "initModelBySource begin:" + Thread.currentThread().getName());
        SourceException exception = null;

        try {
            textureHolder.initTexture(this, source);
        } catch (SourceException e) {
            exception = e;
            Insta360Log.e("pano", "load Texture failed , the source url :" + source.getData().toString());
            textureHolder.setTexture(new Texture(getId(), "image_" + getId(), R.raw.black));
        } catch (Exception e) {
            exception = new SourceException(104, source);
            Insta360Log.e("pano", "load Texture failed , the source url :" + source.getData().toString());
            textureHolder.setTexture(new Texture(getId(), "image_" + getId(), R.raw.black));
            Log.i("cccc", "initModelBySource Exception");
        }

        renderModel.buildModel(this, source);
        addTexture(textureHolder.getTexture());
        // A remote video first shows the thumbnail loaded from getThumbUrl. finishPendingLoad
        // later replaces it with the holder's video texture.
        if (source instanceof RemoteVideoSource) {
            renderModel.updateTexture(textureHolder.loadImageTexture(((RemoteVideoSource) source).getThumbUrl()));
        } else {
            renderModel.updateTexture(textureHolder.getTexture(), textureHolder.getSecondaryTexture());
        }
        modelScene.addChildNow(renderModel);
        modelScene.switchCamera(renderModel.getCamera());
        // Image, bitmap and texture sources report success or failure right away. Any other type
        // waits for the player, and only an error is reported here.
        if (isStaticSource(source)) {
            if (exception == null) {
                sourceManager.onLoadSourceFinish(source);
            } else {
                sourceManager.onLoadSourceError(exception);
                sourceName = exception.getMessage();
            }
        } else {
            if (exception == null) {
                // The flag is set before queuing the data load, so that finishPendingLoad or
                // onPlayerError can complete the pending load later.
                awaitingRemoteLoad = true;
                loadDataSourceAsync(source);
            } else {
                sourceManager.onLoadSourceError(exception);
                sourceName = exception.getMessage();
            }
        }
        // A permit is released here once per first load. A replaceRenderModel call waiting in
        // its own thread proceeds once it gets the permit and then passes it on to the next.
        // reloadSource releases nothing.
        sourceLoaded = true;
        modelReadySemaphore.release();
    }

    private void loadDataSourceAsync(final ISource source) {
        // Runs through internalOfferTask rather than a(...). Any Throwable, including a failed
        // cast of the data to String or of the source to Source, is reported as SourceException
        // 104, and its message is stored in sourceName.
        internalOfferTask(new Runnable() {
            @Override
            public void run() {
                try {
                    textureHolder.setDataSource((String) source.getData());
                    sourceManager.setTextureLoading(false);
                    // A source that asks for a quick response is reported finished as soon as its
                    // data source is set. finishPendingLoad later calls setQuickResponse(false)
                    // when the player is ready.
                    if (((Source) source).needQuickResponse()) {
                        ((Source)source).setQuickResponse(true);
                        sourceManager.onLoadSourceFinish(source);
                    }
                } catch (Throwable throwable) {
                    sourceManager.onLoadSourceError(new SourceException(104, source));
                    sourceName = throwable.getMessage();
                }
            }
        });
    }

    @Override
    public void initScene() {
        super.initScene();
        if (currentSource != null && !sourceManager.isTextureLoading()) {
            Insta360Log.i("pano_test", "initScene setTextureDirty");
            sourceManager.setTextureLoading(true);
            if (currentSource instanceof ImageSource) {
                ((ImageSource) currentSource).checkLocalFile(y, new ACallback() {
                    @Override
                    public void callback() {
                        setTextureDirty(currentSource);
                    }
                });
            } else {
                setTextureDirty(currentSource);
            }
        }
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        this.frameAvailableListener = listener;
    }

    /**
     * Hands each GlTarget frame to the TextureHolder. It also copies the frame's original PTS and
     * gyro matrix from the frame's bundle into the player's extra bundle as glOriginalPts and
     * glGyroMatrix. The per-frame method reads glGyroMatrix back from that bundle to feed the
     * controllers. finishPendingLoad then gets a chance to complete a remote load.
     */
    @Override
    public void onFrameRender(GlTarget target, final ShadowTexture shadowTexture) {
        a(new a_2() {
            @Override
            protected void a() {
                textureHolder.updateStreamingTexture(shadowTexture);
                Bundle extraGlData = shadowTexture.getOpaqueObject();
                long originPts = shadowTexture.getOriginPts();
                if (textureHolder.getPlayerDelegate() != null && textureHolder.getPlayerDelegate().getPlayer() != null) {
                    Bundle extraPlayerData = textureHolder.getPlayerDelegate().getPlayer().getExtra();
                    if (extraPlayerData != null) {
                        extraPlayerData.putLong("glOriginalPts", originPts);
                        if (extraGlData != null) {
                            float[] gyroMatrix = extraGlData.getFloatArray("gyroMatrix");
                            if (gyroMatrix != null) {
                                extraPlayerData.putFloatArray("glGyroMatrix", gyroMatrix);
                            }
                        }
                    } else {
                        Log.w("Insta360PanoRenderer", "Player don't provide extra object, can't pass gyro matrix from GlTarget");
                    }
                }
            }
        });
        finishPendingLoad();
    }

    /**
     * A load completes only when playerReady and awaitingRemoteLoad are both true, and both flags
     * are consumed. Example: onPlayerPrepareOK sets playerReady. The next frame callback clears
     * both flags, swaps the thumbnail and reports finish once. Later frames find playerReady false
     * and do nothing.
     */
    private void finishPendingLoad() {
        if (playerReady) {
            playerReady = false;
            if (awaitingRemoteLoad) {
                awaitingRemoteLoad = false;
                // replace the thumbnail texture of a remote video with the video texture
                if (sourceManager.getCurrentSource() instanceof RemoteVideoSource) {
                    a(new a_2() {
                        @Override
                        protected void a() {
                            // The thumbnail texture is reset, marked for recycling and removed
                            // from the renderer's TextureManager before the holder's textures take
                            // its place.
                            ATexture texture = renderModel.getCurTexture();
                            if (texture != null) {
                                TextureManager.getInstance(getId()).taskReset(texture);
                                texture.shouldRecycle(true);
                                TextureManager.getInstance(getId()).removeTexture(texture);
                            }
                            renderModel.updateTexture(textureHolder.getTexture(), textureHolder.getSecondaryTexture());
                        }
                    });
                }
                ((Source) sourceManager.getCurrentSource()).setQuickResponse(false);
                sourceManager.onLoadSourceFinish(sourceManager.getCurrentSource());
            }
        }
    }

    /**
     * Call when SurfaceTexture received a new frame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The pending load is completed before the frame is forwarded, so the external listener
        // sees a frame of a source already reported finished.
        finishPendingLoad();
        if (frameAvailableListener != null) {
            frameAvailableListener.onFrameAvailable(surfaceTexture);
        }
    }

    /**
     * A PlayerDelegate is always created, but a player is attached only when a factory exists.
     * videoTextureCallback is a field initializer, so it is already non-null when init calls this
     * method.
     */
    protected void createTextureHolder() {
        PlayerDelegate playerDelegate = new PlayerDelegate();
        if (playerFactory != null) {
            playerDelegate.setPlayer(playerFactory.makePlayer(this));
        }
        textureHolder = new TextureHolder(getId(), y, playerDelegate, this, this);
        textureHolder.setVideoTextureFrameAvailableListener(videoTextureCallback);
    }

    /**
     * The a_2 passed to a(...) has an empty body. The effect of each video texture render is the
     * call to finishPendingLoad.
     */
    private VideoTexture.OnVideoTextureRenderCallback videoTextureCallback = new VideoTexture.OnVideoTextureRenderCallback() {
        @Override
        public void onTextureRender(VideoTexture videoTexture) {
            a(new a_2() {
                @Override
                protected void a() {

                }
            });
            finishPendingLoad();
        }
    };

    @Override
    public void onPlayerPrepareOK() {
        playerReady = true;
        if (textureHolder.getTexture() instanceof l) {
            finishPendingLoad();
        }
    }

    @Override
    public void onPlayerError(int errCode, int errExtra) {
        if (awaitingRemoteLoad && sourceManager != null) {
            awaitingRemoteLoad = false;
            SourceException exception = new SourceException(errCode, sourceManager.getCurrentSource());
            sourceName = exception.getMessage();
            sourceManager.onLoadSourceError(exception);
        }
    }

    @Override
    public void onPlayerInit(ISurfacePlayer player) {

    }

    @Override
    public void onPlayerDestroy(ISurfacePlayer player) {

    }

    /**
     * The types listed here complete synchronously in loadSource and reloadSource. Every other
     * type goes through the player.
     */
    private boolean isStaticSource(ISource source) {
        return source.getType() == SOURCE_TYPE.IMAGE || source.getType() == SOURCE_TYPE.BITMAP || source.getType() == SOURCE_TYPE.TEXTURE;
    }

    @Override
    public synchronized boolean setTextureDirty() {
        if (sourceManager.isTextureLoading()) {
            Insta360Log.e("error", "SourceManager has loading source ,can't load other!");
            return false;
        }
        Insta360Log.i("pano_test", "setTextureDirty");
        sourceManager.setTextureLoading(true);

        final ISource source = sourceManager.getCurrentSource();
        if (source != null && source instanceof ImageSource) {
            if (textureHolder.getPlayerDelegate() != null) {
                Insta360Log.i("zzzz", "stop player!!");
                textureHolder.getPlayerDelegate().stop();
            }
            ((ImageSource) source).checkLocalFile(y, new ACallback() {
                @Override
                public void callback() {
                    Insta360PanoRenderer.this.setTextureDirty(source);
                }
            });
            return true;
        } else {
            return setTextureDirty(source);
        }
    }

    /**
     * sourceLoaded is read when the a_2 body runs, not when this method is called. That choice
     * picks between the first-load and reload paths.
     */
    public boolean setTextureDirty(final ISource source) {
        return a(new a_2() {
            @Override
            protected void a() {
                if (source != null) {
                    if (!sourceLoaded) {
                        loadSource(source);
                    } else {
                        reloadSource(source);
                    }
                }
            }
        });
    }

    /**
     * Same outcome handling as loadSource. It calls reloadTexture and updateModel on the model
     * already in the scene instead of building and adding it. It releases no permit.
     */
    private void reloadSource(ISource source) {
        Log.i("cccc", "reloadTextureAndModel");
        SourceException exception = null;
        try {
            textureHolder.reloadTexture(this, source);
        } catch (SourceException e) {
            exception = e;
            Insta360Log.e("pano", "replace Texture failed , the source url :" + source.getData().toString());
            textureHolder.setTexture(new Texture(getId(), "image_" + getId(), R.raw.black));
            Log.i("cccc", "reloadTextureAndModel failed");
        } catch (Exception e) {
            exception = new SourceException(104, source);
            Insta360Log.e("pano", "replace Texture failed , the source url :" + source.getData().toString());
            textureHolder.setTexture(new Texture(getId(), "image_" + getId(), R.raw.black));
            Log.i("cccc", "reloadTextureAndModel Exception");
        }
        Log.i("cccc", "reloadTextureAndModel updateTexture");
        addTexture(textureHolder.getTexture());
        if (source instanceof RemoteVideoSource) {
            renderModel.updateTexture(textureHolder.loadImageTexture(((RemoteVideoSource) source).getThumbUrl()));
        } else {
            renderModel.updateTexture(textureHolder.getTexture(), textureHolder.getSecondaryTexture());
        }
        Log.i("cccc", "reloadTextureAndModel updateModel");
        renderModel.updateModel(this, source);
        Log.i("cccc", "reloadTextureAndModel finish callback");
        if (isStaticSource(source)) {
            if (exception == null) {
                sourceManager.onLoadSourceFinish(source);
                Log.i("cccc", "reloadTextureAndModel finish finish");
            } else {
                sourceManager.onLoadSourceError(exception);
                sourceName = exception.getMessage();
                Log.i("cccc", "reloadTextureAndModel finish error");
            }

        } else {
            if (exception == null) {
                awaitingRemoteLoad = true;
                loadDataSourceAsync(source);
            } else {
                sourceManager.onLoadSourceError(exception);
                sourceName = exception.getMessage();
                Log.i("cccc", "reloadTextureAndModel finish error");
            }
        }
    }

    @Override
    public boolean setModelDirty() {
        final ISource source = sourceManager.getCurrentSource();
        return a(new a_2() {
            @Override
            protected void a() {
                renderModel.updateModel(Insta360PanoRenderer.this, source);
            }
        });
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (controllerManager != null) {
            controllerManager.dispatchMessage(1, event);
        }
    }

    public ControllerManager getControllerManager() {
        return controllerManager;
    }

    @Override
    protected void a(long elapsedRealTime, double deltaTime) {
        if (textureHolder.getTexture() instanceof l) {
            textureHolder.updateStreamingTexture(true);
        }

        if (renderListener != null) {
            renderListener.onRenderBefore();
        }

        if (controllerManager != null) {
            float[] glGyroMatrix = null;
            // Expects getPlayerDelegate() to be non-null; only the player itself may be missing.
            Bundle extraPlayerData = getTextureHolder().getPlayerDelegate().getPlayer() != null ? getTextureHolder().getPlayerDelegate().getPlayer().getExtra() : null;
            if (extraPlayerData != null) {
                glGyroMatrix = extraPlayerData.getFloatArray("glGyroMatrix");
            }
            controllerManager.dispatchMessage(2, textureHolder.getPlayerDelegate().getGyro(), glGyroMatrix);
        }

        if (textureHolder != null) {
            textureHolder.updateStreamingTexture();
        }
        super.a(elapsedRealTime, deltaTime);
        if (menuManager != null) {
            menuManager.onRender(renderModel);
        }

        if (renderListener != null) {
            renderListener.onRenderAfter();
        }

        // glFinish blocks until all queued GL commands have executed, before the frame returns.
        GLES20.glFinish();
    }

    /**
     * Offscreen capture into a width by height ARGB_8888 render target. The model is built if
     * needed and forced visible. A scene obtained from a() temporarily replaces modelScene on
     * renderPass, and a SingleScreen is used. Two frames are drawn and the pixels are read into a
     * ByteBuffer. Then the target is freed, the screen, scene, framebuffer and size (C by D) are
     * restored, and the capture scene is destroyed.
     */
    public boolean renderAndCapture(final int width, final int height, final RenderModel model, final CaptureCallback callback) {
        return a(new a_2() {
            @Override
            protected void a() {
                ByteBuffer buffer;
                // The current framebuffer target, screen and scene are saved so that they can
                // be restored after rendering into the offscreen target or on failure.
                int originTargetFb = postProcessingManager.getTargetFb();
                BaseScreen originScreen = screen;
                PanoScene lastScene = modelScene;
                try {

                    // A model that was never built is built against the current source and given
                    // the holder's primary texture, so it can render on its own.
                    if (!model.hasBuild()) {
                        model.buildModel(Insta360PanoRenderer.this, getSourceManager().getCurrentSource());
                        model.updateTextureCatchException(getTextureHolder().getTexture());
                    }

                    // The draw and visibility flags are saved and forced on, and they are put back
                    // after a successful capture.
                    boolean originalVisible = model.needDrawElement();
                    boolean originalShow = model.isVisible();
                    model.setDrawElement(true);
                    model.setVisible(true);

                    Camera camera = modelScene.getCamera();

                    modelScene = (PanoScene) Insta360PanoRenderer.this.a();
                    renderPass.setScene(modelScene);

                    modelScene.addChildNow(model);
                    modelScene.setCamera(model.getCamera());

                    screen = new SingleScreen();

                    RenderTarget renderTarget = new RenderTarget(getId(), "rt_capture_" + System.currentTimeMillis(), width, height, 0, 0, false, false, GLES20.GL_TEXTURE_2D, Bitmap.Config.ARGB_8888, ATexture.FilterType.LINEAR, ATexture.WrapType.CLAMP);
                    renderTarget.createAndCatchException();

                    GLES20.glViewport(0, 0, width, height);
                    screen.onSizeChanged(width, height);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(width, height);
                    }

                    postProcessingManager.setTargetFb(renderTarget.getFrameBufferHandle());
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    EGLContext glContext = egl.eglGetCurrentContext();

                    if (callback != null) {
                        callback.onBeforeRender();
                    }

                    onRenderFrame((GL10) glContext.getGL());
                    // Between the two frames, each child of the model's last node is mirrored
                    // vertically with scaleY -1. It is also made double-sided, because the flip
                    // reverses face winding and culling would otherwise hide it.
                    for (int i = 0; i < model.getLastNode().getNumChildren(); i++) {
                        Object3D object3D = model.getLastNode().getChildAt(i);
                        object3D.setScaleY(-1);
                        object3D.setDoubleSided(true);
                    }
                    onRenderFrame((GL10) glContext.getGL());

                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.getFrameBufferHandle());
                    buffer = ScreenGrab.getBytesFromBuffer(0, 0, width, height);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                    // The render target's texture is reset, marked for recycling and removed from
                    // the TextureManager before the target itself is deinitialized.
                    TextureManager.getInstance(getId()).taskReset(renderTarget.getTexture());
                    renderTarget.getTexture().shouldRecycle(true);
                    TextureManager.getInstance(getId()).taskRemove(renderTarget.getTexture());
                    renderTarget.deinit();

                    screen = originScreen;
                    modelScene.removeChildNow(model);
                    modelScene.setCamera(camera);
                    PanoScene captureScene = modelScene;

                    modelScene = lastScene;
                    renderPass.setScene(modelScene);
                    postProcessingManager.setTargetFb(originTargetFb);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(C, D);
                    }

                    model.setDrawElement(originalVisible);
                    model.setVisible(originalShow);
                    captureScene.destroyScene();
                } catch (Throwable throwable) {
                    // The failure path restores the screen, scene, render pass, framebuffer and
                    // size C by D before onFailed. onSuccess is called outside the try block, so
                    // an exception it throws is not routed to onFailed.
                    Log.e("Insta360PanoRenderer", String.valueOf(throwable.getMessage()));
                    screen = originScreen;
                    modelScene = lastScene;
                    renderPass.setScene(modelScene);
                    postProcessingManager.setTargetFb(originTargetFb);
                    postProcessingManager.setSize(C, D);
                    if (callback != null) {
                        callback.onFailed(throwable);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(buffer);
                }
            }
        });
    }

    /**
     * Same flow as the ByteBuffer variant, with three differences. The frame is written to
     * fileName with ScreenGrab.saveAsImage, no children are mirrored, and onSuccess receives null.
     * A model that was never built also gets the holder's secondary texture.
     */
    @Deprecated
    public boolean renderAndCapture(final int width, final int height, final RenderModel model, final String fileName, final CaptureCallback callback) {
        return a(new a_2() {
            @Override
            protected void a() {
                int originTargetFb = postProcessingManager.getTargetFb();
                BaseScreen originScreen = screen;
                PanoScene lastScene = modelScene;
                try {

                    if (!model.hasBuild()) {
                        model.buildModel(Insta360PanoRenderer.this, getSourceManager().getCurrentSource());
                        model.updateTextureCatchException(getTextureHolder().getTexture(), getTextureHolder().getSecondaryTexture());
                    }

                    boolean originalVisible = model.needDrawElement();
                    boolean originalShow = model.isVisible();
                    model.setDrawElement(true);
                    model.setVisible(true);

                    modelScene = (PanoScene) Insta360PanoRenderer.this.a();
                    renderPass.setScene(modelScene);

                    modelScene.addChildNow(model);

                    Camera camera = modelScene.getCamera();
                    modelScene.setCamera(model.getCamera());

                    screen = new SingleScreen();

                    RenderTarget renderTarget = new RenderTarget(getId(), "rt_capture_" + System.currentTimeMillis(), width, height, 0, 0, false, false, GLES20.GL_TEXTURE_2D, Bitmap.Config.ARGB_8888, ATexture.FilterType.LINEAR, ATexture.WrapType.CLAMP);
                    renderTarget.createAndCatchException();

                    GLES20.glViewport(0, 0, width, height);
                    screen.onSizeChanged(width, height);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(width, height);
                    }

                    postProcessingManager.setTargetFb(renderTarget.getFrameBufferHandle());
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    EGLContext glContext = egl.eglGetCurrentContext();

                    if (callback != null) {
                        callback.onBeforeRender();
                    }

                    onRenderFrame((GL10) glContext.getGL());
                    onRenderFrame((GL10) glContext.getGL());

                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.getFrameBufferHandle());
                    ScreenGrab.saveAsImage(width, height, fileName);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                    TextureManager.getInstance(getId()).taskReset(renderTarget.getTexture());
                    renderTarget.getTexture().shouldRecycle(true);
                    TextureManager.getInstance(getId()).taskRemove(renderTarget.getTexture());
                    renderTarget.deinit();

                    screen = originScreen;
                    modelScene.removeChildNow(model);
                    modelScene.setCamera(camera);
                    PanoScene captureScene = modelScene;

                    modelScene = lastScene;
                    renderPass.setScene(modelScene);
                    postProcessingManager.setTargetFb(originTargetFb);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(C, D);
                    }

                    model.setDrawElement(originalVisible);
                    model.setVisible(originalShow);
                    captureScene.destroyScene();
                } catch (Throwable throwable) {
                    screen = originScreen;
                    modelScene = lastScene;
                    renderPass.setScene(modelScene);
                    postProcessingManager.setTargetFb(originTargetFb);
                    postProcessingManager.setSize(C, D);
                    if (callback != null) {
                        callback.onFailed(throwable);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Captures a region of the current scene and screen into a Bitmap. The render target is the
     * surface size, C by D, divided by config.getScale() with integer division. Example: 1920x1080
     * at scale 2 gives 960x540. A scale of 0 throws ArithmeticException, which the catch logs, and
     * the callback is not called.
     */
    public boolean captureScreen(final CaptureConfig config) {
        return a(new a_2() {
            @Override
            protected void a() {
                int originTargetFb = postProcessingManager.getTargetFb();
                try {

                    int rtWidth = C / config.getScale();
                    int rtHeight = D / config.getScale();

                    Log.i("pano", "rtWidth:" + rtWidth + " rtHeight:" + rtHeight);
                    RenderTarget renderTarget = new RenderTarget(getId(), "rt_capture_" + System.currentTimeMillis(), rtWidth, rtHeight, 0, 0, false, false, GLES20.GL_TEXTURE_2D, config.getConfig(), ATexture.FilterType.LINEAR, ATexture.WrapType.CLAMP);
                    renderTarget.create();

                    GLES20.glViewport(0, 0, rtWidth, rtHeight);
                    screen.onSizeChanged(rtWidth, rtHeight);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(rtWidth, rtHeight);
                    }

                    postProcessingManager.setTargetFb(renderTarget.getFrameBufferHandle());
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    EGLContext glContext = egl.eglGetCurrentContext();

                    onRenderFrame((GL10) glContext.getGL());
                    onRenderFrame((GL10) glContext.getGL());

                    // The crop rectangle is scaled by the same factor. Example: y=100 and
                    // height=400 at scale 2 become 50 and 200, so yTarget = 540 - 200 - 50 = 290,
                    // and it is clamped to 0 when the region overruns the top.
                    int x = config.getX() / config.getScale();
                    int y = config.getY() / config.getScale();
                    int width = config.getWidth() / config.getScale();
                    int height = config.getHeight() / config.getScale();
                    Log.i("pano", "x:" + x + " y:" + y + " width:" + width + " height:" + height);
                    // GL reads pixels from the bottom-left corner
                    int yTarget = rtHeight - height - y;
                    if (yTarget < 0) {
                        yTarget = 0;
                    }
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.getFrameBufferHandle());
                    Bitmap bitmap = ScreenGrab.getPixelsFromBuffer(x, yTarget, width, height);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                    // The framebuffer and size are restored before the optional blur and the
                    // callback, so the live view is back to normal even if they throw.
                    postProcessingManager.setTargetFb(originTargetFb);
                    screen.onSizeChanged(C, D);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(C, D);
                    }

                    if (config.isNeedBlur()) {
                        Bitmap blurBitmap = BlurUtil.blur(Insta360PanoRenderer.this.y, bitmap, config.getRadius());
                        // BlurUtil may return the same bitmap, so the source bitmap is recycled
                        // only when a different one came back.
                        if (!bitmap.equals(blurBitmap)) {
                            bitmap.recycle();
                        }
                        bitmap = blurBitmap;
                    }

                    if (config.getCallback() != null) {
                        config.getCallback().onCapture(bitmap);
                    }
                    // The callback receives the bitmap before the render target texture is
                    // released.
                    TextureManager.getInstance(getId()).taskReset(renderTarget.getTexture());
                    renderTarget.getTexture().shouldRecycle(true);
                    TextureManager.getInstance(getId()).taskRemove(renderTarget.getTexture());
                    renderTarget.deinit();
                } catch (Throwable throwable) {
                    Log.e("Insta360PanoRenderer", String.valueOf(throwable.getMessage()));
                    postProcessingManager.setTargetFb(originTargetFb);
                    screen.onSizeChanged(C, D);
                    postProcessingManager.setSize(C, D);
                }
            }
        });
    }

    /**
     * The source is captured at call time. The new model is built and textured before the old one
     * leaves the scene. The old model is destroyed only if recycle is set and it is a different
     * object. renderModel is assigned before applyRenderEffectStrategy because that method reads
     * renderModel's camera. onReplaced runs last, inside the same a_2 body.
     */
    private void replaceModel(final RenderModel model, final ACallback onReplaced, final boolean recycle) {
        final ISource source = sourceManager.getCurrentSource();
        a(new a_2() {
            @Override
            protected void a() {
                Insta360Log.i("pano_test", "replaceRenderModel begin:" + Thread.currentThread().getName());
                model.buildModel(Insta360PanoRenderer.this, source);
                model.updateTexture(textureHolder.getTexture(), textureHolder.getSecondaryTexture());
                modelScene.removeChildNow(renderModel);
                // The equals check keeps a model that is being reinstalled, such as in
                // setRenderModelAndStartSource, from being destroyed.
                if (recycle && !model.equals(renderModel)) {
                    destroyModel(renderModel);
                }
                modelScene.addChildNow(model);
                modelScene.switchCamera(model.getCamera());
                modelScene.reload();
                renderModel = model;
                applyRenderEffectStrategy(renderEffectStrategy);
                if (onReplaced != null) {
                    onReplaced.callback();
                }
                Insta360Log.i("pano_test", "replaceRenderModel end:" + Thread.currentThread().getName());
            }
        });
    }

    private void destroyModel(Object3D model) {
        if (model != null) {
            Log.i("ggggg", "lastRenderModel.destroy() begin!");
            model.destroy();
            Log.i("ggggg", "lastRenderModel.destroy() end!");
        }
    }

    /**
     * Before the first source has loaded, the replacement waits on a new thread for
     * modelReadySemaphore. Each waiting call takes the permit and releases it again for the next.
     */
    public void replaceRenderModel(final RenderModel model, final ACallback onReplaced, final boolean recycle) {
        if (!sourceLoaded) {
            // wait on a separate thread until the first source has been loaded
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        modelReadySemaphore.acquire();
                        modelReadySemaphore.release();
                    } catch (InterruptedException e) {
                        // If the wait is interrupted, no permit was taken, so nothing is released,
                        // and the replacement goes ahead even though the first load may not have
                        // finished.
                        Log.e("Insta360PanoRenderer", String.valueOf(e.getMessage()));
                    }
                    replaceModel(model, onReplaced, recycle);
                }
            }).start();
        } else {
            replaceModel(model, onReplaced, recycle);
        }
    }

    /**
     * init is read before anything changes sourceLoaded. Before the first load, the model is
     * installed directly, its strategy is queued and the source starts now. replaceRenderModel
     * then waits for loadSource and reinstalls the same model without recycling it. After the
     * first load, the model is replaced first, and the source starts inside the replacement
     * callback.
     */
    public void setRenderModelAndStartSource(final RenderModel model, final ISource source, final ACallback onStart) {
        final boolean init = !sourceLoaded;
        if (init) {
            renderModel = model;
            modelScene.switchCamera(renderModel.getCamera());
            internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    applyRenderEffectStrategy(renderEffectStrategy);
                }
            });
            sourceManager.start(source);
        }
        replaceRenderModel(model, new ACallback() {
            @Override
            public void callback() {
                if (!init)
                    sourceManager.start(source);
                if (onStart != null) {
                    onStart.callback();
                }
            }
        });
    }

    public void replaceRenderModel(final RenderModel model, final ACallback onReplaced) {
        replaceRenderModel(model, onReplaced, false);
    }

    /**
     * Resets the controller and returns its first holder as the node to orient. It returns null
     * when the controller has no holders.
     */
    private ATransformable3D resetControllerHolder(IPanoController controller) {
        if (controller != null && controller.getHolders() != null && controller.getHolders().length > 0) {
            controller.reset();
            return controller.getHolders()[0];
        }
        return null;
    }

    /**
     * Picks the node whose orientation a strategy may change. With neither controller, it is
     * renderModel. With a head tracker but no gesture controller, it is null, so orientation is
     * left alone. In every other case it is the gesture controller's first holder. Choosing resets
     * the gesture controller as a side effect.
     */
    private ATransformable3D getActiveHolder() {
        ATransformable3D delegate = renderModel;
        IPanoController gestureController = controllerManager.getControllerByClass(GestureController.class);
        IPanoController headTrackerController = controllerManager.getControllerByClass(HeadTrackerController.class);
        if (gestureController != null && headTrackerController == null) {
            delegate = resetControllerHolder(gestureController);
        } else if (gestureController == null && headTrackerController != null) {
            delegate = null;
        } else if (gestureController != null && headTrackerController != null) {
            if (gestureController.isEnabled() && !headTrackerController.isEnabled()) {
                delegate = resetControllerHolder(gestureController);
            } else if (!gestureController.isEnabled() && !headTrackerController.isEnabled()) {
                delegate = resetControllerHolder(gestureController);
            } else {
                delegate = resetControllerHolder(gestureController);
            }
        }
        return delegate;
    }

    /**
     * Animates only when a previous strategy and a target node exist; otherwise it falls back to
     * setRenderEffectStrategy. An enabled head tracker forces the new strategy's X degree to 0.
     * The field is assigned right after start(), not when the animation ends.
     */
    public void setRenderEffectStrategyWithAnimation(IRenderEffectStrategy effectStrategy) {
        Insta360Log.i("pano_test", "setRenderEffectStrategyWithAnimation:" + Thread.currentThread().getName());
        IRenderEffectStrategy lastStrategy = renderEffectStrategy;
        ATransformable3D delegate = getActiveHolder();
        if (lastStrategy != null && delegate != null) {
            if (frameAnimator != null) {
                frameAnimator.stopAndWait();
                frameAnimator = null;
            }
            frameAnimator = new Animator(1000);
            IPanoController headTrackerController = controllerManager.getControllerByClass(HeadTrackerController.class);
            if (headTrackerController != null && headTrackerController.isEnabled()) {
                effectStrategy.setDegreeX(0);
            }
            IFrameAnimation strategySwitchAnimation = new FrameStrategySwitchAnimation(delegate, renderModel.getCamera(), effectStrategy, screen.getScreenType(), 0, 1);
            strategySwitchAnimation.setInterpolator(new DecelerateInterpolator());
            frameAnimator.addFrameAnimation(strategySwitchAnimation);
            // Controllers are disabled and a playing player is paused for the switch.
            // onAnimationEnd ignores the canceled flag, so a stopped animation also re-enables the
            // controllers and resumes playback.
            frameAnimator.setAnimationListener(new Animator.AnimationListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (controllerManager != null)
                        controllerManager.setEnabled(false);
                    resumeAfterAnimation = false;
                    if (textureHolder != null && textureHolder.getPlayerDelegate() != null && textureHolder.getPlayerDelegate().isPlaying()) {
                        textureHolder.getPlayerDelegate().pause();
                        resumeAfterAnimation = true;
                    }
                }

                @Override
                public void onAnimationProgress(Animator animator, double t) {

                }

                @Override
                public void onAnimationEnd(Animator animator, boolean canceled) {
                    if (controllerManager != null)
                        controllerManager.setEnabled(true);
                    if (resumeAfterAnimation) {
                        if (textureHolder != null && textureHolder.getPlayerDelegate() != null) {
                            textureHolder.getPlayerDelegate().start();
                        }
                    }
                }
            });
            frameAnimator.start();
            renderEffectStrategy = effectStrategy;
        } else {
            setRenderEffectStrategy(effectStrategy);
        }
    }

    public IRenderEffectStrategy getRenderEffectStrategy() {
        return renderEffectStrategy;
    }

    /**
     * Runs immediately on the calling thread. It needs renderModel and effectStrategy to be
     * non-null, and getActiveHolder may reset the gesture controller.
     */
    private void applyRenderEffectStrategy(IRenderEffectStrategy effectStrategy) {
        renderEffectStrategy = effectStrategy;
        renderModel.getCamera().setFieldOfView(renderEffectStrategy.getFov(screen.getScreenType()));
        renderModel.getCamera().setZ(renderEffectStrategy.getCameraDistance(screen.getScreenType()));
        ATransformable3D delegate = getActiveHolder();
        if (delegate != null) {
            delegate.setOrientation(renderEffectStrategy.changeDefaultOrientation(delegate.getOrientation()));
        }
    }

    @Override
    public synchronized void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        super.onRenderSurfaceSizeChanged(gl, width, height);
        if (renderListener != null) {
            renderListener.onRenderSurfaceSizeChanged(width, height);
        }
        if (renderModel != null) {
            renderModel.onSurfaceSizeChanged(width, height);
        }
    }

    /**
     * The field is assigned at once, but the a_2 body reads it when it runs. If two calls happen
     * before the body runs, both bodies apply the later strategy.
     */
    public void setRenderEffectStrategy(IRenderEffectStrategy renderEffectStrategy) {
        Insta360Log.i("pano_test", "setRenderEffectStrategy:" + Thread.currentThread().getName());
        this.renderEffectStrategy = renderEffectStrategy;
        a(new a_2() {
            @Override
            protected void a() {
                renderModel.getCamera().setFieldOfView(Insta360PanoRenderer.this.renderEffectStrategy.getFov(screen.getScreenType()));
                renderModel.getCamera().setZ(Insta360PanoRenderer.this.renderEffectStrategy.getCameraDistance(screen.getScreenType()));
                ATransformable3D delegate = getActiveHolder();
                if (delegate != null) {
                    delegate.setOrientation(Insta360PanoRenderer.this.renderEffectStrategy.changeDefaultOrientation(delegate.getOrientation()));
                }
            }
        });
    }

    public BaseScreen getRenderScreen() {
        return screen;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    @Override
    public void onDestroy() {
        Insta360Log.i("pano_test", "onDestroy:" + Thread.currentThread().getName());
        super.onDestroy();
        sourceManager.release();
        sourceManager = null;
        controllerManager.release();
        controllerManager = null;
        playerFactory = null;
        fallbackStrategy = null;
        renderEffectStrategy = null;
        screen.release();
        screen = null;
        frameAvailableListener = null;
        menuManager.destroy();
        menuManager = null;
    }

    public void setOnRenderListener(OnRenderListener listener) {
        this.renderListener = listener;
    }

    /**
     * onRenderBefore and onRenderAfter bracket each frame in the per-frame method.
     * onRenderSurfaceSizeChanged runs after the base class has handled the new size.
     */
    public interface OnRenderListener {
        void onRenderBefore();

        void onRenderAfter();

        void onRenderSurfaceSizeChanged(int width, int height);
    }
}
