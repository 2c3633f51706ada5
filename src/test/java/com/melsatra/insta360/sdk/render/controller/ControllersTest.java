/*
 * Checks controllers that turn a spherical photo model while a PanoramaView draws it. setUp writes
 * a grey 64 × 32 JPEG, initialises the renderer with it and attaches the view. Each test adds a
 * controller to the renderer's controller manager and polls with TestMedia.waitFor until the
 * result shows. The head tracker test sends a rotation-vector sensor event. The tracking tests
 * replace GLES20.glReadPixels with the Frames shadow, so every read-back frame shows a light
 * square whose position the test moves.
 */
package com.melsatra.insta360.sdk.render.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.view.ViewGroup;

import com.melsatra.arcompose.TestMedia;
import com.melsatra.insta360.arutils.WorkFiles;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.view.PanoramaView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSensor;

/**
 * Controllers turning a photo's spherical model in a view as its frames are drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Activity mActivity;
    private Insta360PanoRenderer mRenderer;
    private SphericalModel mModel;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mRenderer = new Insta360PanoRenderer(mActivity);
        mModel = new SphericalModel(mRenderer.getId());
        mRenderer.init(SourceFactory.create(WorkFiles.write(mFolder.newFile("p.jpg"),
                WorkFiles.picture(64, 32, Color.GRAY, Bitmap.CompressFormat.JPEG)).getPath()),
                new FishEyeStrategy(), null, mModel, new SingleScreen());
        PanoramaView view = new PanoramaView(mActivity);
        view.setRenderer(mRenderer);
        mActivity.setContentView(view, new ViewGroup.LayoutParams(640, 320));
    }

    @Test
    public void headTrackerTurnsTheModelAgainstTheDevice() throws Exception {
        SensorManager sensors = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Registers a rotation-vector sensor on Robolectric's sensor manager so the controller can
        // find one.
        shadowOf(sensors).addSensor(sensor);
        HeadTrackerController head = new HeadTrackerController(mActivity);
        head.setHolders(mModel);
        mRenderer.getControllerManager().addController(HeadTrackerController.class.getSimpleName(), head);
        head.setEnabled(true);
        // held upright, then turned 30 degrees left about the vertical: rz(30) * rx(90)
        float c = (float) (Math.cos(Math.toRadians(15)) * Math.sqrt(0.5));
        float s = (float) (Math.sin(Math.toRadians(15)) * Math.sqrt(0.5));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{c, s, s, c}).setTimestamp(1).build());
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A w below 1 means the model has left the identity orientation.
                return mModel.getOrientation().w < 1;
            }
        });
        // The device turned 30 degrees left gives the model a yaw of -30, and the upright hold
        // leaves no pitch.
        assertEquals(Math.toRadians(-30), mModel.getOrientation().getYaw(), 1e-5);
        assertEquals(0, mModel.getOrientation().getPitch(), 1e-5);
    }

    @Test
    @Config(shadows = Frames.class)
    public void trackImageFollowsTheObjectUntilItIsLost() throws Exception {
        // The callbacks may run on another thread, hence the copy-on-write lists.
        final List<Rect> results = new CopyOnWriteArrayList<>();
        final List<Rect> failures = new CopyOnWriteArrayList<>();
        TrackImageController tracker = new TrackImageController(mRenderer, new TrackImageController.OnTrackImageCallback() {
            @Override
            public void onTrackResult(Rect result) {
                results.add(result);
            }

            @Override
            public void onFailed() {
                failures.add(null);
            }
        });
        tracker.setHolders(mModel.getLayerAt(0));
        tracker.setEnabled(true);
        // Puts the square at (40, 20) to (50, 30) in the read-back frame.
        Frames.sSquare.offsetTo(40, 20);
        // the square as seen at a sixth of the view's size
        tracker.initTrack(new Rect(0, 0, 640, 320), new Rect(240, 120, 300, 180));
        // Tracking starts only once the controller is added to the manager.
        mRenderer.getControllerManager().addController("track", tracker);
        waitFor(results);
        // Moving the square 6 frame pixels right should move the reported region 36 view pixels:
        // 240 + 36 = 276.
        Frames.sSquare.offsetTo(46, 20);
        final Rect moved = new Rect(276, 120, 336, 180);
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.contains(moved);
            }
        });
        // The holder has turned to follow the object.
        assertNotEquals(0, mModel.getLayerAt(0).getOrientation().getYaw(), 0.01);
        // The square now spans x -20 to -10, outside the frame, so the tracker should report a
        // failure.
        Frames.sSquare.offsetTo(-20, 20);
        waitFor(failures);
    }

    @Test
    @Config(shadows = Frames.class)
    public void trackImageTakesANewRegion() throws Exception {
        final List<Rect> results = new CopyOnWriteArrayList<>();
        TrackImageController tracker = new TrackImageController(mRenderer, new TrackImageController.OnTrackImageCallback() {
            @Override
            public void onTrackResult(Rect result) {
                results.add(result);
            }

            @Override
            public void onFailed() {
            }
        });
        tracker.setHolders(mModel.getLayerAt(0));
        tracker.setEnabled(true);
        Frames.sSquare.offsetTo(40, 20);
        tracker.initTrack(new Rect(0, 0, 640, 320), new Rect(240, 120, 300, 180));
        mRenderer.getControllerManager().addController("track", tracker);
        waitFor(results);
        // the ground at the top left, away from the square
        final Rect ground = new Rect(0, 0, 60, 60);
        tracker.initTrack(new Rect(0, 0, 640, 320), ground);
        // An exact match with the new region shows that the tracker restarted there.
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.contains(ground);
            }
        });
    }

    private static void waitFor(final List<Rect> list) throws Exception {
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isEmpty();
            }
        });
    }

    /**
     * Frames as the GPU would read them back: a light 10-pixel square on a dark ground.
     */
    @Implements(GLES20.class)
    public static class Frames extends ShadowGLES20 {
        /**
         * Static and mutable, so its position carries over between tests; each test sets it before
         * tracking starts.
         */
        static final Rect sSquare = new Rect(0, 0, 10, 10);

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // Only the RGB bytes are written, at absolute indices, so alpha and the buffer's
            // position are left unchanged.
            ByteBuffer rgba = (ByteBuffer) pixels;
            for (int i = 0; i < width * height; i++) {
                // rows come bottom first
                byte grey = (byte) (sSquare.contains(i % width, height - 1 - i / width) ? 250 : 30);
                rgba.put(i * 4, grey).put(i * 4 + 1, grey).put(i * 4 + 2, grey);
            }
        }
    }
}
