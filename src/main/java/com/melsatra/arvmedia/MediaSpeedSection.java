package com.melsatra.arvmedia;

/**
 * A section of a clip (startTime to endTime, ms of the file) played at speed times the normal
 * rate.
 */
public class MediaSpeedSection {
    public long startTime;
    public long endTime;
    public double speed = 1;
}
