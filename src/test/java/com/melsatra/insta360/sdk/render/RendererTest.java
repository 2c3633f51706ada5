/*
 * Exercises Insta360PanoRenderer inside a Robolectric activity through a PanoramaView. setUp
 * writes a small single-colour JPEG to a temporary folder. It initialises the renderer with that
 * source, a fish-eye strategy, no player factory, a SphericalModel and a single screen, registers
 * a load listener that stores the source and opens a latch, then attaches the view. Five of the
 * eight tests first wait on that latch so the model is built before they act. The tests cover
 * loading, capture into a buffer and a bitmap, scene restoration after a failed capture, queued
 * model replacements, dual-stream GL targets, sticker pinching, strategy switching and dragging.
 */
package com.melsatra.insta360.sdk.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.ACallback;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.player.IPlayerFactory;
import com.melsatra.insta360.sdk.render.player.PlayerCallback;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.TextureHolder;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.SphericalStickerModel;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.MagicBallStrategy;
import com.melsatra.insta360.sdk.render.source.OnLoadSourceListener;
import com.melsatra.insta360.sdk.render.util.CaptureCallback;
import com.melsatra.insta360.sdk.render.util.CaptureConfig;
import com.melsatra.insta360.sdk.render.util.CaptureScreenCallback;
import com.melsatra.insta360.sdk.render.view.PanoramaView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.math.Quaternion;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import insta360.melsatra.com.sdk.support.preview.SurfacePlayerAdapter;

