/*
 * Process-wide singleton that starts render export tasks, keeps them in a map keyed by increasing
 * integer ids, and polls their progress on the main thread. export() validates the parameters,
 * registers and starts a task, and starts polling unless it is already running. Each poll drops
 * tasks that are no longer alive, asks the running ones to report progress, and reposts itself at
 * the configured interval while any task is still alive.
 */
package com.melsatra.insta360.export2;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportManager {
    private static final String TAG = "ExportManager";
    private static ExportManager sInstance;

    private static final int DEFAULT_PROGRESS_NOTIFY_INTERVAL = 1000;

    /**
     * Incremented before use, so ids start at 1; export returns -1 only for rejected parameters.
     */
    private int mCurrentIndex;
    private Map<Integer, RenderExportTask> mTasks = new HashMap<>();
    private Handler mHandler;
    /**
     * Keeps export from posting a second polling runnable; cleared when a poll finds no live task,
     * so the next export restarts polling.
     */
    private boolean mIsPolling = false;
    private long mProgressNotifyInterval = DEFAULT_PROGRESS_NOTIFY_INTERVAL;

    public interface RenderExportCallback {
        void onProgressChange(int taskId, double progress);
        void onFileSizeChanged(int taskId, long fileSize);
        void onError(int taskId, RenderExportError error);
        void onComplete(int taskId, String outputPath);
        void onCanceled(int taskId);
    }

    private Runnable mProgressChangeRunnable = new Runnable() {
        @Override
        public void run() {
            filterTask();
            boolean isAlive = false;
            for (RenderExportTask task : mTasks.values()) {
                if (task != null && task.isRunning()) {
                    task.notifyProgress();
                }
                if (!isAlive && task.isAlive()) {
                    isAlive = true;
                }
            }
            // Polling continues only while some task is alive; otherwise it stops until export
            // starts it again.
            if (isAlive) {
                mIsPolling = true;
                mHandler.postDelayed(mProgressChangeRunnable, mProgressNotifyInterval);
            } else {
                mIsPolling = false;
            }
        }
    };

    private ExportManager() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized ExportManager getInstance() {
        if (sInstance == null) {
            sInstance = new ExportManager();
        }
        return sInstance;
    }

    public int export(Application app, ExportParam param, RenderExportCallback callback) {
        if (param == null || !param.check()) {
            Log.e(TAG, "export failed, param error");
            return -1;
        }
        mCurrentIndex++;
        RenderExportTask task = new RenderExportTask(app, param, callback, mHandler, mCurrentIndex);
        mTasks.put(mCurrentIndex, task);
        task.startExport();
        if (!mIsPolling) {
            mIsPolling = true;
            mHandler.postDelayed(mProgressChangeRunnable, mProgressNotifyInterval);
        }
        return mCurrentIndex;
    }

    /**
     * An unknown or already pruned id is ignored.
     */
    public void cancel(int taskId) {
        RenderExportTask task = mTasks.get(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Takes effect the next time the runnable is posted; a delay already pending keeps its old
     * length.
     */
    public void setProgressNotifyInterval(long progressNotifyInterval) {
        mProgressNotifyInterval = progressNotifyInterval;
    }

    /**
     * Collects ids first and removes them afterwards, so the map is not changed while its values
     * are being iterated.
     */
    private void filterTask() {
        List<Integer> deleteKeys = new ArrayList<>();
        for (RenderExportTask task : mTasks.values()) {
            if (!task.isAlive()) {
                deleteKeys.add(task.getId());
            }
        }
        for (int key : deleteKeys) {
            mTasks.remove(key);
        }
    }
}
