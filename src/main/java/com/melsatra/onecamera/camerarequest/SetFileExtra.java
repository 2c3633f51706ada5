package com.melsatra.onecamera.camerarequest;

/**
 * Request to write one block of a file's extra data. extra_type: 1 metadata, 2 thumbnail.
 */
public class SetFileExtra {

    public byte[] data;

    public int extra_type;

    public String uri;
}
