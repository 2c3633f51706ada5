/*
 * Collects the settings a stream start needs through plain setters that store their argument and
 * check nothing. The fields are package-private and have no getters, so only code in
 * com.melsatra.onecamera reads them.
 */
package com.melsatra.onecamera;

import com.melsatra.arcompose.GyroType;
import com.melsatra.onecamera.camerarequest.AudioParam;
import com.melsatra.onecamera.camerarequest.VideoParam;

/**
 * What a preview or live stream is started with.
 */
public class StartStreamingParam {

    /**
     * A field that is never set keeps its Java default: false, 0 or null.
     */
    boolean mDualStream;
    GyroType mGyroType;
    VideoParam mFirstVideoParam;
    VideoParam mSecVideoParam;
    AudioParam mAudioParam;
    int mPreviewNum;

    public void setDualStream(boolean dualStream) {
        mDualStream = dualStream;
    }

    public void setGyroType(GyroType gyroType) {
        mGyroType = gyroType;
    }

    public void setFirstVideoParam(VideoParam videoParam) {
        mFirstVideoParam = videoParam;
    }

    public void setSecVideoParam(VideoParam videoParam) {
        mSecVideoParam = videoParam;
    }

    public void setAudioParam(AudioParam audioParam) {
        mAudioParam = audioParam;
    }

    public void setPreviewNum(int previewNum) {
        mPreviewNum = previewNum;
    }
}
