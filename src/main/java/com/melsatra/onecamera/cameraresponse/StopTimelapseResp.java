/*
 * Holds the result of stopping a timelapse: an error code and the resulting Video. Both are public
 * fields with private setters.
 */
package com.melsatra.onecamera.cameraresponse;

import com.melsatra.onecamera.cameranotification.Video;

public class StopTimelapseResp {

    public int error_code;

    public Video video;

    /**********************************************set**********************************************/

    private void setVideo(Video video) {
        this.video = video;
    }

    private void setError_code(int error_code) {
        this.error_code = error_code;
    }

}
