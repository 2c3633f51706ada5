package com.melsatra.arvmedia;

/**
 * One clip of a timeline: its file (two urls for a dual-stream recording), the part of it that
 * plays (startTime to endTime, ms of the file) and the sections of that part played at another
 * speed.
 */
public class MediaItem {
    public String[] fileUrl;
    public long startTime;
    public long endTime;
    public MediaSpeedSection[] speedSections;
}
