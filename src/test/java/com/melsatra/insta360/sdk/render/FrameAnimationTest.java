/*
 * Checks that frame animations registered on an Animator move a camera and a holder object from a
 * start state to an end state. The first test drives the animator by hand through
 * applyTransformation at the fractions 0, 0.5 and 1 and reads back the blended values. The second
 * test starts the animator and idles Robolectric's main looper until the end listener fires. It
 * then compares the camera and holder with the target strategy's values at the last progress the
 * listener reported.
 */
package com.melsatra.insta360.sdk.render;

import static org.junit.Assert.assertEquals;

import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.AnimationState;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.Animator;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FramePropertySwitchAnimation;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FrameStrategySwitchAnimation;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.Quaternion;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Frame animations driven by the Animator move camera and holder from the start state to the
 * end state.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameAnimationTest {

    @Test
    public void propertySwitchRunsFromStartToEnd() {
        Object3D holder = new Object3D();
        Camera camera = new Camera();
        Animator animator = new Animator(1000);
        // The asserts below check the first three values of the end state: fov 60, camera z 400
        // and a holder pitch of 30 degrees, reached from fov 90 and z 0.
        animator.addFrameAnimation(new FramePropertySwitchAnimation(holder, camera,
                new AnimationState(90, 0, 0, 0, 0), new AnimationState(60, 400, 30, 0, 1)));

        animator.applyTransformation(0);
        assertEquals(90, camera.getFieldOfView(), 1e-9);
        assertEquals(0, camera.getZ(), 1e-9);
        animator.applyTransformation(0.5);
        // Halfway, the fov is blended linearly: 90 + (60 - 90) * 0.5 = 75.
        assertEquals(75, camera.getFieldOfView(), 1e-9);
        animator.applyTransformation(1);
        assertEquals(60, camera.getFieldOfView(), 1e-9);
        assertEquals(400, camera.getZ(), 1e-9);
        // The pitch is read back from the holder's quaternion in radians, so a looser 1e-6
        // tolerance is used.
        assertEquals(Math.toRadians(30), holder.getOrientation().getPitch(), 1e-6);
    }

    @Test
    public void strategySwitchOnAnimatorThread() throws InterruptedException {
        Object3D holder = new Object3D();
        Camera camera = new Camera();
        camera.setFieldOfView(90);
        LittleStarStrategy target = new LittleStarStrategy();
        Animator animator = new Animator(150);
        animator.addFrameAnimation(new FrameStrategySwitchAnimation(holder, camera, target, 0, 0, 1));
        // The listener may be called off the test thread, so the end is signalled through a latch.
        // The last progress is kept in a one-element array that the anonymous class can write to.
        final CountDownLatch ended = new CountDownLatch(1);
        final double[] lastProgress = new double[1];
        animator.setAnimationListener(new Animator.AnimationListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationProgress(Animator animation, double progress) {
                lastProgress[0] = progress;
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isStop) {
                ended.countDown();
            }
        });
        animator.start();
        // the animator reads the host's clock, which moves as the main looper is idled
        for (int i = 0; i < 200 && !ended.await(10, TimeUnit.MILLISECONDS); i++) {
            // Each round moves the clock 20 ms, so the loop can advance it by up to 4 seconds in
            // all (200 × 20 ms).
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // A zero count shows that onAnimationEnd ran before the loop gave up.
        assertEquals(0, ended.getCount());

        // the pass ends with a frame at its end, where the strategy's values are reached
        double t = lastProgress[0];
        // The delta is 0, so the last reported progress must be exactly 1, not merely close to it.
        assertEquals(1, t, 0);
        assertEquals(90 + (target.getFov(0) - 90) * t, camera.getFieldOfView(), 1e-6);
        // The camera starts at z 0, so the blended distance is just the target's distance scaled
        // by t.
        assertEquals(target.getCameraDistance(0) * t, camera.getZ(), 1e-6);
        Quaternion expected = Quaternion.slerpAndCreate(new Quaternion(),
                target.changeDefaultOrientation(new Quaternion()), t);
        // The holder starts at identity. A dot product of magnitude 1 means the same rotation,
        // since q and -q describe one rotation.
        assertEquals(1, Math.abs(expected.dot(holder.getOrientation())), 1e-6);
    }
}
