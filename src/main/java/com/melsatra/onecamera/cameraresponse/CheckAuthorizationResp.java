/*
 * Holds the reply to an authorization check: the request ID it answers, an error code and a state
 * value. The fields are written only through private setters and read through public getters, so
 * code outside the class can read the values but cannot change them.
 */
package com.melsatra.onecamera.cameraresponse;

public class CheckAuthorizationResp {

    private int errorCode;

    private long requestID;

    /**
     * 授权状态
     */
    private int state;

    /**********************************************set**********************************************/

    private void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    private void setState(int state) {
        this.state = state;
    }

    /**********************************************get**********************************************/

    public long getRequestID() {
        return requestID;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getState() {
        return state;
    }
}
