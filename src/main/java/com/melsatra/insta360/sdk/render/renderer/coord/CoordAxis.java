/*
 * Builds one colored axis of a coordinate gizmo out of Rajawali Line3D children, created lazily on
 * the first render call. The axis value drives everything: point and endPoint place vertices along
 * it, and getColor picks red for X, green for Y and blue otherwise. A main line runs from the
 * origin to segments*100, short cross ticks mark each 100-unit step, and two diagonal strokes at
 * the last step form an arrowhead. The built flag ensures the children are added only once.
 */
package com.melsatra.insta360.sdk.render.renderer.coord;

import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Line3D;

public class CoordAxis extends Object3D {
    private String label;
    private Vector3.Axis axis;
    private int segments;
    private int lineWidth;

    private boolean built = false;

    public CoordAxis(String label, Vector3.Axis axis, int segments, int lineWidth) {
        this.label = label;
        this.segments = segments;
        this.axis = axis;
        this.lineWidth = lineWidth;
    }

    /**
     * Example with segments=3: the main line runs from 0 to 300, ticks at 100 and 200 span ±25
     * across the axis, and at 300 two strokes run back to 230 at ±25. Every child shares the same
     * color, line width and a Material built from label.
     */
    private void buildLines() {
        Stack<Vector3> points = new Stack<>();
        points.add(point(0));
        points.add(point(segments * 100));
        Line3D axis = new Line3D(points, lineWidth, getColor());
        axis.setDoubleSided(true);
        axis.setMaterial(new Material(label));
        addChild(axis);

        for (int i = 1; i <= segments; i++) {
            if (i == segments) {
                Stack<Vector3> points2 = new Stack<>();
                points2.add(point(i * 100));
                // (i - 0.7) * 100 puts the arrowhead base 70 units behind the tip.
                points2.add(endPoint((i - 0.7) * 100, false));
                Line3D axis2 = new Line3D(points2, lineWidth, getColor());
                axis2.setDoubleSided(true);
                axis2.setMaterial(new Material(label));
                addChild(axis2);

                Stack<Vector3> points3 = new Stack<>();
                points3.add(point(i * 100));
                points3.add(endPoint((i - 0.7) * 100, true));
                Line3D axis3 = new Line3D(points3, lineWidth, getColor());
                axis3.setDoubleSided(true);
                axis3.setMaterial(new Material(label));
                addChild(axis3);
            } else {
                Stack<Vector3> points2 = new Stack<>();
                points2.add(endPoint(i * 100, false));
                points2.add(endPoint(i * 100, true));
                Line3D axis2 = new Line3D(points2, lineWidth, getColor());
                axis2.setDoubleSided(true);
                axis2.setMaterial(new Material(label));
                addChild(axis2);
            }
        }
    }

    /**
     * Any value other than X or Y, including null, falls through to the Z axis.
     */
    private Vector3 point(double value) {
        if (axis == Vector3.Axis.X) {
            return new Vector3(value, 0, 0);
        } else if (axis == Vector3.Axis.Y) {
            return new Vector3(0, value, 0);
        } else {
            return new Vector3(0, 0, value);
        }
    }

    /**
     * The ±25 offset goes on Y for the X axis and on X for the Y and Z axes; true yields the
     * negative side and false the positive side.
     */
    private Vector3 endPoint(double value, boolean positive) {
        final int coef = 25;
        if (axis == Vector3.Axis.X) {
            return positive ? new Vector3(value, -coef, 0) : new Vector3(value, coef, 0);
        } else if (axis == Vector3.Axis.Y) {
            return positive ? new Vector3(-coef, value, 0) : new Vector3(coef, value, 0);
        } else {
            return positive ? new Vector3(-coef, 0, value) : new Vector3(coef, 0, value);
        }
    }

    /**
     * ARGB values with full alpha.
     */
    private int getColor() {
        if (axis == Vector3.Axis.X) {
            return 0xFFFF0000;
        } else if (axis == Vector3.Axis.Y) {
            return 0xFF00FF00;
        } else {
            return 0xFF0000FF;
        }
    }

    @Override
    public void render(Camera camera, Matrix4 viewMatrix, Matrix4 projMatrix, Matrix4 vpMatrix, Material sceneMaterial) {
        // The flag is set before building, so the children are created once, on the first frame
        // rather than in the constructor.
        if (!built) {
            built = true;
            buildLines();
        }
        super.render(camera, viewMatrix, projMatrix, vpMatrix, sceneMaterial);
    }
}
