package com.melsatra.onecamera.cameraresponse;

/**
 * Reply to a read of a file's extra data; extraData is null when the file has none of that type.
 */
public class GetFileExtraResp {

    public long requestID;

    public byte[] extraData;
}
