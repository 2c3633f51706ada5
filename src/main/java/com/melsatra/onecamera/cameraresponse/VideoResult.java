package com.melsatra.onecamera.cameraresponse;

/**
 * Result of a recording on the camera.
 */
public class VideoResult {
}
