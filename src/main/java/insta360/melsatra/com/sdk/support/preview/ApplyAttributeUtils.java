/*
 * Groups static helpers that apply viewing attributes to a panorama renderer and its render model:
 * gyro matrices, a named logo sticker, anti-shake controllers, head tracking, VR split-screen mode
 * and effect strategies. getSourceType classifies a stream from its metadata, and its result feeds
 * getLogoVector and getLogoRotation when setLogo builds the sticker. The anti-shake helpers do not
 * touch the model directly; they queue Runnables through internalOfferTask, so model rebuilding
 * and controller registration run as renderer tasks. Controllers are added and removed under the
 * simple class name of VideoAntiShakeController, and the enable and disable paths both use that
 * same key.
 */
package insta360.melsatra.com.sdk.support.preview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.controller.gyro.VideoAntiShakeController;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.melsatra.insta360.sdk.render.renderer.screen.DoubleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;

import insta360.melsatra.com.sdk.support.Logo;
import insta360.melsatra.com.sdk.support.camera.One2Camera;
import insta360.melsatra.com.sdk.support.utils.Logger;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class ApplyAttributeUtils {

    /**
     * Compared exactly and case-sensitively against the camera type read from the stream's
     * metadata.
     */
    private static final String CAMERA_TYPE_INSTA360_ONE = "Insta360 ONE";
    private static final Logger sLogger = Logger.getLogger(ApplyAttributeUtils.class);

    public enum SourceType {DEFAULT, ONE}

    /**
     * 防抖用。Insta360 ONE 经 USB 触发的素材返回 ONE，其余返回 DEFAULT
     */
    public static SourceType getSourceType(String streamUrl) {
        // The USB preview stream name is matched case-insensitively and returns DEFAULT without
        // parsing metadata. Any other url is parsed with ARObject.create, and only an Insta360 ONE
        // camera type together with a USB trigger source yields ONE.
        if (streamUrl.equalsIgnoreCase(One2Camera.getUSBStreamName())) {
            return SourceType.DEFAULT;
        } else {
            ARObject arObject = ARObject.create(streamUrl);
            String cameraType = arObject.getCameraType();
            int triggerSource = arObject.getTriggerSource();
            if (cameraType.equals(CAMERA_TYPE_INSTA360_ONE) && triggerSource == ExtraMetadata.TriggerSource.USB.getValue()) {
                return SourceType.ONE;
            } else {
                return SourceType.DEFAULT;
            }
        }
    }

    /**
     * 视频防抖矩阵
     */
    @Deprecated
    public static void setGyroAutoMatrix(RenderModel renderModel, Matrix4 matrix4) {
        // Sets the post-matrix slot, while setGyroManualMatrix sets the pre-matrix slot. Note that
        // the two methods take their arguments in opposite order.
        renderModel.setPostMatrix(matrix4);
    }

    public static void setGyroManualMatrix(Matrix4 matrix4, RenderModel renderModel) {
        renderModel.setPreMatrix(matrix4);
    }

    /**
     * Sticker key shared by setLogo, removeLogo and hasLogo. hasLogo looks for a child node with
     * this same name.
     */
    public static final String LOGO_NAME = "logo_name";

    public static void setLogo(Logo logo, Context context, boolean isSphereTypeRendered, String renderId, RenderModel renderModel, SourceType sourceType) {
        ISticker sticker;
        // The sphere flag only chooses a spherical or a planar sticker; every other argument is
        // identical. The logo angle is scaled by 0.65, so an angle of 100 becomes 65.
        if (isSphereTypeRendered) {
            sticker = StickerFactory.createSphericalSticker(context, renderId, logo.getLogoResId(), logo.getAngle() * 0.65,
                    getLogoVector(sourceType), getLogoRotation(logo, sourceType), logo.getAlpha(), true);
        } else {
            sticker = StickerFactory.createPlanarSticker(context, renderId, logo.getLogoResId(), logo.getAngle() * 0.65,
                    getLogoVector(sourceType), getLogoRotation(logo, sourceType), logo.getAlpha(), true);
        }
        // Any earlier logo under the same key is removed before adding, so repeated calls replace
        // the logo rather than stacking copies.
        removeLogo(renderModel);
        renderModel.getStickerManager().addSticker(LOGO_NAME, sticker);
    }

    public static void removeLogo(RenderModel renderModel) {
        renderModel.getStickerManager().removeSticker(LOGO_NAME);
    }

    public static boolean hasLogo(RenderModel renderModel) {
        // Checks the scene graph under the model's last node rather than asking the sticker
        // manager.
        return renderModel.getLastNode().getChildByName(LOGO_NAME) != null;
    }

    public static Vector3 getLogoVector(SourceType sourceType) {
        // ONE sources place the logo along +X and all others along -Y. getLogoRotation pairs this
        // with a 90 degree offset for ONE.
        if (sourceType == SourceType.ONE) {
            return Vector3.X;
        } else {
            return Vector3.NEG_Y;
        }
    }

    public static int getLogoRotation(Logo logo, SourceType sourceType) {
        if (sourceType == SourceType.ONE) {
            // Example: a logo rotation of 30 becomes -60 for ONE sources and stays 30 otherwise.
            return logo.getRotation() - 90;
        } else {
            return logo.getRotation();
        }
    }

    /**
     * 开启拍摄anti shake 自带防抖
     */
    public static void setRollingShutterAntishakeEnabled(final boolean enable, final Insta360PanoRenderer renderer, final RenderModel renderModel, final VideoAntiShakeController videoAntiShakeController) {
        // Both branches only enqueue work on the renderer, so the change takes effect when the
        // queued task runs, not when this method returns.
        if (enable) {
            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    //重新构建模型
                    if (renderModel instanceof SphericalStitchModel
                            || renderModel instanceof PlanarStitchModel
                            || renderModel instanceof ShaderPlanarStitchModel) {
                        // The model is rebuilt against the renderer's current source before the
                        // controller takes it as its holder.
                        renderModel.buildModel(renderer, renderer.getSourceManager().getCurrentSource());
                        videoAntiShakeController.setHolders(renderModel);
                        videoAntiShakeController.setEnabled(true);
                        renderer.getControllerManager().addController(VideoAntiShakeController.class.getSimpleName(), videoAntiShakeController);
                    }
                }
            });

        } else {
            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    renderer.getControllerManager().removeController(VideoAntiShakeController.class.getSimpleName());
                    // Resets the post-matrix to identity, so the last anti-shake rotation does not
                    // stay applied once the controller is removed.
                    renderModel.setPostMatrix(new Matrix4());
                }
            });
        }
    }

    public static void setBasicAntishakeEnabled(final boolean enable, final Insta360PanoRenderer renderer, final RenderModel renderModel, final VideoAntiShakeController videoAntiShakeController) {
        if (enable) {
            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    // Unlike the rolling-shutter variant, this rebuilds the model for every model
                    // type.
                    renderModel.buildModel(renderer, renderer.getSourceManager().getCurrentSource());

                    // A model that is neither spherical nor planar leaves the controller's holders
                    // as they were, but the controller is still enabled and registered.
                    if (renderModel instanceof SphericalRenderModel) {
                        //球幕的防抖作用在model的layer 1上
                        videoAntiShakeController.setHolders(renderModel.getLayerAt(1));
                    } else if (renderModel instanceof PlanarRenderModel) {
                        //平面的防抖
                        videoAntiShakeController.setHolders(renderModel);
                    }
                    // enable is always true on this branch.
                    videoAntiShakeController.setEnabled(enable);
                    renderer.getControllerManager().addController(VideoAntiShakeController.class.getSimpleName(), videoAntiShakeController);
                }
            });
        } else {
            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    renderer.getControllerManager().removeController(VideoAntiShakeController.class.getSimpleName());
                    //重置Model的Orientation
                    renderModel.getLayerAt(1).setOrientation(new Quaternion());
                }
            });
        }
    }

    /**
     * Head tracking and vertical drag exclude each other. Enabling turns off vertical gestures and
     * clears the gesture holders before starting the tracker; disabling re-enables vertical
     * gestures, stops the tracker and clears its holders.
     */
    public static void setHeadTrackerEnabled(boolean enable, GestureController gestureController, HeadTrackerController headTrackerController) {
        if (enable) {
            gestureController.setVerticalEnabled(false);
            gestureController.resetHolders();
            headTrackerController.setEnabled(true);
        } else {
            gestureController.setVerticalEnabled(true);
            headTrackerController.setEnabled(false);
            headTrackerController.resetHolders();
        }
    }

    /**
     * 开启VR模式<br>
     * 屏幕方向将锁定横屏<br>
     *
     * @param enable                是否开启VR
     * @param associatedActivity    关联Activity
     * @param isHeadTrackerEnabled  目前HeadTracker是否开启
     * @param renderer              渲染器
     * @param gestureController     手势控制
     * @param headTrackerController 偏航控制
     */
    public static void setVRModeEnabled(boolean enable, Activity associatedActivity, boolean isHeadTrackerEnabled, Insta360PanoRenderer renderer, GestureController gestureController, HeadTrackerController headTrackerController, int screenOrientation) {
        // When the screen is not a DoubleScreen, neither branch runs and the call changes nothing,
        // orientation included.
        if (!(renderer.getRenderScreen() instanceof DoubleScreen)) {
        } else {
            if (enable) {
                // Layer 0 is reset to the identity orientation before the screen is split. Head
                // tracking is then forced on regardless of isHeadTrackerEnabled, and the view is
                // locked to sensor landscape.
                renderer.getRenderModel().getLayerAt(0).setOrientation(new Quaternion());
                ((DoubleScreen) renderer.getRenderScreen()).setSingle(false);
                setHeadTrackerEnabled(true, gestureController, headTrackerController);
                headTrackerController.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                associatedActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                ((DoubleScreen) renderer.getRenderScreen()).setSingle(true);
                // On exit, head tracking returns to the state the caller passes in, and both the
                // tracker and the activity go back to screenOrientation.
                setHeadTrackerEnabled(isHeadTrackerEnabled, gestureController, headTrackerController);
                headTrackerController.setScreenOrientation(screenOrientation);
                associatedActivity.setRequestedOrientation(screenOrientation);
            }
        }
    }

    /**
     * needAnimation chooses between the renderer's animated strategy switch and its immediate one.
     */
    public static void setEffectStrategy(Insta360PanoRenderer renderer, IRenderEffectStrategy effectStrategy, boolean needAnimation) {
        if (needAnimation) {
            renderer.setRenderEffectStrategyWithAnimation(effectStrategy);
        } else {
            renderer.setRenderEffectStrategy(effectStrategy);
        }
    }

}
