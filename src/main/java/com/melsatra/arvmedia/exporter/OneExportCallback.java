package com.melsatra.arvmedia.exporter;

/**
 * Receives the end of a {@link OneExport}.
 */
public interface OneExportCallback {
    /**
     * @param state 0 error, 1 canceled, 2 complete
     * @param error set for state 0 only
     */
    void onExportStateNotify(int state, ExportError error);
}
