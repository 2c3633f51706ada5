/*
 * Holds the reply to a current capture status query: request ID, error code and a
 * CameraCaptureStatus. The fields are public for reading, while the setters are private.
 */
package com.melsatra.onecamera.cameraresponse;

public class GetCurrentCaptureStatusResp {

    public long requestID;

    public int errorCode;

    public CameraCaptureStatus status;

    /**********************************************set**********************************************/

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    private void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    private void setStatus(CameraCaptureStatus captureStatus) {
        this.status = captureStatus;
    }

}
