// Stand-in for the 3D engine's (modified Rajawali fork) post-processing pass.
package org.rajawali3d.postprocessing;

import org.rajawali3d.primitives.ScreenQuad;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;

/**
 * A pass: it draws a scene (RENDER) or the previous pass's output (EFFECT) into a target.
 */
public interface IPass extends IPostProcessingComponent {

    /** What a pass draws. */
    enum PassType {
        RENDER, EFFECT
    }

    boolean isEnabled();

    boolean needsSwap();

    void setRenderToScreen(boolean renderToScreen);

    /** The framebuffer, and its viewport offset, that a pass rendering to screen draws into. */
    void setTargetFb(int targetFb, int offsetX, int offsetY);

    void setSize(int width, int height);

    void render(RajawaliScene scene, RajawaliRenderer renderer, ScreenQuad screenQuad, RenderTarget writeTarget,
                RenderTarget readTarget, long elapsedTime, double deltaTime);
}
