// Stand-in for the GL filter library's base filter (com.melsatra.android.gpuimage.GPUImageFilter):
// it keeps the state the SDK hands it; nothing is drawn.
package com.melsatra.android.gpuimage;

import java.nio.FloatBuffer;
import java.util.Map;

/**
 * A filter pass drawn from one input texture into a target framebuffer. Its parameters go into an
 * extras map with {@link #putExtras(Map)} and come back from one with {@link #getExtras(Map)}.
 */
public class GPUImageFilter {
    protected boolean mIsInitialized;
    protected int mOutputWidth;
    protected int mOutputHeight;
    protected int mTargetFb;
    protected boolean mRotated;

    public void init() {
        mIsInitialized = true;
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setTargetFb(int targetFb) {
        mTargetFb = targetFb;
    }

    public void setRotated(boolean rotated) {
        mRotated = rotated;
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    }

    public void destroy() {
        mIsInitialized = false;
    }

    /**
     * Writes this filter's parameters into the map; the plain filter has none.
     */
    public void putExtras(Map<String, Object> extras) {
    }

    /**
     * Reads back the parameters that {@link #putExtras(Map)} wrote.
     */
    public void getExtras(Map<String, Object> extras) {
    }
}
