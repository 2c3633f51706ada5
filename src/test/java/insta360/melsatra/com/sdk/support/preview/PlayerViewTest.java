package insta360.melsatra.com.sdk.support.preview;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.melsatra.arcompose.TestMedia;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.sdk.render.util.CaptureConfig;
import com.melsatra.insta360.sdk.render.util.CaptureScreenCallback;
import com.melsatra.onecamera.render.RenderMode;

import insta360.melsatra.com.sdk.support.IPlayerView;
import insta360.melsatra.com.sdk.support.camera.CameraStreamResolution;
import insta360.melsatra.com.sdk.support.camera.One2Camera;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    private static final String OFFSET = "2_1520_1520_1520_0_0_0_1520_4560_1520_0_0_180_6080_3040_2";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Test
    public void basePlayerViewPlaysALocalVideo() throws Exception {
        File video = TestMedia.mp4(mFolder.newFile("VID_20190101_120100_00_002.insv"), 64, 32, 2000);
        ARObject.write(video.getPath(), ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                .camera_type("Insta360 One2").offset(OFFSET).build()), null, null, null, null, 3);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BasePlayerView view = new BasePlayerView(activity);
        activity.setContentView(view);
        view.setPlayerViewListener(listener());
        view.playSource(video.getPath());
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mEvents.contains("playing") && mEvents.contains("progress");
            }
        });
        System.out.println(mEvents);
        assertTrue(view.isPlaying());
        view.onDestroy();
    }

    @Test
    public void capturePlayerViewPlaysTheCameraPreview() throws Exception {
        File card = mFolder.newFolder("card");
        File photo = TestMedia.jpeg(new File(card, "IMG_20190101_120000_00_001.insp"), 64, 32);
        ARObject.write(photo.getPath(), ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                .camera_type("Insta360 One2").offset(OFFSET).build()), null, null, null, null, 3);
        System.setProperty("one2.camera.dir", card.getPath());
        System.setProperty("one2.camera.httpPort", "0");
        One2Camera camera = One2Camera.getInstance();
        camera.init(RuntimeEnvironment.getApplication(), One2Camera.ConnectMethod.ADAPTER);
        camera.openCamera();
        shadowOf(Looper.getMainLooper()).idle();
        camera.openPreviewStream(CameraStreamResolution.CAMERA_STREAM_1920P, CameraStreamResolution.CAMERA_STREAM_240P,
                0, RenderMode.directDecoding(), false, 0, false);
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CapturePlayerView view = new CapturePlayerView(activity);
        activity.setContentView(view);
        view.setPlayerViewListener(listener());
        view.play();
        final List<Bitmap> captured = new CopyOnWriteArrayList<>();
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
        System.out.println(mEvents + " " + view.getOffset() + " " + view.isPlaying() + " " + captured.get(0).getWidth() + "x" + captured.get(0).getHeight());
        view.onDestroy();
        camera.destroyCamera(One2Camera.ConnectMethod.ADAPTER);
    }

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
                mEvents.add("size");
            }

            @Override
            public void onRenderAfter() {
            }
        };
    }
}
