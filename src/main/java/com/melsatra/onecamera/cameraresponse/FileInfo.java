/*
 * Describes one file as a URL plus a byte array of extra information. Both fields are public,
 * while both setters are private.
 */
package com.melsatra.onecamera.cameraresponse;

public class FileInfo {

    /**
     * 扩展信息
     */
    public byte[] extraData;
    public String mUrl;

    /**********************************************set**********************************************/

    private void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    private void setUrl(String url) {
        mUrl = url;
    }

}
