/*
 * Client side of an export pipeline. Each enqueue call stamps a request with an id, sends it to
 * ExportService through startService, and records it with an optional per-request listener in
 * mRequestMap. ExportReceiver gets the service's broadcasts and looks up the id. It fans each
 * update out as an EventBus event and as callbacks to that listener and to every global listener,
 * run on mHandler. A watchdog, which is this object's own run posted on mHandler, is pushed back
 * by every tracked broadcast and fails all pending requests with error 998 when none arrives in
 * time.
 */
package com.melsatra.insta360.export.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements Runnable only so that this object itself can be posted and removed as the watchdog
 * callback.
 */
public class ExportManager implements Runnable {

    private static final String TAG = "ExportManager";

    private Context mContext;
    private IntentFilter mIntentFilter;
    private ExportReceiver myReceiver;
    /**
     * Runs listener callbacks and the watchdog. serviceChecker removes this object from it before
     * reposting, so at most one watchdog is ever pending.
     */
    private Handler mHandler;
    /**
     * The list is already synchronized, but each iteration below still locks it by hand, as a
     * synchronized list needs for iteration.
     */
    private List<OnExportListener> mExportListeners = Collections.synchronizedList(new ArrayList<OnExportListener>());
    /**
     * Pending requests by id, in insertion order, so a timeout reports them in the order they were
     * enqueued. Guarded by locking on the map itself.
     */
    private Map<String, ExportInfo> mRequestMap = new LinkedHashMap<>();

    /**
     * Only builds the filter and the receiver. Nothing is heard until register is called.
     */
    public ExportManager(Context context, Handler handler) {
        Log.i(TAG, "INIT receiver");
        mContext = context;
        mHandler = handler;
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ExportService.ACTION_ERROR);
        mIntentFilter.addAction(ExportService.ACTION_FINISH);
        mIntentFilter.addAction(ExportService.ACTION_PROGRESS);
        mIntentFilter.addAction(ExportService.ACTION_CANCEL);
        mIntentFilter.addAction(ExportService.ACTION_RUNNING);
        mIntentFilter.addAction(ExportService.ACTION_SIZE_CHANGED);

