/*
 * Plays a panoramic or flat image or video inside a FrameLayout. playSource or playWork starts a
 * background thread that parses the file's extra data, then posts play() back to the main thread.
 * play() saves the request, builds the PanoramaView, renderer and controllers the first time, and
 * starts the source on a render model chosen from the panorama flag and the source's offset. After
 * each start, resetSettings reapplies gyro, logo, anti-shake, head tracking, VR and effect
 * strategy. The host forwards onResume, onPause and onDestroy: onResume rebuilds from the saved
 * work or url after destroyResources, and onDestroy restores the captured screen orientation.
 */
package insta360.melsatra.com.sdk.support.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.ACallback;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.controller.gyro.VideoAntiShakeController;
import com.melsatra.insta360.sdk.render.player.IPlayerFactory;
import com.melsatra.insta360.sdk.render.player.PlayerDelegate;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.source.OnLoadSourceListener;
import com.melsatra.insta360.sdk.render.util.CoverParametersConverter;
import com.melsatra.insta360.sdk.render.view.PanoramaView;

import insta360.melsatra.com.sdk.R;
import insta360.melsatra.com.sdk.support.IPlayerView;
import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.Logo;
import insta360.melsatra.com.sdk.support.utils.Logger;

import java.lang.ref.WeakReference;

import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * Built for subclassing. The protected hooks that return constants (needSpherical,
 * autoPlayAfterPrepared, isLooping, frame rate, colors, player factory, initial effect strategy)
 * are read while resources and models are built, so overriding one changes what createResources
 * and getRenderModel produce.
 */
public class BasePlayerView extends FrameLayout implements IPlayerView {

    private static final Logger sLogger = Logger.getLogger(BasePlayerView.class);

    /**
     * Taken by casting the constructor's context, so the view must be created with an Activity
     * context. It is cleared in onDestroy.
     */
    protected Activity mActivity;

    protected IWork mWork;
    /**
     * The url played when there is no work. It is null when a work is playing, because playWork
     * passes no play url.
     */
    protected String mUrl;
    /**
     * Path that ARObject, the logo code and the anti-shake controller read metadata from. For a
     * work it comes from getUrlForParse; for a plain url it equals the played path.
     */
    protected String mUrlForParse;
    /**
     * Set only by setOffset and cleared by saveParams; while non-empty, getOffset returns it
     * instead of the source's own offset.
     */
    protected String mOffset;
    protected boolean mPlayAsPanorama;
    /**
     * Once true, play() returns at once, so a load thread that finishes after onDestroy cannot
     * rebuild resources on a dead view.
     */
    protected boolean mIsDestroyed;
    protected boolean mIsLoadingExtraData;
    protected boolean mIsLoadingSource;
    /**
     * True from the end of createResources until destroyResources. play() checks it to build
     * resources lazily, and onResume checks it to choose between a full replay and a plain resume.
     */
    protected boolean mIsResourcesAvailable;
    /**
     * Marks a pause that onResume must not undo. It is set by a user pause, or when a prepared
     * player is not auto-started.
     */
    protected boolean mIsUserPaused;
    protected RestoreStateParams mRestoreStateParams;
    protected boolean mIsVREnabled;
    protected boolean mIsHeadTrackerEnabled;
    /**
     * -2 means no orientation has been captured yet. createHeadTrackerController overwrites it,
     * and onDestroy restores the activity's orientation only when it differs from -2.
     */
    protected int mActivityOrientation;

    protected Insta360PanoRenderer mRenderer;
    protected PanoramaView mPanoramaView;
    protected GestureController mGestureController;
    protected HeadTrackerController mHeadTrackerController;
    /**
     * Model currently driving playback: either the renderer's existing model or the one
     * startSource swapped in. It is null after destroyResources.
     */
    protected RenderModel mRenderModel;
    private IPlayerViewListener mPlayerViewListener;
    protected PlayerDelegate mPlayerDelegate;

    protected IWork.AntiShakeMode mAntiShakeMode;

    protected boolean mIsGyroAutoEnabled;
    protected Matrix4 mGyroManualMatrix;

    protected boolean mIsLogoEnabled;
    private Logo mLogo;

    protected IRenderEffectStrategy mRenderEffectStrategy;

    public BasePlayerView(Context context) {
        super(context);
        initView(context);
    }

