/*
 * Wraps a GPUImageFilter as a Rajawali effect pass so it can run inside a post-processing chain.
 * On the first render call it initializes the filter and builds full-screen quad buffers. Each
 * later call forwards any pending size to the filter, clears the target, and draws the source
 * texture through the filter into either mTargetFb or destTarget. onDestroy queues teardown on the
 * renderer, after which released stops every further filter call. setRotated forwards the flag to
 * the filter, or to the last merged filter when it is a group.
 */
package com.melsatra.insta360.sdk.render.renderer.filter;

import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageFilterGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import org.rajawali3d.postprocessing.APass;
import org.rajawali3d.postprocessing.IPass;
import org.rajawali3d.primitives.ScreenQuad;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;

public class RajawaliFilterAdapter extends APass {
    /**
     * initialized makes filter init and buffer setup happen once; sizeChanged is raised by setSize
     * and consumed in render, so onOutputSizeChanged runs inside the render call.
     */
    private boolean initialized = false;
    private boolean sizeChanged = false;
    private RajawaliRenderer renderer;

    protected GPUImageFilter gpuFilter;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    /**
     * Set by the teardown task; once true, render makes no calls into the filter.
     */
    protected boolean released = false;

    protected String filterName;

    public RajawaliFilterAdapter(RajawaliRenderer renderer, GPUImageFilter filter) {
        // An EFFECT pass that needs a buffer swap, does not clear through the base pass, and
        // starts enabled with on-screen output.
        mPassType = IPass.PassType.EFFECT;
        mNeedsSwap = true;
        mClear = false;
        mEnabled = true;
        mRenderToScreen = true;
        this.gpuFilter = filter;
        this.renderer = renderer;
    }

    public GPUImageFilter getFilter() {
        return gpuFilter;
    }

    /**
     * Four clip-space corners ordered bottom-left, bottom-right, top-left, top-right, each paired
     * with the texture coordinate at the same index. Buffers are direct and in native byte order
     * at 4 bytes per float, and position is reset to 0 so reads start at the first vertex.
     */
    private void initBuffers() {
        float[] vertices = new float[]{
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f
        };
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        float[] coord = new float[]{
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f
        };

        texCoordBuffer = ByteBuffer.allocateDirect(coord.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(coord);
        texCoordBuffer.position(0);
    }

    @Override
    public void render(RajawaliScene scene, RajawaliRenderer renderer, ScreenQuad screenQuad,
                       RenderTarget destTarget, RenderTarget sourceTarget, long elapsedTime,
                       double deltaTime) {
        // Blocks until all earlier GL commands finish before the filter reads the source texture.
        GLES20.glFinish();
        if (!initialized) {
            initialized = true;
            // If teardown has already run, init is skipped but the buffers are still built.
            if (!released) {
                gpuFilter.init();
            }
            initBuffers();
        }
        if (sizeChanged && gpuFilter != null) {
            sizeChanged = false;
            if (!released) {
                gpuFilter.onOutputSizeChanged(mWidth, mHeight);
            }
        }
        if (gpuFilter != null && initialized) {
            // With on-screen output, the pass's own framebuffer is bound and default framebuffer 0
            // is restored afterwards; otherwise destTarget handles its own bind and unbind.
            if (mRenderToScreen) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFb);
                clearFramebuffer();
                if (!released) {
                    gpuFilter.setTargetFb(mTargetFb);
                }
                if (!released) {
                    gpuFilter.onDraw(sourceTarget.getTexture().getTextureId(), vertexBuffer, texCoordBuffer);
                }
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            } else {
                destTarget.bind();
                clearFramebuffer();
                if (!released) {
                    gpuFilter.setTargetFb(destTarget.getFrameBufferHandle());
                }
                if (!released) {
                    gpuFilter.onDraw(sourceTarget.getTexture().getTextureId(), vertexBuffer, texCoordBuffer);
                }
                destTarget.unbind();
            }
        }
    }

    /**
     * Clears to opaque white with depth, then disables culling, blending, depth test and scissor,
     * enables all color, depth and stencil writes, and clears again including stencil. The filter
     * therefore always draws onto a fresh target with a known GL state.
     */
    private void clearFramebuffer() {
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glDepthMask(true);
        GLES20.glClearDepthf(1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(true);
        GLES20.glStencilMask(0xFFFFFFFF);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
    }

    @Override
    public void setRotated(boolean rotated) {
        super.setRotated(rotated);
        Log.i("RajawaliFilterAdapter", "yRotated:" + rotated);
        GPUImageFilter innerFilter = gpuFilter;
        // A group with at least one merged filter forwards the flag only to its last merged
        // filter; any other filter receives it directly.
        if (innerFilter instanceof GPUImageFilterGroup
                && ((GPUImageFilterGroup) innerFilter).getMergedFilters().size() > 0) {
            List<GPUImageFilter> filters = ((GPUImageFilterGroup) innerFilter).getMergedFilters();
            innerFilter = filters.get(filters.size() - 1);
        }
        innerFilter.setRotated(rotated);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        sizeChanged = true;
    }

    @Override
    public void onDestroy() {
        if (renderer != null) {
            // released is raised before destroy so any later render skips the filter; with no
            // renderer set, nothing is torn down.
            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    // release the filter on the render thread
                    released = true;
                    gpuFilter.destroy();
                    gpuFilter = null;
                    vertexBuffer = null;
                    texCoordBuffer = null;
                    renderer = null;
                }
            });
        }
    }

    public void setName(String name) {
        filterName = name;
    }

    @Override
    public String getName() {
        // Falls back to the base pass name when no name has been set.
        return filterName != null ? filterName : super.getName();
    }
}
