package com.melsatra.arplayer.Codec;

/**
 * What the native decoder tells of an output buffer (FFCodec copies it into a
 * MediaCodec.BufferInfo).
 */
public class BufferInfo {
    public int flags;
    public int offset;
    public int size;
    public long presentationTimeUs;
}
