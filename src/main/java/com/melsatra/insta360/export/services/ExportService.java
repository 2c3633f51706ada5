/*
 * Background service that runs export tasks and reports on them by broadcast. onStartCommand
 * routes each intent by its type extra. New requests become tasks stored in mTaskMaps by id and
 * run on a single-thread executor, a two-thread pool or the batch processor, while cancel types
 * call cancel on the stored tasks. A checker thread, started when none is running, broadcasts
 * ACTION_RUNNING about once a second while mTaskMaps is non-empty. When the map empties, the main
 * thread leaves foreground mode and stops the service.
 */
package com.melsatra.insta360.export.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.melsatra.arcompose.MediaProcessor;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.exporter.R;
import com.melsatra.nativeutils.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * While the service lives, it is also the process-wide default uncaught exception handler.
 */
public class ExportService extends Service implements Runnable, Thread.UncaughtExceptionHandler {

    static final String TAG = "ExportService";
    /**
     * Video ExportTasks, template tasks and capture tasks run here, one at a time.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Non-video ExportTasks run here, up to two at once.
     */
    private ExecutorService mMultiThreadExecutor = Executors.newFixedThreadPool(2);
    /**
     * Live tasks by request id. It is handed to each task, and the checker loop runs while it is
     * non-empty.
     */
    private ConcurrentHashMap<String, ITask> mTaskMaps = new ConcurrentHashMap<>();
    private Handler mUIHandler;
    /**
     * Non-null while a checker thread counts as running. It is set and cleared only on the main
     * thread.
     */
    private Thread mTaskChecker;
    /**
     * Counts checker loop steps across all checker runs and is never reset.
     */
    private int mTimeCounter;

    /**
     * The manager filters for these actions. ACTION_RUNNING, sent by the checker, carries no id;
     * the manager reads KEY_ID from the others.
     */
    static final String ACTION_ERROR = "com.melsatra.insta360.export.ERROR";
    static final String ACTION_FINISH = "com.melsatra.insta360.export.FINISH";
    static final String ACTION_PROGRESS = "com.melsatra.insta360.export.PROGRESS";
    static final String ACTION_CANCEL = "com.melsatra.insta360.export.CANCEL";
    static final String ACTION_RUNNING = "com.melsatra.insta360.export.RUNNING";
    static final String ACTION_SIZE_CHANGED = "com.melsatra.insta360.export.SIZECHANGED";

    static final String KEY_TYPE = "type";
    static final String KEY_ID = "id";
    static final String KEY_ERROR = "error";
    static final String KEY_REQUEST = "request";
    static final String KEY_PROGRESS = "progress";
    static final String KEY_FILE = "file";
    static final String KEY_FILE_SIZE = "file_size";

    /**
     * Values of KEY_TYPE. A missing type reads as 0, matches no case and is ignored.
     */
    static final int TYPE_REQUEST = 1002;
    static final int TYPE_CANCEL = 1003;
    static final int TYPE_CANCEL_ALL = 1004;
    static final int TYPE_TEMPLATE_REQUEST = 1005;
    static final int TYPE_CANCEL_ALL_BATCH = 1006;
    static final int TYPE_CAPTURE_REQUEST = 1007;
    protected MediaProcessor mBatchProcessor;
    protected Thread.UncaughtExceptionHandler mLastDefaultHandler;


    @Override
    public void onCreate() {
        super.onCreate();

        mBatchProcessor = new MediaProcessor(this);

        // Created in onCreate, so it posts to the main thread's looper.
        mUIHandler = new Handler();

        Log.d(TAG, "onCreate");

        handleUncaughtException();
    }

    /**
     * Keeps the previous default handler so it can be chained to and restored in onDestroy.
     */
    protected void handleUncaughtException() {
        mLastDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(ExportService.this);
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String trace = sw.toString();

        String content = trace + " Thread:" + t.getName();
        com.melsatra.nativeutils.Log.e("xym", "exception :" + content);

        // Passed on to the handler that was there before, so the usual crash handling still runs.
        if (mLastDefaultHandler != null) {
            mLastDefaultHandler.uncaughtException(t, e);
        } else {
            // With no earlier handler, the process exits with status 1.
            System.exit(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown refuses new work but lets tasks already queued run to the end.
        mSingleThreadExecutor.shutdown();
        mMultiThreadExecutor.shutdown();
        // Emptying the map ends a running checker loop at its next check.
        mTaskMaps.clear();
        mTaskChecker = null;
        if (null != mUIHandler) {
            // Drops any pending stopTaskChecker post. With mUIHandler null, both startTaskChecker
            // forms and stopTaskChecker do nothing.
            mUIHandler.removeCallbacksAndMessages(null);
            mUIHandler = null;
        }

        mBatchProcessor.release();
        mBatchProcessor = null;
        // Puts back the handler that onCreate replaced, unless another has replaced it since.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(mLastDefaultHandler);
        }

        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        android.util.Log.d(TAG, "onBind");
        // Start-only service: binding returns null.
        return null;
    }

    // Broadcasts a heartbeat about once a second while tasks remain, then stops the service.
    @Override
    public void run() {
        // Each step sleeps 240 ms and every fourth step sends a heartbeat, about once per 960 ms,
        // inside the manager's 2000 ms window. Counter 0 sends, 1 to 3 skip, 4 sends. The period
        // holds across int overflow, since 2147483647 % 4 is 3 and -2147483648 % 4 is 0.
        while (mTaskMaps.size() > 0) {
            try {
                if (mTimeCounter++ % 4 == 0) {
                    sendRunning();
                }
                Thread.sleep(240);

            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop carries on.
                e.printStackTrace();
            }
        }
        // Whether to stop is decided on the main thread, where handleRequest also runs.
        stopTaskChecker();
    }

    private void sendRunning() {
        Intent intent = new Intent();
        intent.setAction(ACTION_RUNNING);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void stopTaskChecker() {
        if (mUIHandler == null) {
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mTaskChecker = null;
                // A request may have arrived between the loop's last check and this post. A new
                // checker then starts instead, without showing a new notification.
                if (!mTaskMaps.isEmpty()) {
                    startTaskChecker();
                    return;
                }
                // stopForeground(true) also removes the notification.
                stopForeground(true);
                stopSelf();
            }
        });

    }

