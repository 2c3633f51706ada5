/*
 * Listens to a ValueAnimator in order to turn its frames into orientation updates while it keeps
 * playback paused. At start it pauses a playing player. On end or cancel it restarts the player
 * only if it was the one that paused it. Every lifecycle event is then forwarded to an optional
 * extra listener. On each frame it interpolates the degrees linearly by the animated value and
 * moves the quaternion a fixed step toward the target.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.melsatra.insta360.sdk.render.player.PlayerDelegate;

import org.rajawali3d.math.Quaternion;

public class OrientationAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private OrientationListener orientationListener;
    private PlayerDelegate playerDelegate;

    private double startDegreeX;
    private double startDegreeY;
    private double endDegreeX;
    private double endDegreeY;
    private Quaternion startQuaternion;
    private Quaternion endQuaternion;
    /**
     * Set only when this class paused the player, so playback that was already paused before the
     * animation stays paused afterwards.
     */
    private boolean wasPlaying;
    private boolean enabled;

    private Animator.AnimatorListener animatorListener;

    @Override
    public void onAnimationStart(Animator animation) {
        if (playerDelegate != null && playerDelegate.isPlaying()) {
            playerDelegate.pause();
            wasPlaying = true;
        }
        if (animatorListener != null) {
            animatorListener.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (playerDelegate != null && wasPlaying) {
            playerDelegate.start();
        }
        // Cleared after every end or cancel so that a later animation does not resume playback it
        // never paused.
        wasPlaying = false;
        if (animatorListener != null) {
            animatorListener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (playerDelegate != null && wasPlaying) {
            playerDelegate.start();
        }
        wasPlaying = false;
        if (animatorListener != null) {
            animatorListener.onAnimationCancel(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (animatorListener != null) {
            animatorListener.onAnimationRepeat(animation);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (enabled) {
            // The unboxing cast needs the animator to produce Float values; with the value 0.5,
            // start 0 and end 90, degreeX is 45.
            float value = (float) animation.getAnimatedValue();
            // A zero fraction produces no update, so listeners never receive the unmoved starting
            // frame.
            if (value == 0f) {
                return;
            }
            double degreeX = startDegreeX + (endDegreeX - startDegreeX) * value;
            double degreeY = startDegreeY + (endDegreeY - startDegreeY) * value;
            // The slerp fraction is fixed at 0.1 and the result becomes the new start, so the
            // remaining angle shrinks to 0.9 of itself on each frame: after 10 frames about 35% of
            // it is left, whatever the animated value is.
            Quaternion quaternion = Quaternion.slerpAndCreate(startQuaternion, endQuaternion, 0.1f);
            quaternion.normalize();
            startQuaternion = quaternion;
            if (orientationListener != null) {
                orientationListener.onOrientationChanged(degreeX, degreeY, quaternion);
            }
        }
    }

    public interface OrientationListener {

        /**
         * Called on each animation frame with the interpolated degreeX, degreeY and orientation
         */
        void onOrientationChanged(double degreeX, double degreeY, Quaternion orientation);

    }

}
