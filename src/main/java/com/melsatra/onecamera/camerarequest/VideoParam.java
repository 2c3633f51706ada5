package com.melsatra.onecamera.camerarequest;

/**
 * Video settings of one stream.
 */
public class VideoParam {

    public int bitrate;

    public int fps;

    public boolean enableGyro;

    public int width;

    public int height;
}
