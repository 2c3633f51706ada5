/*
 * Shows the live USB preview from One2Camera in a spherical stitched model at 30 fps. Its player
 * factory builds a SurfacePlayerAdapter whose surface callbacks hand One2Camera either the primary
 * surface, a DualStreamTarget pairing the primary and secondary surfaces, or a GlTarget. The
 * callbacks also remember these in mSurface and mSecondarySurface so play can reattach them later.
 * play fixes the url to the USB stream name and creates resources if needed. Only once the camera
 * preview is opened and a renderer exists does it start a source built from the camera's media
 * offset, then reapply the logo, the effect strategy and default anti-shake. Dual-stream and
 * GL-target modes are decided by the optional ICapturePlayerViewCallback.
 */
package insta360.melsatra.com.sdk.support.preview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Surface;

import com.melsatra.algorithm.Offset;
import com.melsatra.arplayer.DualStreamTarget;
import com.melsatra.arplayer.GlTarget;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.sdk.render.controller.gyro.GyroMatrixProvider;
import com.melsatra.insta360.sdk.render.controller.gyro.GyroMatrixType;
import com.melsatra.insta360.sdk.render.controller.gyro.VideoAntiShakeController;
import com.melsatra.insta360.sdk.render.player.IPlayerFactory;
import com.melsatra.insta360.sdk.render.player.PlayerCallback;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.util.CaptureConfig;

import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.camera.One2Camera;
import insta360.melsatra.com.sdk.support.utils.Logger;

import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.util.OnFPSUpdateListener;

public class CapturePlayerView extends BasePlayerView {

    private static Logger sLogger = Logger.getLogger(CapturePlayerView.class);

    /**
     * Optional. While it is null, useDualStream and useGLTarget both answer false, so a single
     * plain surface is used.
     */
    private ICapturePlayerViewCallback mCapturePlayerViewCallback;
    /**
     * Set to true in initView and reapplied by resetSettings on each play.
     */
    private boolean mIsApplyLogo;
    /**
     * Typed as Object because it holds either a Surface or a GlTarget, depending on which player
     * callback stored it. It is null after release.
     */
    private Object mSurface;
    /**
     * Kept so a dual-stream target can be built whichever of the two surfaces arrives first.
     */
    private Surface mSecondarySurface;
    private DualStreamTarget.OnDualStreamFrameRenderCallback mDualStreamFrameRenderCallback = new DualStreamTarget.OnDualStreamFrameRenderCallback() {
        @Override
        public void onDualStreamSurfaceRender(DualStreamTarget dualStreamTarget, DualStreamTarget.DualExtra dualExtra) {
            // On each dual-stream surface render, copies the gyro matrix into the player's extra
            // bundle under glGyroMatrix. This is skipped if the delegate, the player or the bundle
            // is missing.
            if (mPlayerDelegate != null && mPlayerDelegate.getPlayer() != null && mPlayerDelegate.getPlayer().getExtra() != null) {
                Bundle extra = mPlayerDelegate.getPlayer().getExtra();
                extra.putFloatArray("glGyroMatrix", dualExtra.getGyroMatrix());
            }
        }

        @Override
        public void onDualStreamFrameRender(DualStreamTarget dualStreamTarget, DualStreamTarget.DualShadowObj dualShadowObj) {
        }
    };

    public CapturePlayerView(Context context) {
        super(context);
    }

