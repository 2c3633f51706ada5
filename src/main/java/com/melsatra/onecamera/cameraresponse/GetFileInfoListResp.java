/*
 * Holds the reply to a file information query: request ID, error code and a list of FileInfo
 * entries. All fields are public; only the request ID setter is private.
 */
package com.melsatra.onecamera.cameraresponse;

import java.util.List;

public class GetFileInfoListResp {

    public long requestID;

    public int errorCode;

    public List<FileInfo> mFileInfoList;

    /**********************************************set**********************************************/

    private void setRequestID(long requestID) {
        this.requestID = requestID;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setFileInfoList(List<FileInfo> fileInfoList) {
        mFileInfoList = fileInfoList;
    }

}
