/*
 * Carries the result of a request to open the camera's WiFi module. It holds the request ID it
 * answers and an error code, both set and read through public accessors that do no checking.
 */
package com.melsatra.onecamera.cameraresponse;

/**
 * 打开相机WIFI模块
 */
public class OpenCameraWifiResp {

    private long requestID;

    private int errorCode;

    /**********************************************set**********************************************/

    public void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**********************************************get**********************************************/

    public long getRequestID() {
        return requestID;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