    public CapturePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapturePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CapturePlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);

        // The logo is on by default for the capture preview.
        mIsApplyLogo = true;
    }

    @Override
    public void onResume() {
        // 拍摄不处理预览的生命周期
    }

    @Override
    public void onPause() {
        // 拍摄不处理预览的生命周期
    }

    @Override
    public void onDestroy(){
        // Releases the camera surface and renderer resources first. It then restores the
        // activity's requested orientation unless mActivityOrientation is -2, and finally drops
        // the activity reference.
        destroyResources();

        if (mActivityOrientation != -2 && mActivity != null) {
            mActivity.setRequestedOrientation(mActivityOrientation);
        }
        mActivity = null;
    }

    @Override
    protected Insta360PanoRenderer createRenderer() {
        // Uses mActivity's application context, so mActivity must be set before the renderer is
        // created. The model and screen are built with the renderer id in the url parameter.
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mActivity.getApplicationContext());
        renderer.init(getRenderInitEffectStrategy(), getPlayerFactory(),
                getRenderModel(renderer.getId()), getRenderScreen(renderer.getId()));
        renderer.setFPSUpdateListener(new OnFPSUpdateListener() {
            @Override
            public void onFPSUpdate(double fps) {
                // FPS updates are only logged, at verbose level.
                sLogger.v("fps:" + fps);
            }
        });
        return renderer;
    }

    @Override
    protected IRenderEffectStrategy getRenderInitEffectStrategy() {
        return new LittleStarStrategy(100.0d, 650.0d, -1.0d, -1.0d, 0.0d);
    }

    @Override
    protected IPlayerFactory getPlayerFactory() {
        return new IPlayerFactory() {
            @Override
            public ISurfacePlayer makePlayer(PlayerCallback playerCallback) {
                ISurfacePlayer player = new SurfacePlayerAdapter() {
                    @Override
                    public void onCreateSurface(Surface surface) {
                        // In dual-stream mode the camera gets a DualStreamTarget only if the
                        // secondary surface already exists; otherwise onCreateSecSurface completes
                        // the pairing later. mSurface is recorded in both modes.
                        if (useDualStream()) {
                            if (mSecondarySurface != null) {
                                One2Camera.getInstance().setCameraSurface(new DualStreamTarget(mDualStreamFrameRenderCallback, surface, mSecondarySurface));
                            }
                        } else {
                            One2Camera.getInstance().setCameraSurface(surface);
                        }
                        mSurface = surface;
                    }

                    @Override
                    public void onReleaseSurface(Surface surface) {
                        // Only dual-stream mode detaches the camera surface here. In single mode
                        // just mSurface is cleared.
                        if (useDualStream()) {
                            One2Camera.getInstance().setCameraSurface(null);
                        }
                        mSurface = null;
                    }

                    @Override
                    public void onCreateSecSurface(Surface surface) {
                        // Pairs with the primary only when it is a real Surface, so a GlTarget
                        // held in mSurface, or null, is not paired.
                        if (mSurface != null && mSurface instanceof Surface) {
                            One2Camera.getInstance().setCameraSurface(
                                    new DualStreamTarget(mDualStreamFrameRenderCallback, (Surface) mSurface, surface));
                        }
                        mSecondarySurface = surface;
                    }

                    @Override
                    public void onReleaseSecSurface(Surface surface) {
                        super.onReleaseSecSurface(surface);

                        // Detaches both streams through the two-argument setter.
                        One2Camera.getInstance().setCameraSurface(null, null);
                        mSecondarySurface = null;
                    }

                    @Override
                    public boolean isPlaying() {
                        // Playing state comes from the camera preview status. isCompleteState
                        // always answers false, so the player is never treated as complete.
                        return One2Camera.getInstance().getPreviewStatus() == One2Camera.PreviewStatus.OPENED;
                    }

                    @Override
                    public boolean isCompleteState() {
                        return false;
                    }

                    @Override
                    public void onCreateGLTarget(GlTarget glTarget) {
                        // GL-target mode hands the camera the GlTarget instead of a surface and
                        // stores it in mSurface.
                        One2Camera.getInstance().setCameraSurface(glTarget);
                        mSurface = glTarget;
                    }

                    @Override
                    public void onReleaseGLTarget(GlTarget glTarget) {
                        One2Camera.getInstance().setCameraSurface(null);
                        mSurface = null;
                    }

                    @Override
                    public boolean useDualStream() {
                        if (mCapturePlayerViewCallback != null) {
                            return mCapturePlayerViewCallback.isDualStream();
                        }

                        return false;
                    }

                    @Override
                    public boolean useGLTarget() {
                        if (mCapturePlayerViewCallback != null) {
                            return mCapturePlayerViewCallback.isUseGLTarget();
                        }

                        return false;
                    }
                };
                return player;
            }
        };
    }

    @Override
    protected RenderModel getRenderModel(String url) {
        return new SphericalStitchModel(url);
    }

    @Override
    protected float getRenderFrameRate() {
        return 30;
    }

    public void playSource() {
        play();
    }

    public void play() {
        // Both urls are forced to the USB stream name, so ApplyAttributeUtils.getSourceType
        // reports DEFAULT for this view's stream.
        mUrl = One2Camera.getUSBStreamName();
        mUrlForParse = One2Camera.getUSBStreamName();

        // Resources are created lazily, and the early returns below still leave them created.
        if (!mIsResourcesAvailable) {
            createResources();
        }

        One2Camera camera = One2Camera.getInstance();
        // Nothing starts until the preview is opened, so play has to be called again after
        // opening.
        if (camera.getPreviewStatus() != One2Camera.PreviewStatus.OPENED) {
            return;
        }

        if (mRenderer == null) {
            return;
        }

        // Reattaches the remembered surfaces to the camera. In dual-stream mode both must be
        // present, or nothing is attached here.
        if (mSurface != null) {
            if (mPlayerDelegate.getPlayer().useDualStream()) {
                if (mSecondarySurface != null) {
                    camera.setCameraSurface(mSurface, mSecondarySurface);
                }
            } else {
                camera.setCameraSurface(mSurface);
            }
        }

        // The camera's media offset string is converted with Offset.convertOffset(10, ...) and
        // combined with the stream name to build the source.
        String offset = camera.getMediaOffset();
        ISource source = SourceFactory.create(One2Camera.getUSBStreamName(),
                Offset.convertOffset(10, offset));

        // mRenderModel is refreshed from the renderer before the source starts, so the anti-shake
        // that resetSettings applies targets the renderer's current model.
        mRenderModel = mRenderer.getRenderModel();
        mRenderer.getSourceManager().start(source);
        applySecondaryRenderModel();
        resetSettings();
    }

    @Override
    protected void resetSettings() {
        // Applies the logo first, then the stored effect strategy without animation, then default
        // anti-shake.
        setLogoEnabled(mIsApplyLogo);
        setRenderEffectStrategy(mRenderEffectStrategy, false);
        setAntiShakeMode(IWork.AntiShakeMode.DEFAULT);
    }

    public void captureScreen(CaptureConfig captureConfig) {
        if (mRenderer == null) {
            return;
        }

        mRenderer.captureScreen(captureConfig);
    }

    public void setEffectStrategy(IRenderEffectStrategy effectStrategy) {
        if (mRenderer == null) {
            return;
        }

        // The switch happens only when the strategy class differs; the same class with other
        // parameters is ignored. Gestures are disabled around the animated switch.
        if (!mRenderer.getRenderEffectStrategy().getClass().equals(effectStrategy.getClass())) {
            if (mGestureController != null) {
                mGestureController.setEnabled(false);
            }
            ApplyAttributeUtils.setEffectStrategy(mRenderer, effectStrategy, true);
            if (mGestureController != null) {
                mGestureController.setEnabled(true);
            }
        }
    }

    public void setApplyLogo(boolean enabled) {
        // Unchanged values return early. Otherwise the flag is stored even without a renderer or
        // source, and resetSettings applies it later during play.
        if (mIsApplyLogo == enabled) {
            return;
        }
        mIsApplyLogo = enabled;

        if (mRenderer == null) {
            return;
        }
        ISource source = mRenderer.getSourceManager().getCurrentSource();
        if (source == null) {
            return;
        }

        setLogoEnabled(mIsApplyLogo);
    }

    @Override
    public void setAntiShakeMode(IWork.AntiShakeMode antiShakeMode) {
        // Without a renderer the mode is not stored. With one, every mode is applied through the
        // basic anti-shake path with enable set to true.
        if (mRenderer == null) {
            return;
        }
        mAntiShakeMode = antiShakeMode;

        VideoAntiShakeController videoAntiShakeController = getVideoAntiShakeController(antiShakeMode);
        ApplyAttributeUtils.setBasicAntishakeEnabled(true, mRenderer, mRenderModel, videoAntiShakeController);
    }

    @Override
    public VideoAntiShakeController getVideoAntiShakeController(IWork.AntiShakeMode antiShakeMode) {
        // Every mode gets the same provider, which returns the camera's current gyro matrix
        // whatever time is requested.
        return new VideoAntiShakeController(new GyroMatrixProvider() {
            @Override
            public float[] getMatrix(double time) {
                // One 默认防抖
                return One2Camera.getInstance().getCurrentGyroMatrix();
            }

            @Override
            public GyroMatrixType getGyroMatrixType() {
                return GyroMatrixType.ONE;
            }
        });
    }

    @Override
    public void destroyResources() {
        // The camera surface is released before the base class tears down its resources.
        One2Camera.getInstance().releaseSurface();

        super.destroyResources();
    }

    /**
     * The callback governs both dual-stream and GL-target modes and is read at each surface
     * callback and in play.
     */
    public void setDualStreamCallback(ICapturePlayerViewCallback dualStreamCallback) {
        mCapturePlayerViewCallback = dualStreamCallback;
    }

    /**
     * Queried on demand rather than cached, so its answers may differ between surface events.
     */
    public interface ICapturePlayerViewCallback {
        boolean isDualStream();

        boolean isUseGLTarget();
    }
}
