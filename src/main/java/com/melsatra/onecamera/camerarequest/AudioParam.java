package com.melsatra.onecamera.camerarequest;

/**
 * Audio settings of a stream: codec 0 raw, 1 ADTS.
 */
public class AudioParam {

    public int codec;

    public boolean enable;

    public int sampleRate;

    public int bitrate;
}
