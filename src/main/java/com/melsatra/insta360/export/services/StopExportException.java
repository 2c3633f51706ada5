package com.melsatra.insta360.export.services;

/**
 * Thrown inside a task to leave its run early, on a cancel or a setting that cannot be used.
 */
public class StopExportException extends Exception {

    public StopExportException(String message) {
        super(message);
    }
}
