package com.melsatra.onecamera;

/**
 * Kind of recording a record notification is about.
 */
public enum RecordType {
    NORMAL,
    TIMELAPSE
}
