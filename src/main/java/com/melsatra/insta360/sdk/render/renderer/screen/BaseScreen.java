package com.melsatra.insta360.sdk.render.renderer.screen;

import android.opengl.GLES20;

import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;

/**
 * How the surface is split into layers, each drawing the renderer's scene into its own viewport.
 * Layer rectangles use GL's bottom-left origin.
 */
public abstract class BaseScreen {

    protected int mWidth;
    protected int mHeight;
    protected int mViewportOffsetX;
    protected int mViewportOffsetY;
    protected List<RenderLayer> mRenderLayers = new ArrayList<>();
    protected ScreenChangeListener mScreenChangeListener;

    /**
     * One viewport of the screen.
     */
    public static class RenderLayer {
        public int x;
        public int y;
        public int width;
        public int height;

        public RenderLayer(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public boolean isVisible() {
            return width > 0 && height > 0;
        }
    }

    /**
     * Told when the screen switches between normal and VR display.
     */
    public interface ScreenChangeListener {
        void onChanged(int newDisplayMode);
    }

    public List<RenderLayer> getRenderLayers() {
        return mRenderLayers;
    }

    /**
     * @return 0 for a normal screen, 1 for a VR one; strategies pick their values by it
     */
    public int getScreenType() {
        return 0;
    }

    /**
     * Subclasses rebuild their layers here, after calling this.
     */
    public void onSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void onRenderBefore(int index, BasePanoRenderer renderer, RenderLayer renderLayer, Camera camera) {
        GLES20.glViewport(renderLayer.x + mViewportOffsetX, renderLayer.y + mViewportOffsetY, renderLayer.width, renderLayer.height);
        camera.setProjectionMatrix(renderLayer.width, renderLayer.height);
    }

    /**
     * Draws what the renderer's model scene holds now, which during a capture is the captured
     * model rather than the renderer's own.
     */
    public void onRender(int index, BasePanoRenderer renderer, RenderLayer renderLayer, Material material) {
        if (!renderLayer.isVisible()) {
            return;
        }
        Camera camera = renderer.getRenderModelScene().getCamera();
        Matrix4 projection = camera.getProjectionMatrix();
        Matrix4 view = camera.getViewMatrix();
        for (Object3D child : renderer.getRenderModelScene().getChildrenCopy()) {
            child.render(camera, projection, view, null, material);
        }
    }

    public void onRenderAfter(int index) {
    }

    public void release() {
        mScreenChangeListener = null;
        mRenderLayers = new ArrayList<>();
    }

    public void setOnScreenChangedListener(ScreenChangeListener listener) {
        mScreenChangeListener = listener;
    }
}
