/*
 * Draws a screen as two render layers, the whole screen and a thumbnail rectangle. Mode 0 is
 * handled entirely by BaseScreen; any other mode draws the thumbHolder model into the layer it is
 * given. The layer list is rebuilt on every size change, and the optional callback may supply the
 * thumbnail rectangle in top-left coordinates. Before drawing, the model is built lazily from the
 * renderer's current source, its texture is kept in step with the renderer's texture holder, and
 * the viewport and projection are fitted to the layer.
 */
package com.melsatra.insta360.sdk.render.renderer.screen;

import android.opengl.GLES20;

import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;

public class ThumbnailScreen extends BaseScreen {

    /**
     * Model drawn in the non-zero modes; while it is null (before setThumbHolder or after release)
     * those modes draw nothing.
     */
    private RenderModel thumbHolder;

    private OnCustomLayersCallback customLayersCallback;

    public void setThumbHolder(RenderModel thumbHolder) {
        this.thumbHolder = thumbHolder;
    }

    @Override
    public void release() {
        super.release();
        this.thumbHolder = null;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);

        // The first layer always covers the whole screen, and the thumbnail layer is appended
        // after it.
        List<RenderLayer> layers = new ArrayList<>();
        layers.add(new RenderLayer(0, 0, mWidth, mHeight));

        RenderLayer thumbLayer = null;

        if (customLayersCallback != null) {
            thumbLayer = customLayersCallback.createThumbLayer(mWidth, mHeight);
            // With a height of 1080 and a callback layer at y 100 with height 200, the GL y
            // becomes 1080 - 100 - 200 = 780.
            if (thumbLayer != null) {
                // convert the layer's top-left origin to GL's bottom-left origin
                thumbLayer.y = height - thumbLayer.y - thumbLayer.height;
            }
        }

        if (thumbLayer == null) {
            // The fallback layer starts at GL y 0, so it is a strip at the bottom one third high;
            // a height of 900 gives 300 pixels, using integer division.
            thumbLayer = new RenderLayer(0, 0, mWidth, mHeight / 3);
        }

        layers.add(thumbLayer);

        // The list is replaced as a whole rather than edited in place, so the layers always match
        // the latest size.
        this.mRenderLayers = layers;
    }

    @Override
    public void onRenderBefore(int mode, BasePanoRenderer renderer, RenderLayer renderLayer, Camera mTextureCamera) {
        if (mode == 0) {
            super.onRenderBefore(mode, renderer, renderLayer, mTextureCamera);
        } else {
            if (thumbHolder != null) {
                // The model is built on the first frame in which the renderer has a current
                // source, and this is tried again each frame until one appears.
                if (!thumbHolder.hasBuild() && renderer.getSourceManager().getCurrentSource() != null) {
                    thumbHolder.buildModel(renderer, renderer.getSourceManager().getCurrentSource());
                }
                // updateTexture is called only when the renderer has a texture that differs, by
                // equals, from the model's current one, so unchanged frames skip it.
                if (renderer.getTextureHolder().getTexture() != null
                        && (thumbHolder.getCurTexture() == null || !thumbHolder.getCurTexture().equals(renderer.getTextureHolder().getTexture()))) {
                    thumbHolder.updateTexture(renderer.getTextureHolder().getTexture(), renderer.getTextureHolder().getSecondaryTexture());
                }

                if (thumbHolder.hasBuild()) {
                    // The viewport is placed at the layer's position plus the screen offsets, and
                    // the projection uses the layer's own size so the thumbnail keeps that layer's
                    // aspect ratio.
                    GLES20.glViewport(renderLayer.x + mViewportOffsetX, renderLayer.y + mViewportOffsetY, renderLayer.width, renderLayer.height);
                    thumbHolder.getCamera().setProjectionMatrix(renderLayer.width, renderLayer.height);
                }
            }

        }
    }

    @Override
    public void onRender(int mode, BasePanoRenderer renderer, RenderLayer renderLayer, Material mTextureMaterial) {
        if (mode == 0) {
            super.onRender(mode, renderer, renderLayer, mTextureMaterial);
        } else {
            // A model that is not built yet draws nothing, and a built model is drawn only if its
            // layer is visible.
            if (thumbHolder != null && thumbHolder.hasBuild()) {
                Matrix4 mViewMatrix = thumbHolder.getCamera().getViewMatrix();
                Matrix4 mProjectionMatrix = thumbHolder.getCamera().getProjectionMatrix();

                if (renderLayer.isVisible()) {
                    thumbHolder.render(thumbHolder.getCamera(), mProjectionMatrix, mViewMatrix, null, mTextureMaterial);
                }
            }
        }
    }

    /**
     * The callback is read only inside onSizeChanged, so setting it takes effect at the next size
     * change.
     */
    public void setOnCustomLayersCallback(OnCustomLayersCallback customLayersCallback) {
        this.customLayersCallback = customLayersCallback;
    }

    public interface OnCustomLayersCallback {

        /**
         * create a custom render layer for thumb screen
         *
         * @param screenWidth  the width of this screen
         * @param screenHeight the height of this screen
         * @return custom render layer（top-left is origin point） or null(use default layer)
         */
        RenderLayer createThumbLayer(int screenWidth, int screenHeight);
    }
}
