// Stand-in for the 3D engine's (modified Rajawali fork) scene pass.
package org.rajawali3d.postprocessing.passes;

import android.graphics.Color;
import android.opengl.GLES20;

import org.rajawali3d.postprocessing.APass;
import org.rajawali3d.primitives.ScreenQuad;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;

/**
 * Renders its scene, on the clear colour, into the write target or, as the last pass, into the
 * target framebuffer.
 */
public class RenderPass extends APass {

    private RajawaliScene mScene;
    private final int mClearColor;

    public RenderPass(RajawaliScene scene, int clearColor) {
        mPassType = PassType.RENDER;
        mScene = scene;
        mClearColor = clearColor;
        mNeedsSwap = true;
        mClear = true;
        mEnabled = true;
    }

    public void setScene(RajawaliScene scene) {
        mScene = scene;
    }

    @Override
    public void render(RajawaliScene scene, RajawaliRenderer renderer, ScreenQuad screenQuad, RenderTarget writeTarget,
                       RenderTarget readTarget, long elapsedTime, double deltaTime) {
        GLES20.glClearColor(Color.red(mClearColor) / 255f, Color.green(mClearColor) / 255f,
                Color.blue(mClearColor) / 255f, Color.alpha(mClearColor) / 255f);
        if (mRenderToScreen) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFb);
            GLES20.glViewport(mTargetFbOffsetX, mTargetFbOffsetY, mWidth, mHeight);
            mScene.render(elapsedTime, deltaTime, null, null);
        } else {
            mScene.render(elapsedTime, deltaTime, writeTarget, null);
        }
    }
}
