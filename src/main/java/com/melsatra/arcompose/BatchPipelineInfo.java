package com.melsatra.arcompose;

/**
 * The GL set-up of a {@link BatchImageWorker}: size and kind of the decoded texture, and the
 * framebuffer the filter draws into before the result is encoded.
 */
public class BatchPipelineInfo {
    public final int width;
    public final int height;
    public final boolean isOesTexture;
    public final int filterRenderFBO;
    public final boolean renderResultNeedReverse;

    public BatchPipelineInfo(int width, int height, boolean isOesTexture, int filterRenderFBO,
                             boolean renderResultNeedReverse) {
        this.width = width;
        this.height = height;
        this.isOesTexture = isOesTexture;
        this.filterRenderFBO = filterRenderFBO;
        this.renderResultNeedReverse = renderResultNeedReverse;
    }
}
