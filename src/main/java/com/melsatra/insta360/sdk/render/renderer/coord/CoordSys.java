/*
 * Groups three CoordAxis children for X, Y and Z into one object and adds them lazily on the first
 * render call. Each axis takes the renderer id as its material label, size as its segment count
 * and size - 1 as its line width. With the default size of 11, each axis is 1100 units long and
 * drawn 10 wide.
 */
package com.melsatra.insta360.sdk.render.renderer.coord;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.renderer.RajawaliRenderer;

public class CoordSys extends Object3D {
    private static final int SIZE = 11;

    private int size;
    private boolean built = false;
    private CoordAxis axisX;
    private CoordAxis axisY;
    private CoordAxis axisZ;
    private RajawaliRenderer renderer;

    public CoordSys(RajawaliRenderer renderer) {
        this.renderer = renderer;
        this.size = SIZE;
    }

    public CoordSys(RajawaliRenderer renderer, int size) {
        this.renderer = renderer;
        this.size = size;
    }

    private void buildAxes() {
        axisX = new CoordAxis(renderer.getId(), Vector3.Axis.X, size, size - 1);
        axisY = new CoordAxis(renderer.getId(), Vector3.Axis.Y, size, size - 1);
        axisZ = new CoordAxis(renderer.getId(), Vector3.Axis.Z, size, size - 1);

        addChild(axisX);
        addChild(axisY);
        addChild(axisZ);
    }

    @Override
    public void render(Camera camera, Matrix4 viewMatrix, Matrix4 projMatrix,
                       Matrix4 vpMatrix, Material sceneMaterial) {
        // Building here rather than in a constructor defers creating the children to the first
        // frame; the flag keeps repeat frames from adding duplicates.
        if (!built) {
            built = true;
            buildAxes();
        }
        super.render(camera, viewMatrix, projMatrix, vpMatrix, sceneMaterial);
    }
}
