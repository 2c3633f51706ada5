package com.melsatra.arvmedia.previewer;

/**
 * Where a timeline preview is: the time on the timeline (ms).
 */
public class PlayPosition {
    private final long mMediaTime;

    public PlayPosition(long mediaTime) {
        mMediaTime = mediaTime;
    }

    public long getMediaTime() {
        return mMediaTime;
    }
}
