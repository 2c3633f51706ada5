package com.melsatra.insta360.sdk.render.renderer.menu;

import org.rajawali3d.Object3D;

/**
 * A VR menu item that MenuManager focuses while the head looks at it; a focused item is drawn a
 * little larger.
 */
public class MenuPlane extends Object3D {

    private static final double FOCUS_SCALE = 1.2;

    public void foucs() {
        getScale().setAll(FOCUS_SCALE, FOCUS_SCALE, FOCUS_SCALE);
    }

    public void unfoucs() {
        getScale().setAll(1, 1, 1);
    }

    public void release() {
        destroy();
    }
}