    /**
     * The checker and notification start only when no checker is running, so later requests during
     * a run get no notification of their own. A null request, such as an intent missing its
     * request extra, starts nothing.
     */
    private void startTaskChecker(IRequest iRequest) {
        if (mUIHandler == null || iRequest == null) {
            return;
        }
        if (mTaskChecker == null) {
            mTaskChecker = new Thread(this);
            mTaskChecker.start();
            showNotification(iRequest);
        }
    }

    /**
     * Used after cancels. With an empty map, the new thread exits at once and the service stops,
     * so a cancel with nothing running still shuts the service down.
     */
    private void startTaskChecker() {
        if (mUIHandler == null) {
            return;
        }
        if (mTaskChecker == null) {
            mTaskChecker = new Thread(this);
            mTaskChecker.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system can receive a null intent, which is skipped.
        if (intent != null) {
            handleRequest(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only a foreground task moves the service to the foreground. The title falls back to the app
     * label and the text falls back to a string resource when the request gives none.
     */
    private void showNotification(IRequest iRequest) {
        if (iRequest.isForegroundTask()) {
            String applicationName = null;
            if (iRequest.notificationTitle() == null) {
                applicationName = getApplicationName();
            } else {
                applicationName = iRequest.notificationTitle();
            }
            String content = null;
            if (iRequest.notificationContent() == null) {
                content = getString(R.string.libs_export_content);
            } else {
                content = iRequest.notificationContent();
            }
            Notification notification = new NotificationCompat.Builder(this, "default")
                    .setContentTitle(applicationName)
                    .setContentText(content)
                    .setSmallIcon(R.raw.black)
                    .build();
            startForeground(android.os.Process.myPid(), notification);
        }
    }


    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    private void handleRequest(Intent intent) {
        int type = intent.getIntExtra(KEY_TYPE, 0);
        android.util.Log.d(TAG, "onStartCommand type:" + type);
        switch (type) {
            case TYPE_REQUEST: {
                Request request = (Request) intent.getSerializableExtra(KEY_REQUEST);
                if (request != null) {
                    // Batch non-video requests go to the batch processor. Every other request
                    // becomes an ExportTask: non-video ones run on the two-thread pool, video ones
                    // on the single-thread executor. Example: a batch video request is not batched
                    // and runs on the single-thread executor.
                    if (request.isBatchProcesses() && !ARComposerConfig.isVideoType(request.getType())) {
                        BatchTaskImp batchTask = new BatchTaskImp(this, mTaskMaps, request);
                        // Stored before it runs, so the checker started below sees a non-empty
                        // map.
                        mTaskMaps.put(request.getId(), batchTask);
                        mBatchProcessor.submit(batchTask);
                    } else {
                        ExportTask exportTask = new ExportTask(this, mTaskMaps, request);
                        mTaskMaps.put(request.getId(), exportTask);
                        if (!ARComposerConfig.isVideoType(request.getType())) {
                            mMultiThreadExecutor.execute(exportTask);
                        } else {
                            mSingleThreadExecutor.execute(exportTask);
                        }
                    }
                }
                startTaskChecker(request);
                break;
            }
            case TYPE_CANCEL: {
                String id = intent.getStringExtra(KEY_ID);
                // An empty or unknown id cancels nothing.
                ITask task = TextUtils.isEmpty(id) ? null : mTaskMaps.get(id);
                if (task != null) {
                    task.cancel();
                }
                startTaskChecker();
                break;
            }
            case TYPE_CANCEL_ALL: {
                // Iterating a ConcurrentHashMap does not throw if entries are removed during the
                // loop.
                Iterator<Map.Entry<String, ITask>> iterator = mTaskMaps.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ITask> entry = iterator.next();
                    if (entry.getValue() != null) {
                        ITask task = entry.getValue();
                        task.cancel();
                    }
                }
                mBatchProcessor.cancelAllQueueingTasks();
                startTaskChecker();
                break;
            }
            case TYPE_TEMPLATE_REQUEST: {
                TemplateRequest templateRequest = (TemplateRequest) intent.getSerializableExtra(KEY_REQUEST);
                if (templateRequest != null) {
                    TemplateTask task = new TemplateTask(this, mTaskMaps, templateRequest);
                    mTaskMaps.put(templateRequest.getId(), task);
                    mSingleThreadExecutor.execute(task);
                }
                startTaskChecker(templateRequest);
                break;
            }
            case TYPE_CANCEL_ALL_BATCH:
                // Executor tasks are left alone here; only the batch processor is called.
                mBatchProcessor.cancelAllQueueingTasks();
                startTaskChecker();
                break;
            case TYPE_CAPTURE_REQUEST: {
                CaptureRequest captureRequest = (CaptureRequest) intent.getSerializableExtra(KEY_REQUEST);
                if (captureRequest != null) {
                    CaptureTask task = new CaptureTask(this, mTaskMaps, captureRequest);
                    mTaskMaps.put(captureRequest.getId(), task);
                    mSingleThreadExecutor.execute(task);
                }
                startTaskChecker(captureRequest);
                break;
            }
        }
    }


}
