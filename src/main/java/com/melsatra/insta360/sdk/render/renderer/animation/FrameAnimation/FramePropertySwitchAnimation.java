/*
 * Moves the camera and an object's orientation between two AnimationStates over the progress
 * window from the first state's time to the second's. initAnimation builds sub-animations for
 * field of view, z distance and orientation on the first in-range update. It picks axis-angle or
 * quaternion animation by whether the target state has an orientation quaternion. The camera and
 * transformable are transient, so after deserialization they must be set through setCamera and
 * setTransformable3D before frames are applied.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import android.util.Log;

import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.cameras.Camera;

public class FramePropertySwitchAnimation extends FrameAnimation {
    private transient Camera camera;
    private transient ATransformable3D transformable;

    private AnimationState fromState;
    private AnimationState toState;

    private FramePropertyAnimation fovAnimation;
    private FramePropertyAnimation zDistanceAnimation;
    private FramePropertyAnimation xAxisAnimation;
    private FramePropertyAnimation yAxisAnimation;
    private FrameQuaternionAnimation quaternionAnimation;

    public FramePropertySwitchAnimation(ATransformable3D transformable, Camera camera, AnimationState fromState, AnimationState toState) {
        super(fromState.getTime(), toState.getTime());
        this.transformable = transformable;
        this.camera = camera;
        this.toState = toState;
        this.fromState = fromState;
    }

    public FramePropertySwitchAnimation(AnimationState fromState, AnimationState toState) {
        super(fromState.getTime(), toState.getTime());
        this.toState = toState;
        this.fromState = fromState;
        Log.i("yyyy",this.toString());
    }

    @Override
    public String toString() {
        return "FramePropertySwitchAnimation{" +
                "mToAnimationState=" + toState +
                ", mFromAnimationState=" + fromState +
                '}';
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setTransformable3D(ATransformable3D transformable) {
        this.transformable = transformable;
    }

    @Override
    public void initAnimation() {
        // The branch depends only on toState. In the axis-angle branch quaternionAnimation stays
        // null, and applyTransformation uses that null to choose its path.
        if(toState.getOrientation() == null){
            fovAnimation = new FramePropertyAnimation(toState.getFov(),fromState.getFov());
            zDistanceAnimation = new FramePropertyAnimation(toState.getZDistance(),fromState.getZDistance());
            xAxisAnimation = new FramePropertyAnimation(toState.getXAxisAngle(),fromState.getXAxisAngle());
            yAxisAnimation = new FramePropertyAnimation(toState.getYAxisAngle(),fromState.getYAxisAngle());
        }else {
            fovAnimation = new FramePropertyAnimation(toState.getFov(),fromState.getFov());
            zDistanceAnimation = new FramePropertyAnimation(toState.getZDistance(),fromState.getZDistance());
            quaternionAnimation = new FrameQuaternionAnimation(toState.getOrientation(),fromState.getOrientation());
        }
    }

    @Override
    public void applyTransformation(double input) {
        // Relies on initAnimation having already run, which FrameAnimation.update ensures before
        // calling here.
        fovAnimation.applyTransformation(input);
        zDistanceAnimation.applyTransformation(input);

        if(quaternionAnimation == null){
            xAxisAnimation.applyTransformation(input);
            yAxisAnimation.applyTransformation(input);
            // The angles are kept in degrees and converted to radians here. The third angle is
            // fixed at 0, so only the two axis angles set the orientation.
            transformable.setOrientation(QuaternionUtils.angleQuaternion(Math.toRadians(xAxisAnimation.getCurrentValue()),Math.toRadians(yAxisAnimation.getCurrentValue()),0.0));
        }else {
            quaternionAnimation.applyTransformation(input);
            transformable.setOrientation(quaternionAnimation.getCurrentQuaternion());
        }

        // The camera is updated after the orientation each frame. Both camera and transformable
        // must be non-null by this point.
        camera.setFieldOfView(fovAnimation.getCurrentValue());
        camera.setZ(zDistanceAnimation.getCurrentValue());
    }
}