        myReceiver = new ExportReceiver();
    }

    /**
     * Same as the two-argument form with no per-request listener. The returned id is what every
     * later event and callback carries.
     */
    public synchronized String enqueue(Request request) {
        return enqueue(request, null);
    }

    public synchronized String enqueue(Request request, OnExportListener exportListener) {
        Intent service = new Intent(mContext, ExportService.class);
        // The id is generated before the request goes into the intent, so the service keys its
        // task by the same id the manager tracks and returns.
        request.generateId();
        request.calculateWidthAndHeight();
        service.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_REQUEST);
        service.putExtra(ExportService.KEY_REQUEST, request);
        // startService creates the service on first use and otherwise delivers the intent to the
        // running instance's onStartCommand.
        mContext.startService(service);
        com.melsatra.nativeutils.Log.i(TAG, "task add id:" + request.getId());
        // Tracking the id also arms the watchdog with a 5000 ms window.
        addRequestId(request, exportListener);

        return request.getId();
    }

    /**
     * Same flow as the Request overload, but tagged TYPE_TEMPLATE_REQUEST, which the service runs
     * on its single-thread executor.
     */
    public synchronized String enqueue(TemplateRequest request) {
        return enqueue(request, null);
    }

    public synchronized String enqueue(TemplateRequest request, OnExportListener exportListener) {
        Intent service = new Intent(mContext, ExportService.class);
        request.generateId();
        request.calculateWidthAndHeight();
        service.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_TEMPLATE_REQUEST);
        service.putExtra(ExportService.KEY_REQUEST, request);
        mContext.startService(service);
        com.melsatra.nativeutils.Log.i(TAG, "task add id:" + request.getId());
        addRequestId(request, exportListener);

        return request.getId();
    }

    public synchronized String enqueue(CaptureRequest request) {
        return enqueue(request, null);
    }

    /**
     * Capture requests follow the same path, tagged TYPE_CAPTURE_REQUEST.
     */
    public synchronized String enqueue(CaptureRequest request, OnExportListener exportListener) {
        Intent service = new Intent(mContext, ExportService.class);
        request.generateId();
        request.calculateWidthAndHeight();
        service.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_CAPTURE_REQUEST);
        service.putExtra(ExportService.KEY_REQUEST, request);
        mContext.startService(service);
        com.melsatra.nativeutils.Log.i(TAG, "task add id:" + request.getId());
        addRequestId(request, exportListener);

        return request.getId();
    }

    /**
     * A duplicate id keeps the first entry and its listener and does not re-arm the watchdog.
     */
    private void addRequestId(IRequest request, OnExportListener exportListener) {
        synchronized (mRequestMap) {
            if (!mRequestMap.containsKey(request.getId())) {
                mRequestMap.put(request.getId(), new ExportInfo(request, exportListener));
                // The first broadcast gets 5000 ms, against 2000 ms once broadcasts flow. Each new
                // enqueue restarts the window for all pending requests.
                serviceChecker(5000);
            }
        }
    }

    /**
     * Takes the map lock because the receiver on the main thread and the watchdog on mHandler both
     * touch the map.
     */
    private void removeRequestId(String id) {
        synchronized (mRequestMap) {
            mRequestMap.remove(id);
        }
    }

    /**
     * Only a template request has its output path deleted. A null request or any other type
     * returns at once.
     */
    private void deleteFile(IRequest request) {
        if (request == null || !(request instanceof TemplateRequest)) {
            return;
        }
        File temp = new File(((TemplateRequest) request).getOutput());
        if (temp.exists()) {
            temp.delete();
        }
    }

    // Fires when the service has stopped reporting: every pending task fails with error 998.
    @Override
    public void run() {
        Log.i(TAG, "time out running .................");
        synchronized (mRequestMap) {
            if (mRequestMap.size() > 0) {
                Iterator<Map.Entry<String, ExportInfo>> iter = mRequestMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, ExportInfo> entry = iter.next();
                    ExportInfo value = entry.getValue();
                    IRequest request = value.mIRequest;
                    OnExportListener exportListener = value.mOnExportListener;

                    String id = entry.getKey();
                    // The template output is deleted before the error is reported, so listeners
                    // hear of the failure only after the file is gone.
                    deleteFile(request);
                    com.melsatra.nativeutils.Log.e(TAG, "check export service was killed id:" + id + " error:" + 998 + " requestId:" + request.getId());
                    // Order for each request: the EventBus event, then the request's own listener,
                    // then each global listener. These are called directly, not posted, because
                    // run already executes on mHandler.
                    EventBus.getDefault().post(new ErrorEvent(id, 998));
                    if (exportListener != null) {
                        exportListener.onError(id, 998);
                    }

                    synchronized (mExportListeners) {
                        for (OnExportListener l : mExportListeners) {
                            l.onError(id, 998);
                        }
                    }
                }
                // After clearing, any late broadcast for these ids finds no entry in the
                // receiver's lookup and is dropped.
                mRequestMap.clear();
            }
        }
    }

    /**
     * Only asks the service to cancel. The entry stays tracked until a terminal broadcast for the
     * id arrives or the watchdog fires.
     */
    public synchronized void cancel(String id) {
        com.melsatra.nativeutils.Log.i(TAG, "task request cancel id:" + id);
        Intent service = new Intent(mContext, ExportService.class);
        service.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_CANCEL);
        service.putExtra(ExportService.KEY_ID, id);
        mContext.startService(service);

    }

    /**
     * The service cancels every stored task and its batch queue. As with cancel, tracking ends per
     * id as broadcasts come back.
     */
    public synchronized void cancelAll() {
        com.melsatra.nativeutils.Log.i(TAG, "task request cancelAll ");
        Intent service = new Intent(mContext, ExportService.class);
        service.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_CANCEL_ALL);
        mContext.startService(service);

    }

    /**
     * Only reaches the service's batch processor through cancelAllQueueingTasks. Tasks on the two
     * executors are not touched.
     */
    public synchronized void cancelAllBatchTask() {
        com.melsatra.nativeutils.Log.i(TAG, "task request cancelAll batch task ");
        Intent service = new Intent(mContext, ExportService.class);
        service.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_CANCEL_ALL_BATCH);
        mContext.startService(service);
    }

    /**
     * No handler is passed, so onReceive runs on the main thread. Without this call no broadcast
     * arrives, and every request ends with error 998 once the 5000 ms window lapses.
     */
    public void register() {
        Log.i(TAG, "register");
        mContext.registerReceiver(myReceiver, mIntentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not currently
     * registered.
     */
    public void unregister() {
        Log.i(TAG, "unregister");
        mContext.unregisterReceiver(myReceiver);
    }

    /**
     * Replaces all global listeners with this one. Per-request listeners given to enqueue are
     * unaffected.
     */
    public void setOnExportListener(OnExportListener listener) {
        synchronized (mExportListeners) {
            mExportListeners.clear();
            mExportListeners.add(listener);
        }
    }

    /**
     * The same listener can be added twice, and it is then called twice per event.
     */
    public void addOnExportListener(OnExportListener listener) {
        synchronized (mExportListeners) {
            mExportListeners.add(listener);
        }
    }

    /**
     * List.remove drops only the first occurrence of a listener that was added twice.
     */
    public void removeExportListener(OnExportListener listener) {
        synchronized (mExportListeners) {
            mExportListeners.remove(listener);
        }
    }

    /**
     * Re-arms the watchdog. Any pending run is removed first, and nothing is posted when the map
     * is empty. Example: one request is pending, ACTION_FINISH removes it, the size is 0, so the
     * watchdog is cancelled and not reposted.
     */
    private synchronized void serviceChecker(int time) {
        mHandler.removeCallbacks(this);
        synchronized (mRequestMap) {
            if (mRequestMap.size() > 0) {
                mHandler.postDelayed(this, time);
            }
        }
    }

    /**
     * Common base holding the request id that every EventBus event carries.
     */
    static class Event {

        private String mId;

        public Event(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public static class ProgressEvent extends Event {

        private float mProgress;

        public ProgressEvent(String id, float progress) {
            super(id);
            mProgress = progress;
        }

        public float getProgress() {
            return mProgress;
        }
    }

    /**
     * Reports a new output size for a path while a task runs. It does not end tracking.
     */
    public static class FileSizeChangedEvent extends Event {

        private float mFileSize;
        private String mPath;

        public FileSizeChangedEvent(String id, String path, long fileSie) {
            super(id);
            mPath = path;
            mFileSize = fileSie;
        }

        public String getPath() {
            return mPath;
        }

        public float getFileSize() {
            return mFileSize;
        }
    }

    public static class CompleteEvent extends Event {

        public CompleteEvent(String id) {
            super(id);
        }
    }

    /**
     * Holds the service's error code, 998 from the watchdog, or 0 when the broadcast had no error
     * extra.
     */
    public static class ErrorEvent extends Event {

        private int mError;

        public ErrorEvent(String id, int error) {
            super(id);
            mError = error;
        }

        public int getError() {
            return mError;
        }
    }

    public static class CancelEvent extends Event {

        public CancelEvent(String id) {
            super(id);
        }
    }

    /**
     * Pairs a tracked request with its optional listener. The request is kept so the watchdog can
     * delete a template's output.
     */
    private static class ExportInfo {
        private IRequest mIRequest;
        private OnExportListener mOnExportListener;

        private ExportInfo(IRequest iRequest, OnExportListener onExportListener) {
            mIRequest = iRequest;
            mOnExportListener = onExportListener;
        }
    }

    /**
     * Each branch looks up the id first and drops the broadcast when it is untracked. This covers
     * ids already ended, and ids already failed and cleared by the watchdog.
     */
    public class ExportReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Finish, error and cancel are terminal. They remove the id before re-arming, so the
            // watchdog stops once no requests remain.
            if (action.equals(ExportService.ACTION_FINISH)) {
                final String id = intent.getStringExtra(ExportService.KEY_ID);
                final ExportInfo info;
                synchronized (mRequestMap) {
                    info = mRequestMap.get(id);
                }
                if (info == null) {
                    return;
                }
                com.melsatra.nativeutils.Log.i(TAG, "task finish id:" + id);
                final OnExportListener onExportListener = info.mOnExportListener;
                // Removed before serviceChecker runs, so its size check already sees this request
                // gone.
                removeRequestId(id);
                serviceChecker(2000);
                // EventBus gets the event at once on this thread. Listener callbacks are posted to
                // mHandler and run later.
                EventBus.getDefault().post(new CompleteEvent(id));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The per-request listener is called first, then each global listener.
                        if (onExportListener != null) {
                            onExportListener.onComplete(id);
                        }
                        synchronized (mExportListeners) {
                            for (OnExportListener l : mExportListeners) {
                                l.onComplete(id);
                            }
                        }
                    }
                });
            } else if (action.equals(ExportService.ACTION_ERROR)) {
                final String id = intent.getStringExtra(ExportService.KEY_ID);
                final ExportInfo info;
                synchronized (mRequestMap) {
                    info = mRequestMap.get(id);
                }
                if (info == null) {
                    return;
                }
                // Defaults to 0 when the extra is missing.
                final int error = intent.getIntExtra(ExportService.KEY_ERROR, 0);
                com.melsatra.nativeutils.Log.i(TAG, "task error id:" + id + " error:" + error);
                final OnExportListener onExportListener = info.mOnExportListener;
                removeRequestId(id);
                serviceChecker(2000);
                EventBus.getDefault().post(new ErrorEvent(id, error));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onExportListener != null) {
                            onExportListener.onError(id, error);
                        }
                        synchronized (mExportListeners) {
                            for (OnExportListener l : mExportListeners) {
                                l.onError(id, error);
                            }
                        }
                    }
                });
            } else if (action.equals(ExportService.ACTION_PROGRESS)) {
                final String id = intent.getStringExtra(ExportService.KEY_ID);
                final ExportInfo info;
                synchronized (mRequestMap) {
                    info = mRequestMap.get(id);
                }
                if (info == null) {
                    return;
                }
                // Progress and size updates keep the entry and only push the watchdog back.
                final float progress = intent.getFloatExtra(ExportService.KEY_PROGRESS, 0);
                Log.i(TAG, "task running id:" + id + " progress:" + progress);
                final OnExportListener onExportListener = info.mOnExportListener;
                serviceChecker(2000);
                EventBus.getDefault().post(new ProgressEvent(id, progress));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onExportListener != null) {
                            // The cast truncates toward zero, so a progress of 45.9 reaches
                            // listeners as 45.
                            onExportListener.onProgress(id, (int) progress);
                        }
                        synchronized (mExportListeners) {
                            for (OnExportListener l : mExportListeners) {
                                l.onProgress(id, (int) progress);
                            }
                        }
                    }
                });
            } else if (action.equals(ExportService.ACTION_CANCEL)) {
                final String id = intent.getStringExtra(ExportService.KEY_ID);
                final ExportInfo info;
                synchronized (mRequestMap) {
                    info = mRequestMap.get(id);
                }
                if (info == null) {
                    return;
                }
                com.melsatra.nativeutils.Log.i(TAG, "CANCEL TASK!!!! id:" + id);
                final OnExportListener onExportListener = info.mOnExportListener;
                removeRequestId(id);
                serviceChecker(2000);
                EventBus.getDefault().post(new CancelEvent(id));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onExportListener != null) {
                            onExportListener.onCancel(id);
                        }
                        synchronized (mExportListeners) {
                            for (OnExportListener l : mExportListeners) {
                                l.onCancel(id);
                            }
                        }
                    }
                });
            } else if (action.equals(ExportService.ACTION_SIZE_CHANGED)) {
                final String id = intent.getStringExtra(ExportService.KEY_ID);
                final ExportInfo info;
                synchronized (mRequestMap) {
                    info = mRequestMap.get(id);
                }
                if (info == null) {
                    return;
                }
                // fileSize defaults to 0 when its extra is missing. path is null when its extra is
                // absent.
                final long fileSize = intent.getLongExtra(ExportService.KEY_FILE_SIZE, 0);
                final String path = intent.getStringExtra(ExportService.KEY_FILE);
                Log.i(TAG, "task running id:" + id + " path:" + path + " fileSize:" + fileSize);
                final OnExportListener onExportListener = info.mOnExportListener;
                serviceChecker(2000);
                EventBus.getDefault().post(new FileSizeChangedEvent(id, path, fileSize));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onExportListener != null) {
                            onExportListener.onFileSizeChanged(id, path, fileSize);
                        }
                        synchronized (mExportListeners) {
                            for (OnExportListener l : mExportListeners) {
                                l.onFileSizeChanged(id, path, fileSize);
                            }
                        }
                    }
                });
            } else if (action.equals(ExportService.ACTION_RUNNING)) {
                // A heartbeat only: it keeps the watchdog from firing while a long task sends no
                // other broadcast.
                serviceChecker(2000);
            } else {
                // Each action in the registered filter has a branch above, so this branch only
                // logs.
                Log.e(TAG, intent.getAction());
            }

        }
    }

}
