package com.melsatra.onecamera.cameraresponse;

/**
 * Capture state the camera notifies: 0 idle, 1 record, 3 interval shooting, 4 capture, 5 HDR
 * capture, 7 bullet time, 8 options changed.
 */
public class CameraCaptureStatus {

    public int state;

    public long capture_time;
}