/**
 * The renderer driven by a PanoramaView in an activity: it loads a photo into a spherical model,
 * captures, switches view strategies and turns with drags.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    /**
     * Gives each test a fresh folder for its photo; the replacement test reuses the photo written
     * here.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Activity mActivity;
    private Insta360PanoRenderer mRenderer;
    private SphericalModel mModel;
    private PanoramaView mView;
    /**
     * Set by the load listener, which may run off the test thread, hence the atomic reference and
     * the latch.
     */
    private final AtomicReference<ISource> mLoaded = new AtomicReference<>();
    private final CountDownLatch mLoad = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        File photo = mFolder.newFile("pano.jpg");
        // A 2:1 bitmap in one flat colour; no test reads its pixel values.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mRenderer = new Insta360PanoRenderer(mActivity);
        mModel = new SphericalModel(mRenderer.getId());
        // The third argument, the player factory, is null here; the dual-stream test passes one
        // for its USB source.
        mRenderer.init(SourceFactory.create(photo.getPath()), new FishEyeStrategy(), null, mModel, new SingleScreen());
        // The listener is set before the view is attached and the looper idled.
        mRenderer.getSourceManager().setOnLoadSourceListener(new OnLoadSourceListener() {
            @Override
            public void loadSourceFinish(ISource source) {
                mLoaded.set(source);
                mLoad.countDown();
            }

            @Override
            public void loadSourceError(SourceException exception) {
            }
        });
        mView = new PanoramaView(mActivity);
        mView.setRenderer(mRenderer);
        // A 640 × 320 layout gives the view a size to render at; the capture region and the drag
        // coordinates below lie inside it.
        mActivity.setContentView(mView, new ViewGroup.LayoutParams(640, 320));
        // Runs the tasks posted to the main looper while the view was attached.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadsPhotoIntoSphericalModel() throws InterruptedException {
        assertTrue(mLoad.await(5, TimeUnit.SECONDS));
        assertSame(mRenderer.getSourceManager().getCurrentSource(), mLoaded.get());
        assertTrue(mModel.hasBuild());
        // The built model draws with the renderer's own texture.
        assertSame(mRenderer.getTextureHolder().getTexture(), mModel.getCurTexture());
        assertNotNull(mModel.getChildByName("sphere"));
        // A fresh FishEyeStrategy is made only to read the fov the model's camera is expected to
        // have.
        assertEquals(new FishEyeStrategy().getFov(0), mModel.getCamera().getFieldOfView(), 0);
    }

    @Test
    public void capturesModelAndScreen() throws InterruptedException {
        assertTrue(mLoad.await(5, TimeUnit.SECONDS));
        final AtomicReference<ByteBuffer> buffer = new AtomicReference<>();
        // Counts two results, one from the buffer capture and one from the screen capture, which
        // may arrive in either order.
        final CountDownLatch captured = new CountDownLatch(2);
        // A separate model is rendered for the capture; the scene check below shows that the
        // scene's own model is in place afterwards.
        SphericalModel captureModel = new SphericalModel(mRenderer.getId());
        mRenderer.renderAndCapture(320, 160, captureModel, new CaptureCallback() {
            @Override
            public void onBeforeRender() {
            }

            @Override
            public void onSuccess(ByteBuffer result) {
                buffer.set(result);
                captured.countDown();
            }

            @Override
            public void onFailed(Throwable throwable) {
            }
        });
        final AtomicReference<Bitmap> screen = new AtomicReference<>();
        // The asserts expect this 200 × 100 region, reduced by scale 2, to come back as a 100 × 50
        // bitmap.
        mRenderer.captureScreen(new CaptureConfig(100, 40, 200, 100, new CaptureScreenCallback() {
            @Override
            public void onCapture(Bitmap bitmap) {
                screen.set(bitmap);
                captured.countDown();
            }
        }).setScale(2));
        assertTrue(captured.await(5, TimeUnit.SECONDS));

        // RGBA at 4 bytes per pixel gives 320 × 160 × 4 = 204800 bytes.
        assertEquals(320 * 160 * 4, buffer.get().capacity());
        assertTrue(captureModel.hasBuild());
        assertTrue(mRenderer.getRenderModelScene().getChildrenCopy().contains(mModel));
        assertEquals(100, screen.get().getWidth());
        assertEquals(50, screen.get().getHeight());
    }

    @Test
    public void failedCaptureRestoresScene() throws InterruptedException {
        assertTrue(mLoad.await(5, TimeUnit.SECONDS));
        final CountDownLatch failed = new CountDownLatch(1);
        mRenderer.renderAndCapture(320, 160, new SphericalModel(mRenderer.getId()), new CaptureCallback() {
            @Override
            public void onBeforeRender() {
                // Throwing before rendering makes the capture fail, which is reported through
                // onFailed.
                throw new IllegalStateException("not ready");
            }

            @Override
            public void onSuccess(ByteBuffer result) {
            }

            @Override
            public void onFailed(Throwable throwable) {
                failed.countDown();
            }
        });
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        // Even after a failed capture, the scene's original model must be back among its children.
        assertTrue(mRenderer.getRenderModelScene().getChildrenCopy().contains(mModel));
    }

    @Test
    public void replacementsRequestedBeforeLoadAllRun() throws InterruptedException {
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mActivity);
        // Reuses the photo that setUp wrote into the folder.
        renderer.init(SourceFactory.create(new File(mFolder.getRoot(), "pano.jpg").getPath()), new FishEyeStrategy(),
                null, new SphericalModel(renderer.getId()), new SingleScreen());
        // This renderer has no view yet, so both replacements are requested before it can load.
        // The latch needs both callbacks, so each request must run.
        final CountDownLatch replaced = new CountDownLatch(2);
        ACallback onReplaced = new ACallback() {
            @Override
            public void callback() {
                replaced.countDown();
            }
        };
        renderer.replaceRenderModel(new SphericalModel(renderer.getId()), onReplaced);
        renderer.replaceRenderModel(new SphericalModel(renderer.getId()), onReplaced);
        PanoramaView view = new PanoramaView(mActivity);
        view.setRenderer(renderer);
        mActivity.setContentView(view, new ViewGroup.LayoutParams(640, 320));
        ShadowLooper.idleMainLooper();
        assertTrue(replaced.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void dualStreamPlayerWithAGlTargetGetsOnlyThePrimarysTarget() throws InterruptedException {
        final List<GlTarget> targets = new CopyOnWriteArrayList<>();
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mActivity);
        // The adapter asks for a GL target and a dual stream; it records every target it is
        // handed.
        renderer.init(SourceFactory.create("usb://preview"), new FishEyeStrategy(), new IPlayerFactory() {
            @Override
            public ISurfacePlayer makePlayer(PlayerCallback playerCallback) {
                return new SurfacePlayerAdapter() {
                    @Override
                    public boolean useGLTarget() {
                        return true;
                    }

                    @Override
                    public boolean useDualStream() {
                        return true;
                    }

                    @Override
                    public void onCreateGLTarget(GlTarget target) {
                        targets.add(target);
                    }
                };
            }
        }, new SphericalStitchModel(renderer.getId()), new SingleScreen());
        PanoramaView view = new PanoramaView(mActivity);
        view.setRenderer(renderer);
        mActivity.setContentView(view, new ViewGroup.LayoutParams(640, 320));
        // both textures are added on the GL thread as the model is built
        TextureHolder textures = renderer.getTextureHolder();
        // Polls for up to 300 rounds until the secondary texture exists and both textures have ids
        // other than -1.
        for (int i = 0; i < 300 && (textures.getSecondaryTexture() == null
                || textures.getTexture().getTextureId() == -1 || textures.getSecondaryTexture().getTextureId() == -1); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Two textures exist, yet the player must have been handed one target only.
        assertEquals(1, targets.size());
    }

    @Test
    public void stickerPinchWithSideBySideFingersZooms() {
        SphericalStickerModel sticker = new SphericalStickerModel(mRenderer.getId(), 1, 24, 100, 50, 56, 30, 0, 1, null);
        sticker.setSelected();
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // The second finger goes down: ACTION_POINTER_DOWN with pointer index 1 shifted into the
        // action's index bits.
        sticker.onAreaMultiTouched(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                ids, 200, 100, 300, 101));
        // The fingers spread from about 100 apart to about 120 apart, a ratio of 1.2, while the
        // line between them tilts by under half a degree.
        sticker.onAreaMultiTouched(twoFingers(down, MotionEvent.ACTION_MOVE, ids, 190, 100, 310, 102));
        assertEquals(36, sticker.getAngle(), 0.01);
        // That slight tilt must not register as any rotation.
        assertEquals(0, sticker.getRotation(), 0);
    }

    /**
     * Builds a two-pointer event 16 after the down time. The trailing arguments of obtain are meta
     * state 0, button state 0, x and y precision 1, device 0, edge flags 0, source 0 and flags 0.
     */
    private static MotionEvent twoFingers(long down, int action, MotionEvent.PointerProperties[] ids,
                                          float x0, float y0, float x1, float y1) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(down, down + 16, action, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void switchesStrategyWithAndWithoutAnimation() throws InterruptedException {
        assertTrue(mLoad.await(5, TimeUnit.SECONDS));
        // with only a head tracker there is no holder to animate: the strategy applies at once
        HeadTrackerController headTracker = new HeadTrackerController(mActivity);
        mRenderer.getControllerManager().addController("head", headTracker);
        // The waitFor call below shows that this strategy brings camera distance 650 and fov 100.
        LittleStarStrategy littleStar = new LittleStarStrategy(100, 650, -1, -1, 0);
        mRenderer.setRenderEffectStrategyWithAnimation(littleStar);
        // A near-zero tolerance, since without an animation the values are set outright.
        waitFor(650, 100, 1e-9);
        assertSame(littleStar, mRenderer.getRenderEffectStrategy());

        // with a gesture holder the switch animates on the host's clock, and its last frame is
        // at the end
        mRenderer.getControllerManager().removeController("head");
        GestureController gesture = new GestureController(mActivity, null);
        // The gesture controller turns the model's first layer, which gives the animation a
        // holder.
        gesture.setHolders(mModel.getLayerAt(0));
        mRenderer.getControllerManager().addController("gesture", gesture);
        MagicBallStrategy magicBall = new MagicBallStrategy();
        mRenderer.setRenderEffectStrategyWithAnimation(magicBall);
        waitFor(magicBall.getCameraDistance(0), magicBall.getFov(0), 0.005);
    }

    @Test
    public void dragTurnsGestureHolder() throws InterruptedException {
        assertTrue(mLoad.await(5, TimeUnit.SECONDS));
        GestureController gesture = new GestureController(mActivity, null);
        gesture.setHolders(mModel.getLayerAt(0));
        gesture.setEnabled(true);
        mRenderer.getControllerManager().addController(GestureController.class.getSimpleName(), gesture);
        Quaternion before = mModel.getLayerAt(0).getOrientation();

        long down = SystemClock.uptimeMillis();
        // The drag goes down at (300, 160), makes five moves of 40 to the left and goes up at
        // (100, 160): a 200-pixel horizontal drag with no vertical motion.
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 160, 0));
        for (int i = 1; i <= 5; i++) {
            mView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, 300 - i * 40, 160, 0));
        }
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 100, 160, 0));

        Quaternion after = mModel.getLayerAt(0).getOrientation();
        // With delta 0.1, the yaw must differ by more than 0.1 rad.
        assertNotEquals(before.getYaw(), after.getYaw(), 0.1);
        assertEquals(0, after.getPitch(), 1e-9);
        // The first element of the controller's trace matrix must match that of the holder's
        // rotation matrix.
        assertEquals(after.toRotationMatrix().getDoubleValues()[0], gesture.getTraceMatrix().getDoubleValues()[0], 1e-9);
    }

    /**
     * Idles the main looper, moving the host's clock, until the camera has the distance and fov
     * within the share tolerance of them.
     */
    private void waitFor(double distance, double fov, double tolerance) throws InterruptedException {
        // Runs up to 300 rounds. Each round moves the clock 20 ms and sleeps 10 ms so other
        // threads can act. The tolerance is a share of each target value, so 0.005 of 650 allows
        // 3.25.
        for (int i = 0; i < 300; i++) {
            if (Math.abs(mModel.getCamera().getZ() - distance) <= distance * tolerance
                    && Math.abs(mModel.getCamera().getFieldOfView() - fov) <= fov * tolerance) {
                return;
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Reached only if the values never arrived; the asserts then report the values actually
        // found.
        assertEquals(distance, mModel.getCamera().getZ(), distance * tolerance);
        assertEquals(fov, mModel.getCamera().getFieldOfView(), fov * tolerance);
    }
}
