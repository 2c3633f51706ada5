package com.melsatra.onecamera.camerarequest;

/**
 * Request for the camera's file list: media_type 1 photos, 2 videos, any other value all files;
 * at most limit paths from index start.
 */
public class GetFileList {

    public int media_type;

    public int limit;

    public int start;
}
