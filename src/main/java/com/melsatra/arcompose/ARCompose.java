/*
 * Drives a native composition job that takes an MP4 source, optionally with a raw input, writes to
 * an output path and reports its events to Java listeners. The static block loads the native
 * libraries once and records whether that worked, and the constructor throws if it did not. A
 * caller creates an instance, configures it with setDataSource, setOutput, setOption and
 * setTextureFilter, then calls open and waitEnd, and finally release. notifyEvent posts events to
 * a handler bound to a chosen looper, so listeners run on that looper's thread. The handler holds
 * the instance only weakly.
 */
package com.melsatra.arcompose;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melsatra.nativeutils.Log;

import java.lang.ref.WeakReference;

public class ARCompose {

    private static final String TAG = "ARCompose_java";

    /**
     * Message codes that NotificationHandler dispatches on; for the error, progress and fps codes,
     * arg1 carries the value passed to the listener.
     */
    private static final int ARCOMPOSE_NOTIFICATION_ERROR = 1;
    private static final int ARCOMPOSE_NOTIFICATION_COMPLETE = 2;
    private static final int ARCOMPOSE_NOTIFICATION_PROGRESS = 3;
    private static final int ARCOMPOSE_NOTIFICATION_FPS = 4;
    private static final int ARCOMPOSE_NOTIFICATION_OUTPUT_FILE_UPDATE = 5;

    private static final int FILTERTYPE_RENDER_TO_TEXTURE = 0;
    private static final int FILTERTYPE_RENDER_TO_CURRENT_FB = 1;

    private static final int STAGE_DECODER_RENDERED = 0;
    private static final int STAGE_GL_STICHED = 1;

    /**
     * Written only by the static block; false means a library failed to load, and every
     * constructor call then throws.
     */
    private static boolean mNativeLibsLoadSuccess;

    public interface OnErrorListener {
        void onError(int error);
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    public interface OnFpsListener {
        void onFpsUpdate(int fps);
    }

    public interface OnOutputFileUpdateListener {
        void onOutputFileUpdate();
    }

    static {
        Log.i(TAG, "arcompose version: release");

        // UnsatisfiedLinkError is caught so the class still loads and callers can check
        // isAvailable instead of failing at class initialization.
        try {
            NativeLibsLoader.load();
            mNativeLibsLoadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            mNativeLibsLoadSuccess = false;
            Log.w(TAG, "failed load native library: " + e);
            e.printStackTrace();
        }
    }
    
    public static boolean isAvailable() {
        return mNativeLibsLoadSuccess;
    }

    /**
     * Create instance
     * @param looper
     *            Looper for receive event (OnErrorListener, OnCompleteListener, OnProgressListener) callbacks.
     *            can be null, then use thread's own looper, if the thread doesn't have a Looper,
     *            than use main looper
     */
    public ARCompose(Looper looper) {
        if (!isAvailable())
            throw new RuntimeException("arcompose is not available");

        nativeCreate();
        // Example: on a worker thread that never prepared a Looper, myLooper returns null, so
        // callbacks are delivered on the main thread.
        if (looper == null) {
            if (Looper.myLooper() != null) {
                looper = Looper.myLooper();
            } else {
                looper = Looper.getMainLooper();
            }
        }
        mNotificationHandler = new NotificationHandler(this, looper);
    }
    
    public void setDataSource(String mp4, String param) {
        // Same as the three-argument form, with null passed for the raw input.
        nativeSetDataSource(mp4, null, param);
    }

    public void setDataSource(String mp4, String raw, String param) {
        nativeSetDataSource(mp4, raw, param);
    }

    /**
     * Set output file
     */
    public void setOutput(String path) {
        nativeSetOutput(path);
    }
    
    public void setOption(String option) {
        nativeSetOption(option);

        // This is an exact, case-sensitive match on the whole string; only this value adds a
        // second option, and it is sent after the requested one.
        if (option.equals("FFMuxer:OutputFormat=fragmented_mp4")) {
            Log.i(TAG, "fragmented mp4, force disable temp output file");
            nativeSetOption("ARCompose:DisableUsingTempOutputFile=1");
        }
    }
    
    public void setTextureFilter(DirectTextureFilter filter, boolean rotated) {
        // Each call wraps the filter in a new TextureFilterWrapper before passing it to native
        // code.
        nativeSetTextureFilter(new TextureFilterWrapper(filter), rotated);
    }
    
    public void open() {
        Log.i(TAG, "open");

        nativeOpen();
    }

