/*
 * Rotates an object about a fixed axis by angleChange over its progress window, starting from
 * startAngle. Each frame applies only the angle step since the previous frame, multiplied onto the
 * object's current orientation. Any orientation changes made elsewhere between frames are
 * therefore kept, not overwritten.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class FrameRotateAnimation extends FrameAnimation {
    protected final Vector3 axis;
    protected final Quaternion rotation;
    protected double startAngle;
    protected double lastAngle;
    protected double angleChange;
    protected double currentAngle;
    private transient ATransformable3D transformable;


    public FrameRotateAnimation(Vector3.Axis axis, double angleChange, double startTime, double endTime) {
        this(axis, 0, angleChange, startTime, endTime);
    }

    public FrameRotateAnimation(Vector3.Axis axis, double startAngle, double angleChange, double startTime, double endTime) {
        this(Vector3.getAxisVector(axis), startAngle, angleChange, startTime, endTime);
    }

    public FrameRotateAnimation(Vector3 axis, double angleChange, double startTime, double endTime) {
        this(axis, 0, angleChange, startTime, endTime);
    }

    public FrameRotateAnimation(Vector3 axis, double startAngle, double angleChange, double startTime, double endTime) {
        this(axis, startTime, endTime);
        this.startAngle = startAngle;
        this.angleChange = angleChange;
        this.lastAngle = this.startAngle;
    }

    /**
     * Leaves startAngle, angleChange and lastAngle at 0.
     */
    protected FrameRotateAnimation(Vector3 axis, double startTime, double endTime) {
        super(startTime, endTime);
        this.axis = axis;
        this.rotation = new Quaternion();
    }

    public void setTransformable3D(ATransformable3D transformable) {
        this.transformable = transformable;
    }

    @Override
    public void applyTransformation(double input) {
        // Example: with startAngle 0, angleChange 90 and lastAngle 0, input 0.5 gives 45 and a 45
        // step. Input 1 then gives 90, another 45 step from lastAngle 45.
        currentAngle = this.startAngle + input * angleChange;
        this.rotation.fromAngleAxis(this.axis, currentAngle - lastAngle);
        if (this.transformable != null) {
            // The step is multiplied onto the current orientation and the result is set. The
            // rotation field is reused and overwritten each frame by fromAngleAxis.
            this.rotation.multiply(this.transformable.getOrientation());
            this.transformable.setOrientation(this.rotation);
        }
        // Updated even when no transformable is set, so steps taken without one are skipped and
        // not applied later.
        lastAngle = currentAngle;
    }

    /**
     * Nothing to prepare, since the constructor already sets lastAngle to startAngle.
     */
    @Override
    public void initAnimation() {

    }
}
