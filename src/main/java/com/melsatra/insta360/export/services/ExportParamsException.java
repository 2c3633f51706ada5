package com.melsatra.insta360.export.services;

/**
 * An export was started with missing or invalid parameters.
 */
public class ExportParamsException extends Exception {

    public ExportParamsException(String message) {
        super(message);
    }
}
