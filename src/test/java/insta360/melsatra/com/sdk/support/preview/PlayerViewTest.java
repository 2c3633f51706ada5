/*
 * Plays a two-second video work with an appended trailer in BasePlayerView and PlayerPlayerView,
 * and the camera preview in CapturePlayerView. The tests check listener callbacks, render
 * settings, anti-shake, capture and the camera's status events. play() builds the video, attaches
 * the view and waits for progress, then each test acts on the view and ends with onDestroy.
 * Callback tags go into a CopyOnWriteArrayList, so additions and the polling in waitFor and
 * TestMedia.waitFor can run on different threads.
 */
package insta360.melsatra.com.sdk.support.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.melsatra.arcompose.TestMedia;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.WorkFiles;
import com.melsatra.insta360.sdk.render.controller.gyro.VideoAntiShakeController;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.util.CaptureConfig;
import com.melsatra.insta360.sdk.render.util.CaptureScreenCallback;

import insta360.melsatra.com.sdk.support.IPlayerView;
import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.SDKApi;
import insta360.melsatra.com.sdk.support.SDKApiTest;
import insta360.melsatra.com.sdk.support.camera.CameraStatusChangeEvent;
import insta360.melsatra.com.sdk.support.camera.One2Camera;
import insta360.melsatra.com.sdk.support.hdr.PlayerPlayerView;
import insta360.melsatra.com.sdk.support.work.LocalWork;
import insta360.melsatra.com.sdk.support.work.OneWork;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player views playing a local work, and the capture view playing the camera's preview.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Robolectric builds and sets up a fresh activity for each test instance, and each view is set
     * as its content.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Test
    public void basePlayerViewPlaysALocalWork() throws Exception {
        BasePlayerView view = new BasePlayerView(mActivity);
        play(view);
        // Extra data must be reported before the source load completes.
        assertTrue(mEvents.indexOf("extra") < mEvents.indexOf("load"));
        // 2000 ms is the duration passed to TestMedia.mp4 in play().
        assertEquals(2000, view.getVideoTotalDuration());
        view.pause(true);
        waitFor("paused");
        view.onDestroy();
        assertTrue(view.isSourceNull());
    }

    @Test
    public void resumeAfterDestroyResourcesPlaysAgainInOnePanoramaView() throws Exception {
        BasePlayerView view = new BasePlayerView(mActivity);
        play(view);
        // After destroyResources, onResume must restart playback (progress is reported again).
        // Afterwards the view holds exactly one child.
        view.destroyResources();
        mEvents.clear();
        view.onResume();
        waitFor("progress");
        assertEquals(1, view.getChildCount());
        view.onDestroy();
    }

    @Test
    public void aUrlWithoutExtraDataStillLoadsWithNoAntiShake() throws Exception {
        BasePlayerView view = new BasePlayerView(mActivity);
        mActivity.setContentView(view);
        view.setPlayerViewListener(listener());
        // This path names a file that is never created, yet a "load" event still arrives. No extra
        // data is loading and anti-shake stays off.
        view.playSource(new File(mFolder.getRoot(), "gone.mp4").getPath());
        waitFor("load");
        assertFalse(view.isLoadingExtraData());
        assertFalse(view.isAntiShakeEnabled());
        view.onDestroy();
    }

    @Test
    public void antiShakeTurnsTheModelBackByTheVideoGyro() throws Exception {
        BasePlayerView view = new BasePlayerView(mActivity);
        play(view);
        view.setAntiShakeMode(IWork.AntiShakeMode.BULLET_TIME);
        // Plays for 300 ticks, then pauses and ticks 100 more. The rotation angle comes from the
        // quaternion as 2·acos(w). For example, a position of 400 ms expects 0.5 × 0.4 = 0.2 rad,
        // within 0.05.
        TestMedia.tick(300);
        view.pause(true);
        waitFor("paused");
        TestMedia.tick(100);
        // the gyro turns at 0.5 rad/s from the first frame
        double angle = 2 * Math.acos(view.mRenderModel.getOrientation().w);
        assertTrue(angle > 0.05);
        assertEquals(0.5 * view.getVideoCurrentPosition() / 1000, angle, 0.05);
        view.onDestroy();
    }

    @Test
    public void playerPlayerViewPlaysALocalWorkWithItsRenderSettings() throws Exception {
        PlayerPlayerView view = new PlayerPlayerView(mActivity);
        play(view);
        // PlayerPlayerView starts at a field of view of 68.62 for this work.
        assertEquals(68.62, view.getFov(), 0.01);

        // Turning VR on requests sensor-landscape orientation from the activity, and turning it
        // off requests sensor-portrait.
        view.setVREnabled(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mActivity.getRequestedOrientation());
        view.setVREnabled(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, mActivity.getRequestedOrientation());

        view.setLogoEnabled(true);
        view.setAntiShakeMode(IWork.AntiShakeMode.DIRECTIONAL);
        view.setRenderEffectStrategy(new LittleStarStrategy(), false);
        final BasePlayerView playing = view;
        // The logo and the anti-shake controller may appear after these setters return, so the
        // test polls until both are present.
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ApplyAttributeUtils.hasLogo(playing.mRenderModel) && playing.mRenderer.getControllerManager()
                        .getControllerByClass(VideoAntiShakeController.class) != null;
            }
        });
        assertTrue(view.mRenderer.getRenderEffectStrategy() instanceof LittleStarStrategy);
        view.onDestroy();
    }

    @Test
    public void capturePlayerViewPlaysTheCameraPreview() throws Exception {
        File card = mFolder.newFolder("card");
        // Writes a 64x32 red JPEG as the card's photo and appends a trailer built from
        // WorkFiles.metadata. The camera then opens over USB through SDKApi, with its card set by
        // properties.
        File photo = WorkFiles.write(new File(card, "IMG_20190101_120000_00_001.insp"),
                WorkFiles.picture(64, 32, Color.RED, Bitmap.CompressFormat.JPEG));
        WorkFiles.trailer(photo, WorkFiles.metadata(64, 32), null, null);
        System.setProperty("one2.camera.dir", card.getPath());
        System.setProperty("one2.camera.httpPort", "0");
        EventBus.getDefault().register(this);
        SDKApi.getInstance().openCamera(mActivity, SDKApi.ConnectBy.USB);
        // idle after opening and after starting the preview lets each reach its end state before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
        SDKApi.getInstance().startPreviewStream();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(One2Camera.PreviewStatus.OPENED, One2Camera.getInstance().getPreviewStatus());

        CapturePlayerView view = new CapturePlayerView(mActivity);
        mActivity.setContentView(view);
        view.play();
        final List<Bitmap> captured = new CopyOnWriteArrayList<>();
        // Asks for a 40x20 capture, and the callback's bitmap must have exactly that size.
        view.captureScreen(new CaptureConfig(0, 0, 40, 20, new CaptureScreenCallback() {
            @Override
            public void onCapture(Bitmap bitmap) {
                captured.add(bitmap);
            }
        }));
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !captured.isEmpty();
            }
        });
        assertTrue(view.isPlaying());
        // The preview's offset equals WorkFiles.OFFSET, the value the card photo's trailer
        // metadata was built with.
        assertEquals(WorkFiles.OFFSET, view.getOffset());
        assertEquals(40, captured.get(0).getWidth());
        assertEquals(20, captured.get(0).getHeight());

        // from the little star the preview starts with, animated to the fisheye view
        final CapturePlayerView preview = view;
        // The target FOV is computed for the current screen type before the switch. The test then
        // polls until the view's FOV is within 0.01 of it.
        final double fov = new FishEyeStrategy().getFov(view.mRenderer.getRenderScreen().getScreenType());
        view.setEffectStrategy(new FishEyeStrategy());
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Math.abs(preview.getFov() - fov) < 0.01;
            }
        });

        view.onDestroy();
        // The view is destroyed first, then the preview and camera are closed and idle drains the
        // posted steps. Only then is the subscriber removed, so the full sequence through ABSENT
        // is recorded.
        SDKApi.getInstance().closePreviewStream();
        SDKApi.getInstance().closeCamera(SDKApi.ConnectBy.USB);
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        assertEquals(Arrays.asList("PLUGIN", "OPENING", "SYNCING", "READY", "CLOSING", "PLUGIN", "ABSENT"), mEvents);
        assertEquals(One2Camera.PreviewStatus.CLOSED, One2Camera.getInstance().getPreviewStatus());
    }

    @Subscribe
    public void onEvent(CameraStatusChangeEvent event) {
        // Records the camera's status name at delivery time, not data from the event.
        mEvents.add(One2Camera.getInstance().getCameraStatus().name());
    }

    /**
     * Plays a two-second video work with its trailer until the listener has reported playing and
     * progress.
     */
    private void play(BasePlayerView view) throws Exception {
        File video = TestMedia.mp4(mFolder.newFile("VID_20190101_120100_00_002.insv"), 64, 32, 2000);
        // Appends a trailer with SDKApiTest metadata and WorkFiles gyro data to the generated MP4.
        WorkFiles.trailer(video, SDKApiTest.metadata(64, 32), WorkFiles.gyro(200, 0.5), null);
        OneWork work = new OneWork();
        work.setLocalWork(new LocalWork(video.getPath()));
        mActivity.setContentView(view);
        view.setPlayerViewListener(listener());
        view.playWork(work);
        waitFor("progress");
        // Confirms the trailer's gyro data can be read back before playback is checked.
        assertNotNull(ARObject.create(video.getPath()).getVideoGyroData());
        assertTrue(mEvents.containsAll(Arrays.asList("extra", "load", "playing")));
        assertTrue(view.isPlaying());
    }

    /**
     * Polls until the given tag has been recorded by the listener.
     */
    private void waitFor(final String event) throws Exception {
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mEvents.contains(event);
            }
        });
    }

    /**
     * Maps each callback to a short tag in mEvents. The surface-size and render-after callbacks
     * are ignored.
     */
    private IPlayerView.IPlayerViewListener listener() {
        return new IPlayerView.IPlayerViewListener() {
            @Override
            public void onSourceLoadStatusChanged() {
                mEvents.add("load");
            }

            @Override
            public void onSourceLoadError() {
                mEvents.add("loadError");
            }

            @Override
            public void onLoadExtraDataStatusChanged() {
                mEvents.add("extra");
            }

            @Override
            public void onVideoPlaying() {
                mEvents.add("playing");
            }

            @Override
            public void onVideoPaused() {
                mEvents.add("paused");
            }

            @Override
            public void onVideoStopped() {
                mEvents.add("stopped");
            }

            @Override
            public void onVideoProgressChanged(long time, long duration) {
                mEvents.add("progress");
            }

            @Override
            public void onRenderSurfaceSizeChanged(int width, int height) {
            }

            @Override
            public void onRenderAfter() {
            }
        };
    }
}
