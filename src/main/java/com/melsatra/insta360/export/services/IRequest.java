package com.melsatra.insta360.export.services;

/**
 * What ExportManager and ExportService need to know of any export request: its id and how the
 * service shows it while it runs.
 */
public interface IRequest {

    String getId();

    /**
     * True when the service should run in the foreground with a notification.
     */
    boolean isForegroundTask();

    /**
     * Notification title; null means the application's name.
     */
    String notificationTitle();

    /**
     * Notification text; null means the library's default text.
     */
    String notificationContent();
}
