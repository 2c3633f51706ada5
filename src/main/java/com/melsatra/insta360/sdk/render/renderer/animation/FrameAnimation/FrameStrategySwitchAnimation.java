/*
 * Animates a switch of render strategy. initAnimation reads the camera's current field of view and
 * Z distance and the transformable's orientation as start values, and asks the target strategy for
 * the end values for the screen type. applyTransformation then moves all three at the same
 * progress and writes them back. initAnimation must run before applyTransformation, and after
 * deserialization the camera and transformable must be set again before either.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.cameras.Camera;

/**
 * Moves the camera's field of view and distance and the transformable's orientation from where
 * they are when the animation's window is first reached to what the target strategy gives for
 * the screen type.
 */
public class FrameStrategySwitchAnimation extends FrameAnimation {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized: set them again through the setters after deserialization.
     */
    private transient ATransformable3D transformable;
    private transient Camera camera;

    private final IRenderEffectStrategy targetStrategy;
    private final int screenType;

    private FramePropertyAnimation fovAnimation;
    private FramePropertyAnimation zDistanceAnimation;
    private FrameQuaternionAnimation quaternionAnimation;

    public FrameStrategySwitchAnimation(ATransformable3D transformable, Camera camera, IRenderEffectStrategy targetStrategy,
                                        int screenType, double start, double end) {
        super(start, end);
        this.transformable = transformable;
        this.camera = camera;
        this.targetStrategy = targetStrategy;
        this.screenType = screenType;
    }

    public void setTransformable3D(ATransformable3D transformable) {
        this.transformable = transformable;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void initAnimation() {
        // The end value comes first. Start values are read at this call, so any change made
        // earlier becomes the starting point.
        fovAnimation = new FramePropertyAnimation(targetStrategy.getFov(screenType), camera.getFieldOfView());
        zDistanceAnimation = new FramePropertyAnimation(targetStrategy.getCameraDistance(screenType), camera.getZ());
        // The end orientation is worked out from the current one. FrameQuaternionAnimation clones
        // both, so later changes to the transformable do not move either end.
        quaternionAnimation = new FrameQuaternionAnimation(
                targetStrategy.changeDefaultOrientation(transformable.getOrientation()), transformable.getOrientation());
    }

    @Override
    public void applyTransformation(double input) {
        fovAnimation.applyTransformation(input);
        zDistanceAnimation.applyTransformation(input);
        quaternionAnimation.applyTransformation(input);
        // Example: input 0.5, with the field of view going from 60 to 90, sets 75.
        camera.setFieldOfView(fovAnimation.getCurrentValue());
        camera.setZ(zDistanceAnimation.getCurrentValue());
        transformable.setOrientation(quaternionAnimation.getCurrentQuaternion());
    }
}
