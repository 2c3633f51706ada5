package com.melsatra.onecamera.cameraresponse;

/**
 * Reply to a write of a file's extra data.
 */
public class SetFileExtraResp {

    public long requestID;
}