    public BasePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BasePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public BasePlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    protected void initView(Context context) {
        // Throws ClassCastException when the context is not an Activity.
        mActivity = (Activity) context;

        mWork = null;
        mUrl = null;
        mUrlForParse = null;
        mPlayAsPanorama = true;
        mIsDestroyed = false;
        mIsLoadingExtraData = false;
        mIsLoadingSource = false;
        mIsResourcesAvailable = false;
        mIsUserPaused = false;
        mIsVREnabled = false;
        mIsHeadTrackerEnabled = false;
        mActivityOrientation = -2;
    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    public void onResume() {
        // Nothing has been played yet, so there is nothing to rebuild or resume.
        if (mUrl == null && mWork == null) {
            return;
        }

        // Resources are gone after destroyResources, so the saved work or url is replayed from the
        // start. A work takes precedence over a url. The replay passes no restore state, so
        // position and view angle start fresh.
        if (!mIsResourcesAvailable) {
            if (mWork != null) {
                playWork(mWork);
            } else {
                playSource(mUrl, mPlayAsPanorama);
            }
        } else if (!mIsUserPaused) {
            // A pause made by the user is left alone; only a lifecycle pause is undone here.
            resume();
        }
    }

    @Override
    public void onPause() {
        // Passing false records a lifecycle pause. pause changes mIsUserPaused only while the
        // player is playing, so a user pause made earlier stays recorded.
        pause(false);
    }

    @Override
    public void onDestroy() {
        // Gyro data is released while mUrlForParse is still set. The orientation is restored
        // before mActivity is cleared, because that call needs the activity.
        destroyResources();
        releaseFileExtras();
        if (mActivityOrientation != -2 && mActivity != null) {
            mActivity.setRequestedOrientation(mActivityOrientation);
        }
        mActivity = null;
        mIsDestroyed = true;
    }

    /**
     * Order matters. The PanoramaView must exist before applyRenderer. The renderer must exist
     * before the controllers, which read its model's layer and camera. Listeners need the
     * renderer's texture holder and source manager. The flag is set last.
     */
    protected void createResources() {
        initPanoramaView();
        mRenderer = createRenderer();
        applyRenderer();
        initController();
        initListener();
        addView(mPanoramaView);
        mIsResourcesAvailable = true;
    }

    protected void initPanoramaView() {
        mPanoramaView = new PanoramaView(mActivity);
        mPanoramaView.setBackgroundColor(getPanoramaViewBackgroundColor());
        mPanoramaView.setFrameRate(getRenderFrameRate());
        mPanoramaView.setRenderMode(0);
        mPanoramaView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected void initController() {
        mGestureController = createGestureController();
        applyGestureController();
        mHeadTrackerController = createHeadTrackerController();
        applyHeadTrackerController();
    }

    protected void initListener() {
        applyPlayerDelegate();
        applyLoadSourceListener();
        applyOnRenderListener();
    }

    protected Insta360PanoRenderer createRenderer() {
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mActivity.getApplicationContext());
        // getRenderModel reads mWork, mUrl and mPlayAsPanorama. play() calls saveParams before
        // createResources, so the first model already matches the pending request.
        renderer.init(getRenderInitEffectStrategy(), getPlayerFactory(), getRenderModel(renderer.getId()), getRenderScreen(renderer.getId()));
        renderer.getRenderModelScene().setBackgroundColor(getRenderBackgroundColor());
        return renderer;
    }

    protected void applyRenderer() {
        mPanoramaView.setRenderer(mRenderer);
    }

    protected GestureController createGestureController() {
        GestureController gestureController = new GestureController(mActivity.getApplicationContext(), null);
        // Gestures rotate layer 0 of the model. The camera is attached only when
        // isGestureControllerNeedCamera says so, and gestures stay disabled for flat playback.
        gestureController.setHolders(mRenderer.getRenderModel().getLayerAt(0));
        gestureController.setCamera(isGestureControllerNeedCamera() ? mRenderer.getRenderModel().getCamera() : null);
        gestureController.setEnabled(mPlayAsPanorama && isGestureControllerEnabled());
        gestureController.setVerticalEnabled(true);
        gestureController.setHorizontalEnabled(true);
        return gestureController;
    }

    protected boolean isGestureControllerNeedCamera() {
        return true;
    }

    protected boolean isGestureControllerEnabled() {
        return true;
    }

    protected void applyGestureController() {
        if (mGestureController != null) {
            mRenderer.getControllerManager().addController(GestureController.class.getSimpleName(), mGestureController);
        }
    }

    protected HeadTrackerController createHeadTrackerController() {
        HeadTrackerController headTrackerController = new HeadTrackerController(mActivity);
        // Only spherical models get head tracker holders. The tracker starts disabled until
        // setHeadTrackerEnabled turns it on.
        if (mRenderer.getRenderModel() instanceof SphericalRenderModel) {
            headTrackerController.setHolders(mRenderer.getRenderModel());
        }
        headTrackerController.setEnabled(false);
        // Captures the activity's requested orientation here, which is the value onDestroy
        // restores later.
        mActivityOrientation = getSupportScreenOrientation();
        headTrackerController.setScreenOrientation(mActivityOrientation);
        return headTrackerController;
    }

    protected int getSupportScreenOrientation() {
        return mActivity.getRequestedOrientation();
    }

    protected void applyHeadTrackerController() {
        if (mHeadTrackerController != null) {
            mRenderer.getControllerManager().addController(HeadTrackerController.class.getSimpleName(), mHeadTrackerController);
        }
    }

    /**
     * Hook called by startSource only when the render model is replaced, after the controllers are
     * rebound and before resetSettings.
     */
    protected void applySecondaryRenderModel() {

    }

    protected void applyPlayerDelegate() {
        // The delegate belongs to the renderer's texture holder, so it exists only while resources
        // are available. Every playback method null-checks it.
        mPlayerDelegate = mRenderer.getTextureHolder().getPlayerDelegate();
        mPlayerDelegate.setOnPreparedListener(createOnPreparedListener());
        mPlayerDelegate.setOnStateChangedListener(createOnStateChangedListener());
    }

    protected ISurfacePlayer.OnPreparedListener createOnPreparedListener() {
        return new ISurfacePlayer.OnPreparedListener() {

            @Override
            public void onPrepared(ISurfacePlayer iSurfacePlayer) {
                // Forces the texture to refresh once the player is prepared. When auto-play is
                // off, the player is left paused and marked as user-paused, so onResume will not
                // start it.
                mRenderer.getTextureHolder().setForceUpdateTexture(true);
                if (autoPlayAfterPrepared()) {
                    iSurfacePlayer.start();
                } else {
                    mIsUserPaused = true;
                }
                iSurfacePlayer.setLooping(isLooping());
            }

        };
    }

    protected ISurfacePlayer.OnStateChangedListener createOnStateChangedListener() {
        // Each callback forwards to the registered listener only if one is set, so no listener
        // means the events are dropped.
        return new ISurfacePlayer.OnStateChangedListener() {

            @Override
            public void onPlaying() {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onVideoPlaying();
                }
            }

            @Override
            public void onPaused() {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onVideoPaused();
                }
            }

            @Override
            public void onStopped() {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onVideoStopped();
                }
            }

