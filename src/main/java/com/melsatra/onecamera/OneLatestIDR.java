package com.melsatra.onecamera;

/**
 * The latest IDR frame of the preview stream, with the stream's SPS and PPS in front of it.
 */
public class OneLatestIDR {

    public byte[] data;

    public int offset;

    public int size;

    public long timestampNs;
}
