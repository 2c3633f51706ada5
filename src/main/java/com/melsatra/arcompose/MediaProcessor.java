/*
 * Runs image batch tasks on a bounded pool of BatchImageWorker instances, and does all pool
 * bookkeeping on one private HandlerThread. submit and cancelAllQueueingTasks only post work to
 * that thread, and worker completion callbacks are posted there too, so the worker list, the
 * pending queue and the per-worker counters are touched from one thread only. A task goes to a
 * live worker whose initial task it is compatible with. Failing that, it gets a new worker while
 * the pool is under its RAM-based limit, and otherwise it waits in a FIFO pending queue. Each
 * completion may retire an idle worker and build a replacement for the head of that queue, and
 * release tears everything down on the handler thread and waits for it to finish.
 */
package com.melsatra.arcompose;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.melsatra.nativeutils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Wrapper for multiple BatchImageWorker
 */
public class MediaProcessor {
    public static final String TAG = "MediaProcessor";

    /**
     * Maximum number of live workers; the constructor overwrites it based on total device RAM.
     */
    private int mWorkerLimit = 2;

    /**
     * Bookkeeping for one worker. initTask is the task the worker was built for, and later tasks
     * are checked against it for compatibility. runningTask counts submitted tasks that have not
     * completed yet. released marks an entry already torn down, so any completion arriving
     * afterwards is only forwarded.
     */
    private static class WorkerInfo {
        public BatchImageWorker worker;
        public BatchTask initTask;
        public int runningTask; // running task counter
        public boolean released;
    }

    /**
     * Live workers, at most mWorkerLimit of them; read and changed only on the handler thread.
     */
    private ArrayList<WorkerInfo> mWorkers = new ArrayList<>(0);
    /**
     * Tasks waiting for a worker, oldest first. Once this is non-empty, new tasks are appended
     * here so they cannot overtake older ones.
     */
    private LinkedList<BatchTask> mPendingTasks = new LinkedList<>();

    private Context mAppContext;
    private boolean mReleased;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    static {
        NativeLibsLoader.load();
    }

