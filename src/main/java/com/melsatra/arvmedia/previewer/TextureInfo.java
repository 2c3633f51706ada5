package com.melsatra.arvmedia.previewer;

/**
 * The frame a VideoTexture took in: its time in the source file (ms) and, when the timeline
 * repeats a stretch, the timeline offset of the repeat (ms).
 */
public class TextureInfo {
    public long srcTime;
    public long repeatMediaTimeOffset;
}
