package com.melsatra.onecamera.cameraresponse;

import com.melsatra.onecamera.Options;

/**
 * Reply to a get-all-options request.
 */
public class GetOptionsResp {

    public long requestID;

    public Options result;
}
