/*
 * Queues thumbnail exports and runs them one at a time through One2ExportManager, reporting each
 * outcome to that task's callback. generateThumbnail appends a task keyed by target path and
 * starts an export only when none is running. Each finished export is observed on the main thread
 * and handed to continueExport, which removes the task, notifies its callback, and then either
 * starts the task at the head of the queue or clears mIsExporting. mTaskList and mIsExporting are
 * the state these methods share. The start of every export is posted to a dedicated HandlerThread
 * that serves as an Executor.
 */
package insta360.melsatra.com.sdk.support.thumbnail;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import insta360.melsatra.com.sdk.support.export.ExportParams;
import insta360.melsatra.com.sdk.support.export.One2ExportManager;
import insta360.melsatra.com.sdk.support.utils.DemoConstants;
import insta360.melsatra.com.sdk.support.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ThumbnailGenerator {

    /**
     * Created on the first getInstance call; later calls reuse it whatever context they pass.
     */
    private static ThumbnailGenerator          sInstance;
    /**
     * Tasks in arrival order, at most one per target path; continueExport always starts the entry
     * at index 0 next.
     */
    private        List<ExportThumbnailParams> mTaskList    = new ArrayList<>();
    /**
     * True from the first export until continueExport finds the queue empty; it decides whether
     * generateThumbnail starts work or only enqueues.
     */
    private        boolean                     mIsExporting = false;
    private        SingleThumbnailGeneratorThread mSingleThread;
    private        Context                        mContext;
    private static Logger                         sLogger   = Logger.getLogger(ThumbnailGenerator.class);

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // init methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private ThumbnailGenerator(Context context) {
        // The singleton outlives its callers, so it keeps the application context rather than a
        // caller's Activity.
        mContext = context.getApplicationContext();
        // The thread is started here so its looper can run the work that export schedules on it.
        mSingleThread = new SingleThumbnailGeneratorThread("ThumbnailGenerator");
        mSingleThread.start();
    }

    /**
     * Returns the one shared instance; context matters only on the first call.
     */
    public static ThumbnailGenerator getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThumbnailGenerator(context);
        }
        return sInstance;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // api methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void generateThumbnail(final ExportParams exportParams, IGenerateThumbnailCallback callback) {
        // Tasks are deduplicated by target path: a request for a path already in the list is
        // ignored, and its callback is never called.
        boolean isContain = false;
        for (int i = 0; i < mTaskList.size(); ++i) {
            if (mTaskList.get(i).mExportParams.mTargetPath.equals(exportParams.mTargetPath)) {
                isContain = true;
                break;
            }
        }
        if (!isContain) {
            sLogger.d("add work: " + exportParams);
            ExportThumbnailParams exportThumbnailParams = new ExportThumbnailParams(exportParams, callback);
            mTaskList.add(exportThumbnailParams);
            // Example: with A running, adding B only appends it; when A finishes, continueExport
            // removes A and starts B from index 0.
            if (!mIsExporting) {
                sLogger.d("no task is exporting");
                export(exportParams);
            } else {
                sLogger.d("one task is exporting");
            }
        }
    }

    /**
     * Removes a listed task and reports it as cancelled at once; a path with no task changes
     * nothing. The export is not stopped. If this was the running task, it finishes,
     * continueExport then finds no entry for the path, fires no second callback, and starts the
     * next task.
     */
    public void cancelGenerateThumbnail(String targetPath) {
        ExportThumbnailParams exportThumbnailParams = getExportThumbnailParams(targetPath);
        if (mTaskList.contains(exportThumbnailParams)) {
            sLogger.d("remove work: " + targetPath);
            if (exportThumbnailParams.mGenerateThumbnailCallback != null) {
                exportThumbnailParams.mGenerateThumbnailCallback.generateThumbnailCancel(exportThumbnailParams.mExportParams.mSourcePath, targetPath);
            }
            mTaskList.remove(exportThumbnailParams);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // local methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void export(final ExportParams exportParams) {
        sLogger.d("export");
        // Set before starting, so generateThumbnail calls made in the meantime only enqueue.
        mIsExporting = true;
        // A fresh id ties listener events to this export; events carrying any other id are ignored
        // below.
        final int eventId = DemoConstants.getEventId();
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                // Runs when the Observable is subscribed, which subscribeOn places on
                // mSingleThread, so startExport is invoked from that HandlerThread.
                One2ExportManager.getInstance(mContext).startExport(eventId, exportParams,
                        new One2ExportManager.ExportListener() {
                            @Override
                            public void onProgress(int exportEventId, int progress) {
                            }

                            @Override
                            public void onComplete(int exportEventId, String filePath) {
                                sLogger.d("export onComplete: " + filePath);
                                if (exportEventId == eventId) {
                                    subscriber.onCompleted();
                                }
                            }

                            @Override
                            public void onCancel(int exportEventId) {
                                sLogger.d("export onCancel");
                                if (eventId == exportEventId) {
                                    // A cancel is emitted as code -1 through onNext, so it reaches
                                    // the task callback as an error with code -1, not as a cancel.
                                    subscriber.onNext(-1);
                                }
                            }

                            @Override
                            public void onError(int exportEventId, int errorCode) {
                                sLogger.d("export onError: " + errorCode);
                                if (eventId == exportEventId) {
                                    subscriber.onNext(errorCode);
                                }
                            }

                            @Override
                            public void onFileSizeChanged(int exportEventId, String filePath, long size) {
                            }
                        });
            }
        }).subscribeOn(Schedulers.from(mSingleThread))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    // These subscriber methods run on the main thread because of observeOn, so
                    // continueExport and the next export's start happen there.
                    @Override
                    public void onCompleted() {
                        // Success passes flag 0 with -1 as the unused error code.
                        continueExport(0, -1, exportParams.mSourcePath, exportParams.mTargetPath);
                    }

                    @Override
                    public void onError(Throwable e) {
                        sLogger.d("export stream error: " + e);
                        // A stream failure has no export error code, so -1 is reported.
                        continueExport(EXPORT_ERROR, -1, exportParams.mSourcePath, exportParams.mTargetPath);
                    }

                    @Override
                    public void onNext(Integer errorCode) {
                        continueExport(EXPORT_ERROR, errorCode, exportParams.mSourcePath, exportParams.mTargetPath);
                    }
                });
    }

    /**
     * Finds the finished task by target path, removes it, and picks the callback by flag: 0 for
     * success, EXPORT_CANCEL or EXPORT_ERROR. A null entry or null callback skips notification but
     * still advances the queue.
     */
    private void continueExport(int callbackFlag, int errorCode, String[] sourcePath, String targetPath) {
        ExportThumbnailParams exportThumbnailParams = getExportThumbnailParams(targetPath);
        mTaskList.remove(exportThumbnailParams);
        if (exportThumbnailParams != null && exportThumbnailParams.mGenerateThumbnailCallback != null) {
            switch (callbackFlag) {
                case 0:
                    exportThumbnailParams.mGenerateThumbnailCallback.generateThumbnailSuccess(sourcePath, targetPath);
                    break;
                case EXPORT_CANCEL:
                    exportThumbnailParams.mGenerateThumbnailCallback.generateThumbnailCancel(sourcePath, targetPath);
                    break;
                case EXPORT_ERROR:
                    exportThumbnailParams.mGenerateThumbnailCallback.generateThumbnailError(sourcePath, targetPath, errorCode);
                    break;
                default:
                    break;
            }
        }

        // Advancing only here serialises exports: each one begins after the previous one reports.
        if (mTaskList.size() != 0) {
            sLogger.d("continue export");
            export(mTaskList.get(0).mExportParams);
        } else {
            sLogger.d("export all finish");
            mIsExporting = false;
        }
    }

    /**
     * Linear search by target path that returns the first match, or null when no task has that
     * path; targetPath must not be null.
     */
    private ExportThumbnailParams getExportThumbnailParams(String targetPath) {
        for (int i = 0; i < mTaskList.size(); i++) {
            if (targetPath.equals(mTaskList.get(i).mExportParams.mTargetPath)) {
                return mTaskList.get(i);
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // inner classes
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class SingleThumbnailGeneratorThread extends HandlerThread implements Executor {

        /**
         * Assigned on the thread once its looper is prepared, or earlier by execute; holds the
         * Runnables handed in through Schedulers.from.
         */
        Handler mHandler;

        public SingleThumbnailGeneratorThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // The no-argument Handler binds to this thread's looper.
            mHandler = new Handler();
            super.onLooperPrepared();
        }

        @Override
        public void execute(Runnable command) {
            // A task can come before the thread has prepared its looper; getLooper() waits for it.
            if (mHandler == null) {
                mHandler = new Handler(getLooper());
            }
            // Posted commands run one after another on this thread in the order they were posted.
            mHandler.post(command);
        }
    }

    /**
     * Outcome callbacks for a single task; sourcePaths is the source path array from that task's
     * ExportParams.
     */
    public interface IGenerateThumbnailCallback {

        void generateThumbnailSuccess(String[] sourcePaths, String targetPath);

        void generateThumbnailCancel(String[] sourcePaths, String targetPath);

        void generateThumbnailError(String[] sourcePaths, String targetPath, int errorCode);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // fields
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int EXPORT_CANCEL = 1001;
    /**
     * Both differ from 0, which marks success. export passes 0 on completion and EXPORT_ERROR for
     * every failure, including an export cancel.
     */
    private static final int EXPORT_ERROR  = 1002;
}
