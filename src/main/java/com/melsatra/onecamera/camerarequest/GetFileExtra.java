package com.melsatra.onecamera.camerarequest;

/**
 * Request for one block of a file's extra data. extra_type: 1 metadata, 2 thumbnail, 3 gyro,
 * 4 exposure time, 5 ext thumbnail.
 */
public class GetFileExtra {

    public String uri;

    public int extra_type;

    public GyroOptionIndexRange mGyroOptionIndexRange;

    public GyroOptionTimeRange mGyroOptionTimeRange;
}
