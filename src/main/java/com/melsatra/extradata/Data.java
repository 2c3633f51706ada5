/*
 * Holds the JSON object of a version 2 extra data region in plain public fields that Gson fills
 * and writes by field name. The top level has the version and file type, with nested Info and
 * ExtraData blocks; the nested classes are static, so Gson can build them without an enclosing
 * instance.
 */
package com.melsatra.extradata;

/**
 * The json of a version 2 (AIR) extra data region, read and written with Gson.
 */
public class Data {
    public int version;
    public String fileType;
    public Info info;
    public ExtraData extraData;

    public static class Info {
        public Orientation orientation;
        public String serialNumber;
        public long creationTime;
        public long exportTime;
        public String ip;
        public String cameraType;
        public String fwVersion;
        public String offset;
        public Gps gps;
        public Gyro gyro;
    }

    public static class ExtraData {
        public String filter;
        public String beFilter;
        public boolean rmPurple;
        public Euler euler;
        public boolean gyroEnabled;
        public boolean eulerEnabled;
    }
}
