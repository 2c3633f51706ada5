package com.melsatra.onecamera.cameraresponse;

/**
 * Reply to a set-options request; result 0 means the options were applied.
 */
public class SetOptionsResp {

    public long requestID;

    public int result;
}
