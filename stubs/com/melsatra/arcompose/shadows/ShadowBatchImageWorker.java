// Stand-in for the native part of com.melsatra.arcompose.BatchImageWorker (a Robolectric shadow),
// which decodes each submitted image (or the frame at pos, a fraction of a video's duration),
// runs it through the Java filter in a GL context of its own and encodes the result. On the
// worker's own thread, as the native part does: a GL context is made current, the filter is made
// (onCreateFilter) and initialised (onInit) once, onFilter runs for each task, and the task is
// completed through onTaskComplete with the output image, in the target format, size and quality,
// made from the task's input (javax.imageio; a video frame stands as a grey picture). Errors: -2
// for an input that cannot be read, else the filter's own code. onDeinit runs at release.
package com.melsatra.arcompose.shadows;

import com.melsatra.arcompose.BatchImageWorker;
import com.melsatra.arplayer.shadows.NativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task ids are unique in the process; a cancel drops the tasks still queued without a callback.
 */
@Implements(BatchImageWorker.class)
public class ShadowBatchImageWorker {
    private static final AtomicInteger sNextTaskId = new AtomicInteger();

    @RealObject
    private BatchImageWorker mWorker;
    private String mPath;
    private String mFormat;
    private int mWidth;
    private int mHeight;
    private int mQuality;
    private ExecutorService mThread;
    private volatile int mGeneration;
    private OffscreenGl mGl;
    private Object mFilter;
    private int mInitError;

    @Implementation
    protected void nativeCreate(String path, double pos, String format, int width, int height, int quality) {
        mPath = path;
        mFormat = format;
        mWidth = width;
        mHeight = height;
        mQuality = quality;
    }

    @Implementation
    protected int nativePrepare() {
        try {
            MediaInput.open(mPath);
        } catch (IOException e) {
            return MediaInput.ERROR_INPUT;
        }
        mThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "BatchImageWorkerStandIn");
                thread.setDaemon(true);
                return thread;
            }
        });
        return 0;
    }

    @Implementation
    protected int nativeSubmit(final String path, final double pos) {
        final int taskId = sNextTaskId.incrementAndGet();
        final int generation = mGeneration;
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                if (generation == mGeneration) {
                    process(taskId, path, pos);
                }
            }
        });
        return taskId;
    }

    @Implementation
    protected void nativeCancelAllQueueing() {
        mGeneration++;
    }

    @Implementation
    protected void nativeRelease() {
        if (mThread == null) {
            return;
        }
        mGeneration++;
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                if (mFilter != null && mInitError == 0) {
                    NativeBridge.call(mFilter, mFilter.getClass(), "onDeinit", new Class<?>[0]);
                }
                if (mGl != null) {
                    mGl.release();
                }
            }
        });
        mThread.shutdown();
    }

    private void process(int taskId, String path, double pos) {
        // submit() records the task only after nativeSubmit returns; the decode that the native
        // worker does first gives it that time.
        for (int i = 0; i < 1000 && mWorker.getTask(taskId) == null; i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
        MediaInput input;
        try {
            input = MediaInput.open(path);
        } catch (IOException e) {
            complete(taskId, MediaInput.ERROR_INPUT, null);
            return;
        }
        if (mGl == null) {
            mGl = new OffscreenGl(mWidth, mHeight);
            mFilter = NativeBridge.call(mWorker, BatchImageWorker.class, "onCreateFilter", new Class<?>[0]);
            mInitError = (Integer) NativeBridge.call(mFilter, mFilter.getClass(), "onInit",
                    new Class<?>[]{int.class, int.class, boolean.class, int.class, boolean.class},
                    input.width, input.height, false, mGl.framebuffer(), false);
        }
        if (mInitError != 0) {
            complete(taskId, mInitError, null);
            return;
        }
        mGl.bind();
        int error = (Integer) NativeBridge.call(mFilter, mFilter.getClass(), "onFilter",
                new Class<?>[]{int.class, int.class, long.class},
                taskId, mGl.newTexture(), (long) (pos * input.durationMs * 1000));
        if (error != 0) {
            complete(taskId, error, null);
            return;
        }
        try {
            complete(taskId, 0, MediaInput.encode(input.picture(mWidth, mHeight), mFormat, mQuality));
        } catch (IOException e) {
            complete(taskId, MediaInput.ERROR_OUTPUT, null);
        }
    }

    private void complete(int taskId, int error, byte[] data) {
        NativeBridge.call(mWorker, BatchImageWorker.class, "onTaskComplete",
                new Class<?>[]{int.class, int.class, byte[].class}, taskId, error, data);
    }
}
