package com.melsatra.insta360.sdk.render.context;

/**
 * What a renderer was made with: its id and whether it renders off screen.
 */
public class RenderContext {

    private final String mRendererId;
    private final boolean mOffscreen;

    public RenderContext(String rendererId, boolean offscreen) {
        mRendererId = rendererId;
        mOffscreen = offscreen;
    }

    public String getRendererId() {
        return mRendererId;
    }

    public boolean isOffscreen() {
        return mOffscreen;
    }
}
