package com.melsatra.insta360.playstate;

/**
 * A key state of a play-state animation: the view at a time of the video (milliseconds).
 */
public class PlayState extends StatePoint {
    private final long mTimeMs;

    public PlayState(long timeMs, double fov, double distance, double yaw, double pitch, double roll) {
        super(fov, distance, yaw, pitch, roll);
        mTimeMs = timeMs;
    }

    public long getTimeMs() {
        return mTimeMs;
    }
}
