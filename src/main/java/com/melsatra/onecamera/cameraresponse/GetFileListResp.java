/*
 * Holds the reply to a file list query: request ID, error code and a list of file URIs as strings.
 * All fields are public; only the error code setter is public.
 */
package com.melsatra.onecamera.cameraresponse;

import java.util.List;

public class GetFileListResp {

    public long requestID;

    public int errorCode;

    public List<String> mUriList;

    /**********************************************set**********************************************/

    private void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    private void setUri(List<String> list) {
        this.mUriList = list;
    }

}
