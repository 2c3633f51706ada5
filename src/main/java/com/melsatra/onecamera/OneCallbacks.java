package com.melsatra.onecamera;

import com.melsatra.onecamera.cameraresponse.TakePictureResponse;
import com.melsatra.onecamera.cameraresponse.VideoResult;

/**
 * What the camera reports about its connection, captures and recordings. Calls come on the handler
 * the camera was created with.
 */
public interface OneCallbacks {

    void onOpenComplete();

    void onError(int errorCode, int otherError, String description);

    void onDetached();

    void onStillImageCaptured(int errorCode, String path);

    void onPhotoCaptured(int errorCode, String path);

    void onStillImageWithStorageNotify(TakePictureResponse takePictureResponse);

    void onRecordError(int errorCode, RecordType recordType, String path);

    void onRecordComplete(RecordType recordType, String path);

    void onRecordVideoStateNotify(int state, VideoResult result);

    void onTimelapseNotify(int state, VideoResult result);

    /**
     * State 0: the link is up; 1: the link failed.
     */
    void onUsbState(int state, int error);

    void onUsbSpeedTest(String bitPerS);
}
