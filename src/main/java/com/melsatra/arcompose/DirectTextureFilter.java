package com.melsatra.arcompose;

/**
 * A filter that draws each decoded texture into the framebuffer bound at the time of the call.
 */
public interface DirectTextureFilter extends BaseTextureFilter {
    /**
     * @param frameTimestamp presentation time of the frame, in us
     * @return 0 on success
     */
    int filterToCurrentFb(int texId, long frameTimestamp);
}