    public MediaProcessor(Context context) {
        mAppContext = context.getApplicationContext();
        // Tiering example: 3584 MB total gives 3 workers, 4096 MB or more gives 4, and anything
        // under 3072 MB gives 2.
        int ramSizeMB = getRamSizeMB();
        if (ramSizeMB >= 4096) {
            mWorkerLimit = 4;
        } else if (ramSizeMB >= 3072) {
            mWorkerLimit = 3;
        } else {
            mWorkerLimit = 2;
        }
        Log.i(TAG, "total ram size: " + ramSizeMB + "MB, worker limit: " + mWorkerLimit);

        // Pool state is changed only from this thread, which is why the public methods post work
        // instead of acting directly.
        mHandlerThread = new HandlerThread("MediaProcessor");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public void submit(final BatchTask task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onSubmit(task);
            }
        });
    }

    public void cancelAllQueueingTasks() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onCancelAllQueueingTasks();
            }
        });
    }

    /**
     * mReleased is checked and set on the caller's thread, so a second call returns at once. The
     * teardown itself is posted behind any submits already queued, and join then blocks until the
     * handler thread has quit after running it.
     */
    public void release() {
        if (mReleased) {
            return;
        }
        Log.i(TAG, "release: " + this);
        mReleased = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "do release");
                for (WorkerInfo workerInfo : mWorkers) {
                    Log.i(TAG, "release one worker");
                    workerInfo.worker.release();
                    workerInfo.runningTask = 0;
                    workerInfo.initTask = null;
                    workerInfo.released = true;
                }
                mWorkers.clear();
                mPendingTasks.clear();
                // Quitting the looper lets the join below return; runnables posted after this
                // point are not run.
                mHandlerThread.quit();
            }
        });
        try {
            mHandlerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks each worker to drop its queued tasks and resets every counter to 0, which makes every
     * worker eligible for retirement in onProcessPendingTasks. Completions of tasks that were
     * already executing still arrive later and are clamped in onTaskComplete.
     */
    private void onCancelAllQueueingTasks() {
        Log.i(TAG, "onCancelAllQueueingTasks");
        for (WorkerInfo workerInfo : mWorkers) {
            workerInfo.worker.cancelAllQueueingTasks();
            workerInfo.runningTask = 0;
        }
    }

    private void onSubmit(final BatchTask task) {
        // A nonzero result from initTask fails the task right away, before it takes a worker or a
        // queue slot.
        int retv = task.initTask();
        if (retv != 0) {
            task.onTaskComplete(retv, null);
            return;
        }

        if (!mPendingTasks.isEmpty()) {
            Log.i(TAG, "pending commit task: " + task);
            mPendingTasks.add(task);
            return;
        }

        // Reuse depends on compatibility with the task the worker was created for, not with later
        // tasks it ran.
        for (WorkerInfo workerInfo : mWorkers) {
            if (task.isCompatibleWithTask(workerInfo.initTask)) {
                submitTask(task, workerInfo);
                return;
            }
        }

        if (mWorkers.size() < mWorkerLimit) {
            Log.i(TAG, "create worker");
            try {
                WorkerInfo workerInfo = createWorkerInfo(task);
                mWorkers.add(workerInfo);
                submitTask(task, workerInfo);
            } catch (BatchImageWorker.WorkerCreateException e) {
                Log.e(TAG, "failed create worker for task: " + task);
                task.onTaskComplete(e.getErrorCode(), null);
            }
        } else {
            Log.i(TAG, "no worker can submit current task, pending commit it: " + task);
            mPendingTasks.add(task);
            // The limit is reached, so try to free a slot now in case a worker is already idle;
            // otherwise the task waits for a completion.
            onProcessPendingTasks();
        }
    }

    /**
     * A negative return from the worker's submit is reported as the task's result and leaves the
     * counter unchanged; zero or positive counts as accepted.
     */
    private void submitTask(BatchTask task, WorkerInfo workerInfo) {
        int retv = workerInfo.worker.submit(task);
        if (retv < 0) {
            Log.e(TAG, "failed submit task: " + retv);
            task.onTaskComplete(retv, null);
        } else {
            workerInfo.runningTask++;
            Log.i(TAG, "task submitted, id:" + task.id + "(@worker: " + workerInfo + ")");
        }
    }

    private WorkerInfo createWorkerInfo(BatchTask task) throws BatchImageWorker.WorkerCreateException {
        final WorkerInfo workerInfo = new WorkerInfo();
        // The worker's callback may run on another thread, so it is posted back to the handler
        // thread. Capturing workerInfo lets the completion update the right counter, or see the
        // released flag, even after the entry has left mWorkers.
        workerInfo.worker = new BatchImageWorker(task, new BatchImageWorker.TaskCallback() {
            @Override
            public void onTaskComplete(BatchImageWorker worker, final BatchTask task, final int result, final byte[] outImgBuf) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MediaProcessor.this.onTaskComplete(workerInfo, task, result, outImgBuf);
                    }
                });
            }
        });
        // Set only after the constructor succeeds; on WorkerCreateException nothing is returned
        // and the caller reports the error code.
        workerInfo.initTask = task;
        return workerInfo;
    }

    private void onProcessPendingTasks() {
        if (mPendingTasks.isEmpty()) {
            return;
        }

        // Retires the first idle worker, meaning one with no running tasks, to make room for a
        // fresh worker built for the next pending task. If every worker is busy, the queue keeps
        // waiting.
        Iterator<WorkerInfo> itr = mWorkers.iterator();
        WorkerInfo workerInfo = null;
        while (itr.hasNext()) {
            WorkerInfo w = itr.next();
            if (w.runningTask <= 0) {
                itr.remove();
                workerInfo = w;
                break;
            }
        }

        if (workerInfo == null) {
            return;
        }

        Log.i(TAG, "release worker");
        workerInfo.worker.release();
        workerInfo.worker = null;
        workerInfo.initTask = null;
        workerInfo.runningTask = 0;
        workerInfo.released = true;

        Log.i(TAG, "create new worker");

        // If creating the replacement fails, the next pending task is tried in the freed slot, so
        // the slot stays empty only once the queue is empty.
        BatchTask task = mPendingTasks.removeFirst();
        while (true) {
            try {
                workerInfo = createWorkerInfo(task);
                mWorkers.add(workerInfo);
                break;
            } catch (BatchImageWorker.WorkerCreateException e) {
                Log.e(TAG, "create worker for task: " + task + " failed");
                task.onTaskComplete(e.getErrorCode(), null);
                if (mPendingTasks.isEmpty()) {
                    return;
                }
                task = mPendingTasks.removeFirst();
            }
        }
        // Only one pending task is dispatched per call; the rest stay queued until later
        // completions call this again.
        submitTask(task, workerInfo);
    }

    /**
     * A completion for a WorkerInfo marked released is only passed on to its task. After a cancel the
     * counter may already be 0, so it is not decremented below zero.
     */
    private void onTaskComplete(WorkerInfo workerInfo, BatchTask task, int result, byte[] outImgBuf) {
        Log.i(TAG, "task complete, task:" + task + "(@worker: " + workerInfo + "), result: " + result);
        if (workerInfo.released) {
            Log.i(TAG, "task finished on released worker info: " + workerInfo);
            task.onTaskComplete(result, outImgBuf);
            return;
        }
        if (workerInfo.runningTask > 0) {
            workerInfo.runningTask--;
        } else {
            Log.i(TAG, "some task finished after cancel queueing tasks");
        }
        task.onTaskComplete(result, outImgBuf);
        onProcessPendingTasks();
    }

    /**
     * Total device memory in MB by integer division, e.g. 6,000,000,000 bytes / 1024 / 1024 =
     * 5722.
     */
    private int getRamSizeMB() {
        ActivityManager actManager = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return (int) (memInfo.totalMem / 1024 / 1024);
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            Log.e(TAG, "MediaProcessor finalizing, force release! Must release manually");
            release();
        }
        super.finalize();
    }
}
