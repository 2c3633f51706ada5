package com.melsatra.insta360.sdk.render.source;

/**
 * The renderer side of SourceManager: asked to load the current source again.
 */
public interface SourceListener {

    /**
     * @return false when a load is already running and nothing was scheduled
     */
    boolean setTextureDirty();

    boolean setModelDirty();
}
