package com.melsatra.insta360.export.services;

/**
 * Receives the outcome of an enqueued export, on the handler given to ExportManager. Each id gets
 * exactly one of onComplete, onCancel or onError.
 */
public interface OnExportListener {

    void onComplete(String id);

    void onCancel(String id);

    void onError(String id, int errorCode);

    /**
     * Progress from 0 to 100.
     */
    void onProgress(String id, int progress);

    void onFileSizeChanged(String id, String path, long fileSize);
}
