package com.melsatra.onecamera.cameraresponse;

/**
 * Notification of a picture taken on the camera.
 */
public class TakePictureResponse {
}
