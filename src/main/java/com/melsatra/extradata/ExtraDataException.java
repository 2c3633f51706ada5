package com.melsatra.extradata;

/**
 * The extra data region of a source is damaged or of an unknown version.
 */
public class ExtraDataException extends Exception {
    public ExtraDataException(String message) {
        super(message);
    }
}
