package com.melsatra.insta360.sdk.render.player.bgm;

/**
 * Background music played along with a video, on the video's media time in ms.
 */
public interface IBGMController {

    void setDataSource(String filePath, double volume, long offsetMs);

    void setWeight(double weight);

    void start(long mediaTimeMs);

    void seekTo(long mediaTimeMs);

    void pause();
}
