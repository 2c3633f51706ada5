package com.melsatra.arveditor.filter;

/**
 * Renders each decoded frame of an editor strategy into the encoder's framebuffer; called on the
 * editor's GL thread.
 */
public interface TextureFilter {
    /**
     * @param isOes whether the decoded textures are external OES textures
     * @param targetFbo framebuffer the result goes to
     * @param rotate whether the encoder reads the framebuffer upside down
     * @return 0 on success
     */
    int init(int inputWidth, int inputHeight, boolean isOes, int targetFbo, boolean rotate);

    /**
     * @return 0 on success
     */
    int filter(Frame frame);

    void deinit();

    class Frame {
        public int textureId;
        /** presentation time in the source file, ms */
        public long rawPtsMs;
        /** presentation time in the output, us */
        public long ptsUs;
    }
}
