package com.melsatra.insta360.export.services;

/**
 * A running export as ExportService keeps it in its task map.
 */
public interface ITask {

    /**
     * Asks the task to stop; it reports the cancel itself.
     */
    void cancel();
}
