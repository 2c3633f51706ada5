/*
 * Holds one queued thumbnail export, pairing its export settings with the callback that hears the
 * outcome.
 */
package insta360.melsatra.com.sdk.support.thumbnail;

import insta360.melsatra.com.sdk.support.export.ExportParams;

public class ExportThumbnailParams {

    public ExportParams mExportParams;
    /**
     * May be null; the generator then skips notification for this task.
     */
    public ThumbnailGenerator.IGenerateThumbnailCallback mGenerateThumbnailCallback;

    public ExportThumbnailParams(ExportParams exportParams, ThumbnailGenerator.IGenerateThumbnailCallback callback) {
        mExportParams = exportParams;
        mGenerateThumbnailCallback = callback;
    }

    @Override
    public String toString() {
        return "ExportThumbnailParams{" +
               "mExportParams=" + mExportParams +
               ", mGenerateThumbnailCallback=" + mGenerateThumbnailCallback +
               '}';
    }
}
