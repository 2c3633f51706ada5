package com.melsatra.arcompose;

/**
 * One encoded video packet of a camera stream. flags carries MediaCodec.BUFFER_FLAG_KEY_FRAME;
 * csd holds the SPS/PPS that a decoder needs before the first packet.
 */
public class ImageData {
    public byte[] data;
    public int data_offset;
    public int data_size;
    public int flags;
    public float[] gyroMatrix;
    public long timestampNs;
    public byte[] csd;
}
