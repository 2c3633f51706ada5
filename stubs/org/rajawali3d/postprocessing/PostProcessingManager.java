// Stand-in for the 3D engine's (modified Rajawali fork) post-processing chain, with the fork's
// target framebuffer and its offset for the last pass.
package org.rajawali3d.postprocessing;

import org.rajawali3d.primitives.ScreenQuad;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs its passes in the order they were added, each reading the previous one's output from a
 * pair of ping-pong render targets; the last enabled pass draws into the target framebuffer.
 */
public class PostProcessingManager {

    private final List<IPostProcessingComponent> mComponents = new CopyOnWriteArrayList<>();
    private RajawaliRenderer mRenderer;
    private ScreenQuad mScreenQuad;
    private RenderTarget mWriteTarget;
    private RenderTarget mReadTarget;
    private int mWidth;
    private int mHeight;
    private int mTargetFb;
    private int mTargetFbOffsetX;
    private int mTargetFbOffsetY;

    public void addPass(IPass pass) {
        mComponents.add(pass);
        pass.setSize(mWidth, mHeight);
    }

    public void clearAllComponents() {
        mComponents.clear();
    }

    public List<IPostProcessingComponent> getComponents() {
        return mComponents;
    }

    /** Makes the render targets of width x height; called on the render thread. */
    public void init(RajawaliRenderer renderer, int width, int height) {
        mRenderer = renderer;
        mScreenQuad = new ScreenQuad();
        mWriteTarget = new RenderTarget(renderer.getId(), "rt_write_" + renderer.getId(), width, height);
        mReadTarget = new RenderTarget(renderer.getId(), "rt_read_" + renderer.getId(), width, height);
        mWriteTarget.createAndCatchException();
        mReadTarget.createAndCatchException();
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        for (IPostProcessingComponent component : mComponents) {
            ((IPass) component).setSize(width, height);
        }
        if (mWriteTarget != null) {
            for (RenderTarget target : new RenderTarget[]{mWriteTarget, mReadTarget}) {
                target.setWidth(width);
                target.setHeight(height);
                target.getTexture().resize();
                target.reload();
            }
        }
    }

    /** Runs the enabled passes; does nothing before init. */
    public void render(long elapsedTime, double deltaTime) {
        if (mRenderer == null) {
            return;
        }
        int last = -1;
        for (int i = 0; i < mComponents.size(); i++) {
            if (((IPass) mComponents.get(i)).isEnabled()) {
                last = i;
            }
        }
        for (int i = 0; i <= last; i++) {
            IPass pass = (IPass) mComponents.get(i);
            if (!pass.isEnabled()) {
                continue;
            }
            pass.setRenderToScreen(i == last);
            pass.setTargetFb(mTargetFb, mTargetFbOffsetX, mTargetFbOffsetY);
            pass.render(mRenderer.getCurrentScene(), mRenderer, mScreenQuad, mWriteTarget, mReadTarget,
                    elapsedTime, deltaTime);
            if (pass.needsSwap() && i < last) {
                RenderTarget swap = mWriteTarget;
                mWriteTarget = mReadTarget;
                mReadTarget = swap;
            }
        }
    }

    public int getTargetFb() {
        return mTargetFb;
    }

    public void setTargetFb(int targetFb) {
        mTargetFb = targetFb;
    }

    public int getTargetFbOffsetX() {
        return mTargetFbOffsetX;
    }

    public void setTargetFbOffsetX(int offsetX) {
        mTargetFbOffsetX = offsetX;
    }

    public int getTargetFbOffsetY() {
        return mTargetFbOffsetY;
    }

    public void setTargetFbOffsetY(int offsetY) {
        mTargetFbOffsetY = offsetY;
    }
}
