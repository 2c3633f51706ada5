package com.melsatra.arcompose;

/**
 * One encoded audio access unit with its System.nanoTime() based timestamp.
 */
public class AudioData {
    public byte[] data;
    public int dataOffset;
    public int dataSize;
    public long timestampNsSysClock;
}
