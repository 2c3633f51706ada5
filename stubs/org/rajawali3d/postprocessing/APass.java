// Stand-in for the 3D engine's (modified Rajawali fork) pass base. Its render binds where the
// pass draws; no shader runs under the host.
package org.rajawali3d.postprocessing;

import android.opengl.GLES20;

import org.rajawali3d.primitives.ScreenQuad;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;

/**
 * The state every pass has: type, swap and clear flags, whether it draws to the target
 * framebuffer (the last pass) or into the write target, its size and rotation.
 */
public abstract class APass implements IPass {

    protected PassType mPassType;
    protected boolean mNeedsSwap;
    protected boolean mClear;
    protected boolean mEnabled;
    protected boolean mRenderToScreen;
    protected boolean mRotated;
    protected int mWidth;
    protected int mHeight;
    protected int mTargetFb;
    protected int mTargetFbOffsetX;
    protected int mTargetFbOffsetY;

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean needsSwap() {
        return mNeedsSwap;
    }

    @Override
    public void setRenderToScreen(boolean renderToScreen) {
        mRenderToScreen = renderToScreen;
    }

    @Override
    public void setTargetFb(int targetFb, int offsetX, int offsetY) {
        mTargetFb = targetFb;
        mTargetFbOffsetX = offsetX;
        mTargetFbOffsetY = offsetY;
    }

    @Override
    public void setRotated(boolean rotated) {
        mRotated = rotated;
    }

    @Override
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public void onDestroy() {
        // a plain pass holds nothing to free
    }

    @Override
    public void render(RajawaliScene scene, RajawaliRenderer renderer, ScreenQuad screenQuad, RenderTarget writeTarget,
                       RenderTarget readTarget, long elapsedTime, double deltaTime) {
        if (mRenderToScreen) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFb);
            GLES20.glViewport(mTargetFbOffsetX, mTargetFbOffsetY, mWidth, mHeight);
        } else {
            writeTarget.bind();
        }
        if (mClear) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
        if (!mRenderToScreen) {
            writeTarget.unbind();
        }
    }
}
