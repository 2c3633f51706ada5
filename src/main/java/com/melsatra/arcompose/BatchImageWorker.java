/*
 * Wraps a native image worker that processes submitted BatchTask sources into encoded images,
 * keeping Java-side bookkeeping of the tasks in flight. The constructor creates and prepares the
 * native worker from an initial task, whose settings also seed every filter. submit() records each
 * task under its native id in mRunningTasks. Completions, filter setup and per-frame filtering
 * come back from the native side through the private callbacks, which look tasks up by that id. A
 * task reaches the callback only while it is still in the list, and leaves the list when it is
 * reported.
 */
package com.melsatra.arcompose;

import com.melsatra.nativeutils.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;

public class BatchImageWorker {
    private static final String TAG = "BatchImageWorkerJava";
    static {
        NativeLibsLoader.load();
    }

    private long mNativeInstance;
    private long mNativeContext;
    private BatchTask mFilterInitInfo;
    private TaskCallback mTaskCallback;
    private final LinkedList<BatchTask> mRunningTasks = new LinkedList<>();
    private boolean mReleased;

    public interface TaskCallback {
        void onTaskComplete(BatchImageWorker worker, BatchTask task, int error, byte[] jpegData);
    }

    /**
     * Bridges native filter callbacks to the BatchImageFilter made by the initial task; the
     * pipeline info built in onInit is passed to every later call.
     */
    private static class AdapterFilter {
        private BatchImageFilter mFilter;
        private BatchTask mFilterInitInfo;
        private BatchPipelineInfo mPipelineInfo;
        private BatchImageWorker mWorker;

        public AdapterFilter(BatchTask filterInitInfo, BatchImageWorker worker) {
            mFilterInitInfo = filterInitInfo;
            mWorker = worker;
        }

        private int onInit(int width, int height, boolean isOES, int filterRenderFBO, boolean needReverse) {
            Log.i(TAG, String.format(Locale.getDefault(),
                    "onInit: textureWidth=%d, textureHeight=%d, isOesTexture=%b, filterRenderFBO=%d, renderResultNeedReverse=%b",
                    width, height, isOES, filterRenderFBO, needReverse));
            mPipelineInfo = new BatchPipelineInfo(width, height, isOES, filterRenderFBO, needReverse);
            // A new filter is created on each init, so each native filter context gets its own
            // instance.
            mFilter = mFilterInitInfo.onCreateNewImageFilter();
            return mFilter.init(mFilterInitInfo, mPipelineInfo);
        }

        private void onDeinit() {
            mFilter.deInit(mFilterInitInfo, mPipelineInfo);
            mFilter = null;
        }

        private int onFilter(int taskId, int texId, long timestampUs) {
            BatchTask task = mWorker.getTask(taskId);
            // A task already completed or cancelled is skipped with result 0.
            if (task == null) {
                Log.i(TAG, "onFilter, task not found, task id: " + taskId);
                return 0;
            }
            BatchData data = new BatchData(task, texId, timestampUs);
            return mFilter.filter(mFilterInitInfo, mPipelineInfo, data);
        }
    }



    public BatchImageWorker(BatchTask initTask, TaskCallback taskCallback) throws
            WorkerCreateException {
        mFilterInitInfo = initTask;
        mTaskCallback = taskCallback;
        nativeCreate(initTask.path, initTask.pos, initTask.targetFormat, initTask.targetWidth,
                initTask.targetHeight, initTask.quality);
        // A non-zero prepare result frees the native side before throwing, so no native instance
        // outlives a failed constructor.
        int error = nativePrepare();
        if (error != 0) {
            nativeRelease();
            throw new WorkerCreateException(error);
        }
    }

    public void release() {
        if (mReleased) {
            return;
        }
        Log.i(TAG, "release: " + this);
        mReleased = true;
        nativeRelease();
    }

    public int submit(BatchTask task) {
        if (mReleased) {
            Log.e(TAG, "Batch image worker has released: " + this);
            throw new RuntimeException("Batch image worker has released");
        }
        // Negative native results are returned as the error; on success the task is tracked under
        // its native id and 0 is returned.
        int taskId = nativeSubmit(task.path, task.pos);
        if (taskId < 0) {
            Log.e(TAG, "failed submit task: " + task + ", err: " + taskId);
            return taskId;
        }
        task.id = taskId;
        synchronized (mRunningTasks) {
            mRunningTasks.add(task);
        }
        return 0;
    }

    public void cancelAllQueueingTasks() {
        if (mReleased) {
            Log.e(TAG, "Batch image worker has released: " + this);
            throw new RuntimeException("Batch image worker has released");
        }
        Log.i(TAG, "cancel all queueing tasks");
        nativeCancelAllQueueing();
        synchronized (mRunningTasks) {
            for (BatchTask task : mRunningTasks) {
                // Every tracked task is reported with error -231 under the lock and the list is
                // emptied, so later native completions for those ids find no task and are dropped.
                mTaskCallback.onTaskComplete(this, task, -231, null);
            }
            mRunningTasks.clear();
        }
    }

    public BatchTask getTask(int taskId) {
        synchronized (mRunningTasks) {
            for (BatchTask task : mRunningTasks) {
                if (task.id == taskId) {
                    return task;
                }
            }
        }
        return null;
    }

    private void onTaskComplete(int taskId, int error, byte[] jpegData) {
        BatchTask task = getTask(taskId);
        if (task == null) {
            Log.i(TAG, "task not found, task id: " + taskId);
            return;
        }
        // Removal is checked again under the lock because a cancel may have reported and cleared
        // the task since the lookup, which prevents a second callback.
        synchronized (mRunningTasks) {
            if (!mRunningTasks.remove(task)) {
                return;
            }
        }
        mTaskCallback.onTaskComplete(this, task, error, jpegData);
    }

    /**
     * Reached from the native worker; every filter is given the initial task's settings.
     */
    private Object onCreateFilter() {
        return new AdapterFilter(mFilterInitInfo, this);
    }

    private void onWorkerState(int state) {

    }

    private native void nativeCreate(String path, double pos, String format, int width, int height,
                                     int quality);

    private native void nativeRelease();

    private native int nativeSubmit(String path, double pos);

    private native void nativeCancelAllQueueing();

    private native int nativePrepare();

    public class WorkerCreateException extends IOException {
        private int mError;

        public WorkerCreateException(int error) {
            super("Failed create BatchImageWorker: " + error);
            mError = error;
        }

        public int getErrorCode() {
            return mError;
        }
    }
}
