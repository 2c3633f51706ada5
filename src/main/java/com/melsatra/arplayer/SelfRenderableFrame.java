/*
 * Frame whose release is handed to the subclass's onRelease, with a flag telling whether it should
 * be rendered.
 */
package com.melsatra.arplayer;

public abstract class SelfRenderableFrame {

    public int width;
    public int height;

    public int release(boolean render) {
        return onRelease(render);
    }

    protected abstract int onRelease(boolean render);
}
