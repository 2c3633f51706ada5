package com.melsatra.onecamera.cameranotification;

/**
 * A video the camera has finished writing.
 */
public class Video {
}