            @Override
            public void onPositionChanged(long position, long length) {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onVideoProgressChanged(position, length);
                }
            }
        };
    }

    public boolean isLooping() {
        return true;
    }

    protected boolean autoPlayAfterPrepared() {
        return true;
    }

    protected void applyLoadSourceListener() {
        mRenderer.getSourceManager().setOnLoadSourceListener(createOnLoadSourceListener());
    }

    protected void onLoadSourceFinish() {

    }

    protected OnLoadSourceListener createOnLoadSourceListener() {
        return new OnLoadSourceListener() {

            @Override
            public void loadSourceFinish(ISource source) {
                sLogger.d("loadSourceFinish");
                // The loading flag is cleared on both success and error, so listeners always
                // receive onSourceLoadStatusChanged after a load attempt.
                setLoadingSource(false);
                onLoadSourceFinish();
                // Restore state is applied only after the source has loaded, because seeking and
                // the camera need the loaded model and player.
                if (mRestoreStateParams != null) {
                    applyRestoreStateParams();
                }
            }

            @Override
            public void loadSourceError(SourceException exception) {
                sLogger.e("loadSourceError");
                setLoadingSource(false);
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onSourceLoadError();
                }
            }

        };
    }

    protected void applyRestoreStateParams() {
        // The view angle is restored only for panorama playback, but the seek position is always
        // applied. Field of view and distance are clamped to the strategy's maximum for index 0;
        // for example, a saved fov of 120 with a maximum of 100 becomes 100.
        if (mPlayAsPanorama) {
            CoverParametersConverter.LocalParameters localParameters = convertParams(mRestoreStateParams);
            // The orientation is reset to identity first, so the saved rotation replaces any
            // gesture rotation rather than adding to it.
            mGestureController.getHolder(0).setOrientation(new Quaternion());
            mGestureController.getHolder(0).setRotation(localParameters.matrix);
            mRenderModel.getCamera().setFieldOfView(Math.min(localParameters.fov, mRenderer.getRenderEffectStrategy().getMaxFov(0)));
            mRenderModel.getCamera().setZ(Math.min(localParameters.distance, mRenderer.getRenderEffectStrategy().getMaxCameraDistance(0)));
        }
        seekTo(mRestoreStateParams.mSeekPosition);
    }

    /**
     * Converts the saved local parameters to online form and back. The result is rebuilt only from
     * distance, fov and the three Euler angles. It returns null for null params; the load listener
     * calls the method only when params were saved.
     */
    private CoverParametersConverter.LocalParameters convertParams(RestoreStateParams params) {
        if (params == null) {
            return null;
        }
        CoverParametersConverter.LocalParameters paramsLocal = new CoverParametersConverter.LocalParameters();
        paramsLocal.distance = params.mDistance;
        paramsLocal.fov = params.mFov;
        paramsLocal.matrix = params.mExtraMatrix;
        CoverParametersConverter.OnlineParameters paramsOnline = new CoverParametersConverter.OnlineParameters();
        CoverParametersConverter.convertTo(paramsLocal, paramsOnline);
        // 重新将在线参数复原
        CoverParametersConverter.OnlineParameters onlineParams = new CoverParametersConverter.OnlineParameters();
        onlineParams.distance = paramsOnline.distance;
        onlineParams.fov = paramsOnline.fov;
        onlineParams.euler = new double[]{paramsOnline.euler[0], paramsOnline.euler[1], paramsOnline.euler[2]};
        CoverParametersConverter.LocalParameters localParameters = new CoverParametersConverter.LocalParameters();
        CoverParametersConverter.convertFrom(onlineParams, localParameters);
        return localParameters;
    }

    protected void applyOnRenderListener() {
        mRenderer.setOnRenderListener(new Insta360PanoRenderer.OnRenderListener() {

            @Override
            public void onRenderBefore() {
                // Goes to the overridable onRenderBefore hook, not to the listener. The other two
                // render events go to the listener when one is set.
                BasePlayerView.this.onRenderBefore();
            }

            @Override
            public void onRenderAfter() {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onRenderAfter();
                }
            }

            @Override
            public void onRenderSurfaceSizeChanged(int width, int height) {
                if (mPlayerViewListener != null) {
                    mPlayerViewListener.onRenderSurfaceSizeChanged(width, height);
                }
            }

        });
    }

    protected void onRenderBefore() {

    }

    protected IRenderEffectStrategy getRenderInitEffectStrategy() {
        return new FishEyeStrategy();
    }

    protected IPlayerFactory getPlayerFactory() {
        return new IPlayerFactory.DefaultPlayerFactory(IPlayerFactory.DefaultPlayerFactory.TYPE_ARPLAYER);
    }

    /**
     * Choice of model. Panorama with spherical output gives a SphericalModel when there is no
     * source or no offset, and a stitching model otherwise. Panorama with planar output gives an
     * adaptive PlanarModel without an offset, a PlanarStitchModel for an image, and a shader model
     * for a video. Non-panorama playback needs a non-null source.
     */
    protected RenderModel getRenderModel(String id) {
        ISource source = getSource(mWork, mUrl);
        if (mPlayAsPanorama) {
            if (needSpherical()) {
                if (source == null || !source.hasOffset()) {
                    return new SphericalModel(id);
                } else if (isUseRollingShutterAntiShake()) {
                    // The two-argument stitch constructors are used only when
                    // isUseRollingShutterAntiShake is overridden to return true.
                    return new SphericalStitchModel(id, 25, 50);
                } else {
                    return new SphericalStitchModel(id);
                }
            } else {
                if (source == null || !source.hasOffset()) {
                    PlanarModel planarModel = new PlanarModel(id);
                    planarModel.setAdaptiveSizeToSurface(true);
                    return planarModel;
                } else if (source.getType() == SOURCE_TYPE.IMAGE) {
                    return new PlanarStitchModel(id);
                } else if (isUseRollingShutterAntiShake()) {
                    return new ShaderPlanarStitchModel(id, 25, 50);
                } else {
                    return new ShaderPlanarStitchModel(id);
                }
            }
        } else {
            // The flat plane is 4 units wide and keeps the source's aspect ratio. For example,
            // 1920x1080 gives an aspect of about 1.778 and a height of 4 / 1.778 = 2.25.
            int originWidth = source.getWidth();
            int originHeight = source.getHeight();
            float screenAspect = originWidth * 1.0f / originHeight;
            PlanarModel planarModel = new PlanarModel(id, 4f, 4f / screenAspect);
            planarModel.setAdaptiveSizeToSurface(true);
            planarModel.setCameraAutoAdaptive(true);
            return planarModel;
        }
    }

    protected BaseScreen getRenderScreen(String id) {
        return new SingleScreen();
    }

    protected boolean needSpherical() {
        return true;
    }

    protected float getRenderFrameRate() {
        return 60.0f;
    }

    protected int getPanoramaViewBackgroundColor() {
        return Color.parseColor("#000000");
    }

    protected int getRenderBackgroundColor() {
        return 0;
    }

    /**
     * For a work, only the first play url decides the source, so getUrlsForPlay must return at
     * least one entry.
     */
    protected ISource getSource(IWork work, String url) {
        if (work != null) {
            return SourceFactory.create(work.getUrlsForPlay()[0]);
        }
        return SourceFactory.create(url);
    }

    public void playSource(String url) {
        playSource(url, true);
    }

    public void playSource(String url, boolean playAsPanorama) {
        playSource(url, playAsPanorama, null);
    }

    public void playSource(String path, boolean playAsPanorama, RestoreStateParams restoreStateParams) {
        playSourceInner(null, path, path, playAsPanorama, restoreStateParams);
    }

    @Override
    public void playWork(IWork iWork) {
        playWork(iWork, null);
    }

    @Override
    public void playWork(IWork iWork, RestoreStateParams state) {
        // No play url is passed for a work. Metadata is parsed from the work's parse url, and
        // playback is panoramic unless the work reports isUnPanorama.
        playSourceInner(iWork, null, iWork.getUrlForParse(), iWork.isUnPanorama() == false, state);
    }

    /**
     * Returns silently when no source can be built. Gyro data of the previous file is released
     * only when the work or url changes; mUrlForParse still holds the old path here because
     * saveParams has not run yet. Replaying the same work keeps its gyro data, so the thread skips
     * reparsing it.
     */
    private void playSourceInner(IWork work, String urlForPlay, String urlForParse, boolean playAsPanorama, RestoreStateParams restoreStateParams) {
        ISource source = getSource(work, urlForPlay);
        if (source == null) {
            return;
        }
        if ((work != null && !work.equals(mWork)) || (urlForPlay != null && !urlForPlay.equals(mUrl))) {
            releaseFileExtras();
        }
        // Parsing runs off the main thread, and the thread posts play() back to the main looper
        // when parsing is done.
        new LoadExtraDataThread(source, work, urlForPlay, urlForParse, playAsPanorama, restoreStateParams, this).start();
    }

    protected void play(final ISource source, final IWork work, final String path, String urlForParse, final boolean playAsPanorama, RestoreStateParams state) {
        if (mIsDestroyed) {
            return;
        }
        // Saving comes first because createResources and startSource both call getRenderModel,
        // which reads the saved work, url and panorama flag.
        saveParams(work, path, urlForParse, playAsPanorama, state);
        if (!mIsResourcesAvailable) {
            createResources();
        }
        startSource(source);
    }

    protected void saveParams(IWork work, String path, String urlForParse, boolean playAsPanorama, RestoreStateParams state) {
        mWork = work;
        mUrl = path;
        mUrlForParse = urlForParse;
        mOffset = null;
        mPlayAsPanorama = playAsPanorama;
        mRestoreStateParams = state;
        // A new play request clears any earlier user pause.
        mIsUserPaused = false;
    }

    /**
     * A candidate model is built and compared by type with the renderer's current one. On a match
     * the candidate is discarded, the current model is reused, and afterRenderModelReplaced runs
     * immediately. Otherwise the controllers are rebound, the renderer swaps models and starts the
     * source, and afterRenderModelReplaced runs later from the renderer's callback.
     */
    protected void startSource(ISource source) {
        setLoadingSource(true);

        RenderModel newRenderModel = getRenderModel(mRenderer.getId());
        if (mRenderer.getRenderModel().typeEquals(newRenderModel)) {
            mRenderModel = mRenderer.getRenderModel();
            mRenderer.getSourceManager().start(source);
            resetSettings();
            afterRenderModelReplaced();
        } else {
            mRenderModel = newRenderModel;
            resetControllersToNewRenderModel(newRenderModel);
            applySecondaryRenderModel();
            resetSettings();
            mRenderer.setRenderModelAndStartSource(newRenderModel, source, new ACallback() {

                @Override
                public void callback() {
                    afterRenderModelReplaced();
                }

            });
        }
    }

    /**
     * Mirrors createGestureController for the new model. If the new model is not spherical, the
     * head tracker keeps its previous holders.
     */
    protected void resetControllersToNewRenderModel(RenderModel newRenderModel) {
        mGestureController.setHolders(newRenderModel.getLayerAt(0));
        mGestureController.setEnabled(mPlayAsPanorama && isGestureControllerEnabled());
        if (isGestureControllerNeedCamera()) {
            mGestureController.setCamera(newRenderModel.getCamera());
        } else {
            mGestureController.setCamera(null);
        }
        if (newRenderModel instanceof SphericalRenderModel) {
            mHeadTrackerController.setHolders(newRenderModel);
        }
    }

    /**
     * Gyro, logo and anti-shake are reset to the work's defaults. Head tracking and VR keep the
     * last user choice. The saved effect strategy is reapplied without animation, and a null
     * strategy is ignored, so the renderer's initial strategy stays.
     */
    protected void resetSettings() {
        setGyroAutoEnabled(isGyroAutoEnabledDefault());
        setGyroManualMatrix(getGyroManualMatrixDefault());
        setLogoEnabled(isLogoEnabledDefault());
        setAntiShakeMode(getAntiShakeModeDefault());
        setHeadTrackerEnabled(mIsHeadTrackerEnabled);
        setVREnabled(mIsVREnabled);
        setRenderEffectStrategy(mRenderEffectStrategy, false);
    }

    protected void afterRenderModelReplaced() {

    }

    /**
     * LoadExtraDataThread calls this method, so the listener's onLoadExtraDataStatusChanged runs
     * on that background thread.
     */
    protected void setLoadingExtraData(boolean loadingExtraData) {
        mIsLoadingExtraData = loadingExtraData;
        if (mPlayerViewListener != null) {
            mPlayerViewListener.onLoadExtraDataStatusChanged();
        }
    }

    @Override
    public boolean isLoadingExtraData() {
        return mIsLoadingExtraData;
    }

    protected void setLoadingSource(boolean loadingSource) {
        sLogger.d("setLoadingSource " + loadingSource);
        mIsLoadingSource = loadingSource;
        if (mPlayerViewListener != null) {
            mPlayerViewListener.onSourceLoadStatusChanged();
        }
    }

    @Override
    public boolean isLoadingSource() {
        return mIsLoadingSource;
    }

    @Override
    public void seekTo(int seekPosition) {
        if (mPlayerDelegate != null) {
            mPlayerDelegate.seekTo(seekPosition);
        }
    }

    @Override
    public void pause(boolean isUserPaused) {
        // Has no effect unless the player is playing. In that case mIsUserPaused also stays
        // unchanged.
        if (mPlayerDelegate != null && mPlayerDelegate.isPlaying()) {
            mIsUserPaused = isUserPaused;
            mPlayerDelegate.pause();
        }
    }

    @Override
    public void resume() {
        // Resuming clears any user pause, so a later onResume resumes normally.
        if (mPlayerDelegate != null && !mPlayerDelegate.isPlaying()) {
            mIsUserPaused = false;
            mPlayerDelegate.resume();
        }
    }

    public void stop() {
        if (mPlayerDelegate != null) {
            mPlayerDelegate.stop();
        }
    }

    @Override
    public boolean isPlaying() {
        if (mPlayerDelegate != null) {
            return mPlayerDelegate.isPlaying();
        }
        return false;
    }

    public boolean isPlayCompleteState() {
        if (mPlayerDelegate != null) {
            return mPlayerDelegate.isCompleteState();
        }
        return false;
    }

    public void resetPlayer() {
        if (mPlayerDelegate != null && mPlayerDelegate.getPlayer() != null) {
            // Destroys and then reinitializes the same player object in place instead of replacing
            // it.
            mPlayerDelegate.getPlayer().destroy();
            mPlayerDelegate.getPlayer().initPlayer();
        }
    }

    @Override
    public long getVideoCurrentPosition() {
        if (mPlayerDelegate != null) {
            return mPlayerDelegate.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public long getVideoTotalDuration() {
        if (mPlayerDelegate != null) {
            return mPlayerDelegate.getDuration();
        } else {
            return 0;
        }
    }

    public IWork getWork() {
        return mWork;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isSourceNull() {
        // True before the first play, after destroyResources, and whenever the source manager has
        // no current source.
        return mRenderer == null || mRenderer.getSourceManager().getCurrentSource() == null;
    }

    @Override
    public void setVolume(float volume) {
        if (mPlayerDelegate != null) {
            mPlayerDelegate.setVolume(volume);
        }
    }

    @Override
    public float getVolume() {
        if (mPlayerDelegate != null) {
            return mPlayerDelegate.getVolume();
        } else {
            return 0;
        }
    }

    /**
     * Ignored without a renderer or a current source. Otherwise the offset is pushed into the
     * source and the model is marked dirty so stitching picks it up. It is also kept in mOffset
     * for getOffset.
     */
    public void setOffset(String offset) {
        if (mRenderer == null) {
            return;
        }
        ISource source = mRenderer.getSourceManager().getCurrentSource();
        if (source == null) {
            return;
        }
        mOffset = offset;
        source.updateOffset(offset);
        mRenderer.getSourceManager().setModelDirty();
    }

    public String getOffset() {
        // An offset set through setOffset wins. Otherwise the current source's offset is returned,
        // or an empty string when nothing is loaded.
        if (!TextUtils.isEmpty(mOffset)) {
            return mOffset;
        }
        if (mRenderer != null && mRenderer.getSourceManager() != null && mRenderer.getSourceManager().getCurrentSource() != null) {
            return mRenderer.getSourceManager().getCurrentSource().getOffset();
        } else {
            return "";
        }
    }

    @Override
    public double getFov() {
        if (mRenderer == null || mRenderer.getRenderModel() == null) {
            sLogger.e("getFov null pointer");
            return 0;
        }
        return mRenderer.getRenderModel().getCamera().getFieldOfView();
    }

    @Override
    public double getDistance() {
        if (mRenderer == null || mRenderer.getRenderModel() == null) {
            sLogger.e("getDistance null pointer");
            return 0;
        }
        return mRenderer.getRenderModel().getCamera().getZ();
    }

    @Override
    public GestureController getGestureController() {
        return mGestureController;
    }

    @Override
    public void setInterceptTouchEvent(boolean intercept) {
        mPanoramaView.setInterceptTouchEvent(intercept);
    }

    @Override
    public void setDisplaySize(int[] appContainerSize, int[] ratio) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Fits the ratio inside the container. Division is integer and truncates before
        // multiplying. For a 1080x1920 container and 16:9, 1080/16 = 67 and 67*9 = 603, which
        // fits, so the size is 1080 x 1080*9/16 = 607. For 1920x1000, 120*9 = 1080 is more than
        // 1000, so the size is 1777x1000. A zero ratio entry throws.
        if (appContainerSize[0] / ratio[0] * ratio[1] > appContainerSize[1]) {
            layoutParams.width = appContainerSize[1] * ratio[0] / ratio[1];
            layoutParams.height = appContainerSize[1];
        } else {
            layoutParams.width = appContainerSize[0];
            layoutParams.height = appContainerSize[0] * ratio[1] / ratio[0];
        }
        setLayoutParams(layoutParams);
    }

    /**
     * Rendering stops first. Player and renderer listeners are detached before each object is
     * destroyed, so no callbacks reach this view during teardown. mWork, mUrl and mUrlForParse are
     * kept, so onResume can rebuild from them.
     */
    @Override
    public void destroyResources() {
        sLogger.d("destroyResources start");

        if (mRenderer != null) {
            mRenderer.stopRendering();
        }

        if (mPlayerDelegate != null) {
            mPlayerDelegate.setOnPreparedListener(null);
            mPlayerDelegate.setOnStateChangedListener(null);
            mPlayerDelegate.destroy();
            mPlayerDelegate = null;
        } else {
            sLogger.e("destroyResources error : mPlayerDelegate is null, don't need release");
        }

        if (mRenderer != null) {
            mRenderer.getSourceManager().setOnLoadSourceListener(null);
            mRenderer.setOnRenderListener(null);
            mRenderer.onDestroy();
            mRenderer = null;
        }

        removeView(mPanoramaView);
        mPanoramaView = null;

        if (mGestureController != null) {
            mGestureController.setOnGestureChangeListener(null);
            mGestureController.destroy();
            mGestureController = null;
        }

        if (mHeadTrackerController != null) {
            mHeadTrackerController.destroy();
            mHeadTrackerController = null;
        }

        mRenderModel = null;

        mIsResourcesAvailable = false;
    }

    /**
     * Frees only the video gyro data parsed for the current mUrlForParse. It does nothing when no
     * ARObject exists for that path or it has no gyro data.
     */
    private void releaseFileExtras() {
        ARObject arObject = ARObject.create(mUrlForParse);
        if (arObject == null) {
            return;
        }
        if (arObject.hasVideoGyroData()) {
            arObject.releaseVideoGyroData();
        }
    }

    /**
     * Holds the view through a weak reference, so a running load does not keep the view or its
     * activity reachable. The source, work, urls and state are held strongly because play() needs
     * them after parsing.
     */
    private static class LoadExtraDataThread extends Thread {

        /**
         * Uses the outer class as its logging tag.
         */
        private static final Logger sLogger = Logger.getLogger(BasePlayerView.class);

        private ISource mSource;
        private IWork mWork;
        private String mUrl;
        private String mUrlForParse;
        /**
         * Autoboxing a boolean yields Boolean.TRUE or Boolean.FALSE, which stay reachable, so
         * get() returns the value and run does not abort because of this check.
         */
        private WeakReference<Boolean> mWeakPlayAsPanorama;
        private RestoreStateParams mRestoreStateParams;

        private WeakReference<BasePlayerView> mWeakBasePlayerView;

        private LoadExtraDataThread(ISource source, IWork work, String url, String urlForParse, Boolean playAsPanorama, RestoreStateParams restoreStateParams, BasePlayerView basePlayerView) {
            // The loading thread runs at maximum thread priority.
            setPriority(Thread.MAX_PRIORITY);
            mSource = source;
            mWork = work;
            mUrl = url;
            mUrlForParse = urlForParse;
            mWeakPlayAsPanorama = new WeakReference<>(playAsPanorama);
            mRestoreStateParams = restoreStateParams;
            mWeakBasePlayerView = new WeakReference<>(basePlayerView);
        }

        @Override
        public void run() {
            // Both references are resolved once at the start. From then on the local variable, and
            // the posted Runnable after it, hold the view strongly until play() runs.
            final BasePlayerView basePlayerView = mWeakBasePlayerView.get();
            final Boolean playAsPanorama = mWeakPlayAsPanorama.get();
            final IWork work = mWork;
            final String url = mUrl;
            final String urlForParse = mUrlForParse;
            final RestoreStateParams restoreStateParams = mRestoreStateParams;

            // A collected view aborts the load, and so does a missing parse url, or neither work
            // nor url.
            if (basePlayerView == null || playAsPanorama == null || urlForParse == null || ((work == null) && (url == null))) {
                sLogger.d("run error, params is null");
                sLogger.d("work is " + work);
                sLogger.d("url is " + url);
                sLogger.d("urlForParse is " + urlForParse);
                sLogger.d("playAsPanorama is " + playAsPanorama);
                sLogger.d("restoreStateParams is " + restoreStateParams);
                sLogger.d("basePlayerView is " + basePlayerView);
                return;
            }

            sLogger.d("load extra data started");
            // The extra-data loading flag is set before parsing and cleared after, both on this
            // background thread.
            basePlayerView.setLoadingExtraData(true);

            // Open sequential read mode before parsing
            ARObject arObject = ARObject.create(urlForParse);
            if (arObject == null) {
                sLogger.e("load ExtraData failed : arObject is null");
            } else {
                // Without one (a live stream, say), play goes on with no extra data. Otherwise
                // parsing the header and gyro data happens between startSequenctialRead and
                // stopSequenctialRead. Only fresh files are fully parsed, and gyro data is parsed
                // only when present and not already loaded.
                arObject.startSequenctialRead();

                if (arObject.isFreshFile()) {
                    arObject.syncParse();
                }

                if (arObject.hasVideoGyroData() && arObject.getVideoGyroData() == null) {
                    arObject.syncParseVideoGyroData();
                }

                // Then leave sequential read mode
                arObject.stopSequenctialRead();
            }

            // Builds a second source from the parse url only to call getComment; its result is not
            // used.
            ISource source = SourceFactory.create(urlForParse);
            source.getComment();
            sLogger.d("load extra data ended");
            basePlayerView.setLoadingExtraData(false);

            // play() touches views and the renderer, so it is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // Passes the source built in playSourceInner, not the one built from the parse
                    // url above.
                    basePlayerView.play(mSource, work, url, urlForParse, playAsPanorama, restoreStateParams);
                }

            });
        }

    }

    /**
     * Only photo works carry an automatic gyro setting. Anything else defaults to off, and
     * getGyroAutoMatrixDefault likewise returns identity.
     */
    public boolean isGyroAutoEnabledDefault() {
        if (mWork != null && mWork.isPhoto()) {
            return mWork.isGyroAutoEnabled();
        }
        return false;
    }

    public Matrix4 getGyroAutoMatrixDefault() {
        if (mWork != null && mWork.isPhoto()) {
            return mWork.getGyroAutoMatrix();
        }
        return new Matrix4();
    }

    /**
     * Ignored when there is no work or the work is a video. A plain url play therefore leaves
     * mIsGyroAutoEnabled at its last value. Disabling applies an identity matrix.
     */
    public void setGyroAutoEnabled(boolean isEnabled) {
        if (mWork != null && !mWork.isVideo()) {
            mIsGyroAutoEnabled = isEnabled;
            if (isEnabled) {
                ApplyAttributeUtils.setGyroAutoMatrix(mRenderModel, getGyroAutoMatrixDefault());
            } else {
                ApplyAttributeUtils.setGyroAutoMatrix(mRenderModel, new Matrix4());
            }
        }
    }

    public boolean isGyroAutoEnabled() {
        return mIsGyroAutoEnabled;
    }

    /**
     * A work supplies its Euler matrix. Without a work, the manual matrix is identity.
     */
    public Matrix4 getGyroManualMatrixDefault() {
        if (mWork != null) {
            return mWork.getEulerMatrix();
        }
        return new Matrix4();
    }

    public void setGyroManualMatrix(Matrix4 matrix4) {
        mGyroManualMatrix = matrix4;
        ApplyAttributeUtils.setGyroManualMatrix(matrix4, mRenderModel);
    }

    public Matrix4 getGyroManualMatrix4() {
        return mGyroManualMatrix;
    }

    public boolean isLogoEnabledDefault() {
        if (mWork != null) {
            return mWork.isLogoEnabled();
        }
        return false;
    }

    /**
     * The logo is built once and reused by every later setLogoEnabled call.
     */
    public Logo getLogoDefault() {
        if (mLogo == null) {
            mLogo = new Logo(R.drawable.logo_camera);
        }
        return mLogo;
    }

    public void setLogoEnabled(boolean isEnabled) {
        mIsLogoEnabled = isEnabled;
        if (isEnabled) {
            // Placement depends on the spherical flag, the renderer's id and the source type read
            // from mUrlForParse. This needs a live renderer and activity, so it is meant to be
            // called after createResources.
            ApplyAttributeUtils.setLogo(getLogoDefault(), mActivity.getApplicationContext(), needSpherical(), mRenderer.getId(), mRenderModel, ApplyAttributeUtils.getSourceType(mUrlForParse));
        } else {
            if (ApplyAttributeUtils.hasLogo(mRenderModel)) {
                ApplyAttributeUtils.removeLogo(mRenderModel);
            }
        }
    }

    public boolean isLogoEnabled() {
        return mIsLogoEnabled;
    }

    /**
     * Only video works carry an anti-shake mode. Other works and plain urls default to NONE.
     */
    public IWork.AntiShakeMode getAntiShakeModeDefault() {
        if (mWork != null && mWork.isVideo()) {
            return mWork.getAntiShakeMode();
        } else {
            return IWork.AntiShakeMode.NONE;
        }
    }

    public void setAntiShakeMode(IWork.AntiShakeMode antiShakeMode) {
        // Ignored without a renderer or a work, or for a photo work. A plain url play therefore
        // keeps the previous mAntiShakeMode.
        if (mRenderer == null || mWork == null || mWork.isPhoto()) {
            return;
        }
        mAntiShakeMode = antiShakeMode;
        switch (antiShakeMode) {
            case BULLET_TIME:
            case DIRECTIONAL:
            case DEFAULT:
                // Every mode except NONE enables rolling-shutter anti-shake with a controller
                // built for that mode.
                ApplyAttributeUtils.setRollingShutterAntishakeEnabled(true, mRenderer, mRenderModel, getVideoAntiShakeController(antiShakeMode));
                break;
            case NONE:
                ApplyAttributeUtils.setRollingShutterAntishakeEnabled(false, mRenderer, mRenderModel, null);
                break;
        }
    }

    public IWork.AntiShakeMode getAntiShakeMode() {
        return mAntiShakeMode;
    }

    public boolean isAntiShakeEnabled() {
        return mAntiShakeMode != null && mAntiShakeMode != IWork.AntiShakeMode.NONE;
    }

    /**
     * Maps the work's mode to the controller's mode; NONE maps to nothing and returns null. When a
     * work asks for customized parameters, its gyro timestamp is narrowed to int and its shutter
     * time to float. Needs mPlayerDelegate, so it only works while resources exist.
     */
    public VideoAntiShakeController getVideoAntiShakeController(IWork.AntiShakeMode antiShakeMode) {
        VideoAntiShakeController.AntiShakeMode antiShakeModeSDK = null;
        switch (antiShakeMode) {
            case BULLET_TIME:
                antiShakeModeSDK = VideoAntiShakeController.AntiShakeMode.BULLET_TIME;
                break;
            case DIRECTIONAL:
                antiShakeModeSDK = VideoAntiShakeController.AntiShakeMode.ROLLING_SHUTTER_DIRECTIONAL;
                break;
            case DEFAULT:
                antiShakeModeSDK = VideoAntiShakeController.AntiShakeMode.ROLLING_SHUTTER;
                break;
        }
        if (antiShakeModeSDK != null) {
            if (mWork != null && mWork.useCustomizedRollingShutterParams()) {
                return new VideoAntiShakeController(mUrlForParse, mPlayerDelegate.getPlayer(), antiShakeModeSDK, (int) mWork.getGyroTimestamp(), (float) mWork.getRollingShutterTime());
            }
            return new VideoAntiShakeController(mUrlForParse, mPlayerDelegate.getPlayer(), antiShakeModeSDK);
        }
        return null;
    }

    protected boolean isUseRollingShutterAntiShake() {
        return false;
    }

    public void setHeadTrackerEnabled(boolean enabled) {
        mIsHeadTrackerEnabled = enabled;
        // The flag is always stored, so resetSettings can reapply it, but tracking is turned on
        // only for panorama playback.
        ApplyAttributeUtils.setHeadTrackerEnabled(mPlayAsPanorama && enabled, mGestureController, mHeadTrackerController);
    }

    public boolean isHeadTrackerEnabled() {
        return mIsHeadTrackerEnabled;
    }

    public void setVREnabled(boolean enabled) {
        mIsVREnabled = enabled;
        // VR is effective only for panorama playback. The call also receives the current head
        // tracker choice and the supported orientation, so the two features stay in step.
        ApplyAttributeUtils.setVRModeEnabled(mPlayAsPanorama && enabled,
                mActivity, mIsHeadTrackerEnabled, mRenderer, mGestureController, mHeadTrackerController, getSupportScreenOrientation());
    }

    public boolean isVREnabled() {
        return mIsVREnabled;
    }

    @Override
    public void setRenderEffectStrategy(IRenderEffectStrategy effectStrategy, boolean animation) {
        // A null strategy is ignored, so the previous strategy stays in effect.
        if (effectStrategy == null) {
            return;
        }
        mRenderEffectStrategy = effectStrategy;
        ApplyAttributeUtils.setEffectStrategy(mRenderer, effectStrategy, animation);
    }

    @Override
    public IRenderEffectStrategy getRenderEffectStrategy() {
        return mRenderEffectStrategy;
    }

    @Override
    public void setPlayerViewListener(IPlayerViewListener listener) {
        mPlayerViewListener = listener;
    }

}