    public int waitEnd() {
        Log.i(TAG, "wait");

        // Returns whatever int the native wait reports, with no translation on the Java side.
        return nativeWait();
    }
    
    public void reset() {
        Log.i(TAG, "reset");
        nativeReset();
    }
    
    public void release() {
        Log.i(TAG, "release");

        // mReleased is set after the native call and is read only by finalize, which uses it to
        // skip a second release.
        nativeRelease();
        mReleased = true;
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Fallback for instances dropped without release; the error log marks that cleanup was
        // left to garbage collection.
        if (!mReleased) {
            Log.e(TAG, "finalize: not released");
            release();
        }
        
        super.finalize();
    }
    
    public void setOnErrorListener(OnErrorListener listener) {
        // Listener fields are read when a message is handled, not when it is posted, so replacing
        // or clearing a listener also affects events already queued.
        mErrorListener = listener;
    }
    
    public void setOnCompleteListener(OnCompleteListener listener) {
        mCompleteListener = listener;
    }
    
    public void setOnProgressListener(OnProgressListener listener) {
        mProgressListener = listener;
    }

    public void setOutputFileUpdateListener(OnOutputFileUpdateListener listener) {
        mOutputFileUpdateListener = listener;
    }
            
    public void setOnFpsListener(OnFpsListener listener) {
        mFpsListener = listener;
    }
    
    private NotificationHandler mNotificationHandler;
    private OnErrorListener mErrorListener;
    private OnCompleteListener mCompleteListener;
    private OnProgressListener mProgressListener;
    private OnFpsListener mFpsListener;
    private OnOutputFileUpdateListener mOutputFileUpdateListener;

    private void notifyEvent(int what, int arg1, int arg2) {
        // obtainMessage puts what, arg1 and arg2 into a pooled Message; sending it queues delivery
        // on the handler's looper instead of calling listeners on the current thread.
        mNotificationHandler.sendMessage(
                mNotificationHandler.obtainMessage(what, arg1, arg2)
        );
    }
    
    /**
     * Static, so it holds no implicit reference to the outer instance; the weak reference lets the
     * ARCompose be collected while messages are still queued.
     */
    private static class NotificationHandler extends Handler {
        public NotificationHandler(ARCompose compose, Looper looper) {
            super(looper);
            mARComposeWeakRef = new WeakReference<>(compose);
        }

        @Override
        public void handleMessage(Message msg) {

            final ARCompose compose = mARComposeWeakRef.get();
            // The reference is null once the instance has been collected; queued events are then
            // dropped with a warning.
            if (compose == null) {
                Log.w(TAG, "ARCompose.NotificationHandler handleMessage: "+msg.what+", but compose not exists now");
                return;
            }

            switch (msg.what) {
                case ARCOMPOSE_NOTIFICATION_ERROR:
                    // Every listener is optional; an event arriving with no listener set is
                    // ignored.
                    if (compose.mErrorListener != null)
                        compose.mErrorListener.onError(msg.arg1);
                    break;
                case ARCOMPOSE_NOTIFICATION_COMPLETE:
                    if (compose.mCompleteListener != null)
                        compose.mCompleteListener.onComplete();
                    break;
                case ARCOMPOSE_NOTIFICATION_PROGRESS:
                    if (compose.mProgressListener != null)
                        compose.mProgressListener.onProgress(msg.arg1);
                    break;
                case ARCOMPOSE_NOTIFICATION_FPS:
                    if (compose.mFpsListener != null)
                        compose.mFpsListener.onFpsUpdate(msg.arg1);
                    break;
                case ARCOMPOSE_NOTIFICATION_OUTPUT_FILE_UPDATE:
                    if (compose.mOutputFileUpdateListener != null)
                        compose.mOutputFileUpdateListener.onOutputFileUpdate();
                    break;
                // Codes outside 1 to 5 are only logged.
                default:
                    Log.e(TAG, "unknown notification from native compose instance: " + msg.what);
                    break;
            }
        }
        
        private WeakReference<ARCompose> mARComposeWeakRef;
    }
    
    private native void nativeCreate();
    private native void nativeSetDataSource(String mp4, String raw, String param);
    private native void nativeSetOutput(String path);
    private native void nativeSetOption(String option);
    private native void nativeSetTextureFilter(TextureFilterWrapper filter, boolean rotated);
    private native void nativeOpen();

    private native int nativeWait();

    private native void nativeReset();
    private native void nativeRelease();
    
    private long mNativeInstance;
    private boolean mReleased;
}
