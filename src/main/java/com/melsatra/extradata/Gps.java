/*
 * Holds a capture position as latitude, longitude and altitude, converted to and from the 24-byte
 * little-endian form through Euler's packing helpers. It implements Serializable, unlike Euler and
 * Orientation.
 */
package com.melsatra.extradata;

import java.io.Serializable;

import okio.ByteString;

/**
 * Where the media was taken: latitude, longitude and altitude, stored as three little-endian
 * doubles.
 */
public class Gps implements Serializable {
    private double latitude;
    private double longitude;
    private double altitude;

    public static Gps create(ByteString bytes) {
        // Reads at most three doubles; with fewer than 24 bytes the missing coordinates stay 0, so
        // 8 bytes set only the latitude.
        double[] values = Euler.toDoubles(bytes, 3);
        Gps gps = new Gps();
        gps.latitude = values[0];
        gps.longitude = values[1];
        gps.altitude = values[2];
        return gps;
    }

    public ByteString toByteString() {
        return Euler.toByteString(latitude, longitude, altitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }
}
