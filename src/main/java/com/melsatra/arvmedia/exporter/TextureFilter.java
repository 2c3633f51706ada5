package com.melsatra.arvmedia.exporter;

/**
 * Renders each decoded frame of an export into the encoder's framebuffer; called on the
 * exporter's GL thread.
 */
public interface TextureFilter {
    /**
     * @param srcW size of the decoded texture
     * @param w size of the output
     * @param defaultFb framebuffer the result goes to
     * @param yRotated whether the encoder reads the framebuffer upside down
     * @return 0 on success
     */
    int init(int srcW, int srcH, int w, int h, boolean isOes, int defaultFb, boolean yRotated);

    /**
     * @return 0 on success
     */
    int filter(Frame frame);

    void deinit();

    class Frame {
        public int textureId;
        /** texture of the second stream of a dual-stream file, else 0 */
        public int secTextureId;
        /** presentation time in the source file, ms */
        public long rawPtsMs;
        public boolean waterMarkOff;
        /** motion blur: whether this frame is one that is encoded */
        public boolean renderTarget;
        /** motion blur: index of this frame among those blended into one output frame */
        public int blurIndex;
    }
}
