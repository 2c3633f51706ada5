package com.melsatra.onecamera.cameraresponse;

/**
 * Reply to a delete-files request.
 */
public class DeleteFilesResp {

    public long requestID;
}
