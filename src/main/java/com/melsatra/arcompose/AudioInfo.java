package com.melsatra.arcompose;

/**
 * Format of an encoded audio stream; csd0 is the codec specific data (AAC AudioSpecificConfig).
 */
public class AudioInfo {
    public int sampleRate;
    public int channelCount;
    public byte[] csd0;
}
