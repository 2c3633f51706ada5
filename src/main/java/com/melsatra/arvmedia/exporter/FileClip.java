package com.melsatra.arvmedia.exporter;

/**
 * A range of a media file (two urls for a dual-stream file), with its speed changes.
 */
public class FileClip {
    private String[] mUrl;
    private long mStartMs;
    private long mEndMs;
    private TimeScale[] mTimeScales;

    public String[] getmUrl() {
        return mUrl;
    }

    public void setmUrl(String[] url) {
        mUrl = url;
    }

    public long getmStartMs() {
        return mStartMs;
    }

    public void setmStartMs(long startMs) {
        mStartMs = startMs;
    }

    public long getmEndMs() {
        return mEndMs;
    }

    public void setmEndMs(long endMs) {
        mEndMs = endMs;
    }

    public TimeScale[] getmTimeScales() {
        return mTimeScales;
    }

    public void setmTimeScales(TimeScale[] timeScales) {
        mTimeScales = timeScales;
    }

    /**
     * A part of the clip whose duration is multiplied by factor (2 plays it at half speed).
     */
    public static class TimeScale {
        private long mStartTimeMs;
        private long mEndTimeMs;
        private double mFactor;

        public long getStartTimeMs() {
            return mStartTimeMs;
        }

        public void setStartTimeMs(long startTimeMs) {
            mStartTimeMs = startTimeMs;
        }

        public long getEndTimeMs() {
            return mEndTimeMs;
        }

        public void setEndTimeMs(long endTimeMs) {
            mEndTimeMs = endTimeMs;
        }

        public double getFactor() {
            return mFactor;
        }

        public void setFactor(double factor) {
            mFactor = factor;
        }
    }
}
