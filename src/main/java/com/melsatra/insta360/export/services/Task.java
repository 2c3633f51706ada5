/*
 * Base for the export tasks that send broadcasts tagged with a task id. Progress and file-size
 * broadcasts can be sent any number of times. Finish, cancel and error all pass through one
 * synchronized gate, so only the first of them reaches ExportManager. Subclasses must set mContext
 * before calling any send method.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the tasks that ExportService runs on its executors. It reports to ExportManager through
 * the service's broadcasts; of finish, cancel and error only the first is sent.
 */
public abstract class Task implements ITask, Runnable {

    /**
     * Every send method reads this, and this class never assigns it, so a subclass must set it
     * first.
     */
    protected Context mContext;
    /**
     * Set by the first finish, cancel or error and never cleared.
     */
    private boolean mSendFlag;

    @Override
    public void run() {
    }

    protected void sendProgress(String id, float progress) {
        Intent intent = newIntent(ExportService.ACTION_PROGRESS, id);
        intent.putExtra(ExportService.KEY_PROGRESS, progress);
        mContext.sendBroadcast(intent);
    }

    protected void sendFileSizeChanged(String id, String path, long size) {
        Intent intent = newIntent(ExportService.ACTION_SIZE_CHANGED, id);
        intent.putExtra(ExportService.KEY_FILE, path);
        intent.putExtra(ExportService.KEY_FILE_SIZE, size);
        mContext.sendBroadcast(intent);
    }

    protected void sendFinish(String id) {
        sendOnce(newIntent(ExportService.ACTION_FINISH, id));
    }

    protected void sendCancel(String id) {
        sendOnce(newIntent(ExportService.ACTION_CANCEL, id));
    }

    protected void sendError(String id, int error) {
        Intent intent = newIntent(ExportService.ACTION_ERROR, id);
        intent.putExtra(ExportService.KEY_ERROR, error);
        sendOnce(intent);
    }

    /**
     * Synchronized so that a cancel on one thread and the end of the run on another cannot both
     * find the flag unset.
     */
    private synchronized void sendOnce(Intent intent) {
        if (!mSendFlag) {
            mSendFlag = true;
            mContext.sendBroadcast(intent);
        }
    }

    private Intent newIntent(String action, String id) {
        Intent intent = new Intent(action);
        intent.putExtra(ExportService.KEY_ID, id);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(mContext.getPackageName());
        return intent;
    }
}
