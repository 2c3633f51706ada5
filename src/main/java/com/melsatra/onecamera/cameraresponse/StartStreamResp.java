package com.melsatra.onecamera.cameraresponse;

/**
 * Reply to a start-streaming request.
 */
public class StartStreamResp {

    public long requestID;
}
