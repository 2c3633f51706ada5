package com.melsatra.insta360.arutils.source;

/**
 * What a source hands the renderer: a picture file, a decoded bitmap, a video file, a live stream
 * or a texture that the caller fills.
 */
public enum SOURCE_TYPE {
    IMAGE, BITMAP, VIDEO, LIVE_STREAM, TEXTURE
}
