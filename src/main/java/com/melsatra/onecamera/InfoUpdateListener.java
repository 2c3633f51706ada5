package com.melsatra.onecamera;

/**
 * Replies to the camera's requests and its notifications. onCameraInfoNotify carries a type, an
 * error code and the reply object of that type.
 */
public interface InfoUpdateListener {

    void onRecordFpsUpdate(int fps);

    void onLivePushStarted(String url);

    void onCameraInfoNotify(int type, int error, Object obj);
}
