/*
 * Thin Java face of a native previewer: every public control forwards straight to a native method,
 * and events come back through onNativeEvent, which turns each event code into one call on the
 * single stored Callback. The static block loads the native libraries when the class is first
 * used. INSBGMControler calls the same loader, so the libraries are loaded once even when both
 * classes are used. The field mNativeInstance is never read or written by the Java code shown
 * here.
 */
package com.melsatra.arvpreviewer;

import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.nativeutils.Log;

/**
 * Previews a list of clips as one timeline into a GlTarget or a Surface. Setting the data source
 * prepares it; its native part reports through the callback, from its own threads.
 */
public class INSPreviewer {

    private static final String TAG = "INSPreviewer";

    /**
     * Values of what in onNativeEvent; any code outside 1 to 8 reaches the default branch and is
     * only logged.
     */
    private static final int EVENT_PREPARED = 1;
    private static final int EVENT_PLAYING = 2;
    private static final int EVENT_PAUSED = 3;
    private static final int EVENT_COMPLETION = 4;
    private static final int EVENT_SEEK_COMPLETE = 5;
    private static final int EVENT_SEEK_IGNORED = 6;
    private static final int EVENT_NEW_ITEM = 7;
    private static final int EVENT_ERROR = 8;

    public interface Callback {
        void onNewItem(int index);

        void onSeekComplete(long position);

        void onSeekIgnored(long position);

        void onPaused();

        void onPlaying();

        void onPrepared();

        void onCompletion();

        void onError(int code);
    }

    /**
     * One clip: its file and the part of it that plays (ms of the file; -1 for its start or end).
     */
    public static class MediaItem {
        public enum Align {
            Video
        }

        public String fileUrl;
        public long startTime;
        public long endTime;
        /**
         * No default is given, so align stays null unless set; Video is its only value.
         */
        public Align align;
    }

    /**
     * The frame shown: its pts in the source file (ms).
     */
    public static class FrameInfo {
        public long rawPts;
    }

    /**
     * Read and written only inside the synchronized loadNativeLibs, so threads see it
     * consistently; it is set only after all three loads succeed, so if one load throws, the flag
     * stays false and a later call tries again.
     */
    private static boolean sLibsLoaded;

    private long mNativeInstance;
    /**
     * Volatile, so a callback set on the app's thread is seen by the native threads that deliver
     * events.
     */
    private volatile Callback mCallback;

    static {
        loadNativeLibs();
    }

    /**
     * Package-private so INSBGMControler's static block can share it; the libraries load in the
     * order written, c++_shared, then arffmpeg, then arvpreviewer.
     */
    static synchronized void loadNativeLibs() {
        if (!sLibsLoaded) {
            System.loadLibrary("c++_shared");
            System.loadLibrary("arffmpeg");
            System.loadLibrary("arvpreviewer");
            sLibsLoaded = true;
        }
    }

    public void init() {
        nativeInit();
    }

    public void release() {
        nativeRelease();
    }

    public void stop() {
        nativeStop();
    }

    public void start() {
        nativeStart();
    }

    public void pause() {
        nativePause();
    }

    public void resume() {
        nativeResume();
    }

    public void seekTo(long position) {
        nativeSeekTo(position);
    }

    public long getDuration() {
        return nativeGetDuration();
    }

    public long getCurrentPosition() {
        return nativeGetCurrentPosition();
    }

    public void setPlaybackSpeed(double speed) {
        nativeSetPlaybackSpeed(speed);
    }

    public void setDataSource(MediaItem[] items) {
        nativeSetDataSource(items);
    }

    public void setGLTarget(GlTarget target) {
        nativeSetGLTarget(target);
    }

    public void setSurface(Surface surface) {
        nativeSetSurface(surface);
    }

    public void setBGM(INSBGMControler bgm) {
        nativeSetBGM(bgm);
    }

    /**
     * Keeps one callback: a later call replaces it, and null removes it.
     */
    public void addCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Fills the caller's FrameInfo in place instead of returning a new object, so one instance can
     * be passed in again for each query.
     */
    public void getFrameInfo(FrameInfo info) {
        nativeGetFrameInfo(info);
    }

    /**
     * Called by the native part, from its own threads.
     */
    private void onNativeEvent(int what, long arg) {
        // Reads the volatile field once, so a concurrent addCallback(null) between the null check
        // and the call cannot cause a NullPointerException.
        Callback callback = mCallback;
        if (callback == null) {
            return;
        }
        switch (what) {
            case EVENT_PREPARED:
                callback.onPrepared();
                break;
            case EVENT_PLAYING:
                callback.onPlaying();
                break;
            case EVENT_PAUSED:
                callback.onPaused();
                break;
            case EVENT_COMPLETION:
                callback.onCompletion();
                break;
            // For both seek events, arg is passed on unchanged as a long position.
            case EVENT_SEEK_COMPLETE:
                callback.onSeekComplete(arg);
                break;
            case EVENT_SEEK_IGNORED:
                callback.onSeekIgnored(arg);
                break;
            // For a new item and for an error, arg is narrowed to int; for example, item index 2
            // arrives as 2L and is passed on as 2.
            case EVENT_NEW_ITEM:
                callback.onNewItem((int) arg);
                break;
            case EVENT_ERROR:
                callback.onError((int) arg);
                break;
            // An unknown code is only logged, and nothing is thrown back into the native thread
            // that called.
            default:
                Log.w(TAG, "unknown event " + what);
                break;
        }
    }

    private native void nativeInit();

    private native void nativeRelease();

    private native void nativeStop();

    private native void nativeStart();

    private native void nativePause();

    private native void nativeResume();

    private native void nativeSeekTo(long position);

    private native long nativeGetDuration();

    private native long nativeGetCurrentPosition();

    private native void nativeSetPlaybackSpeed(double speed);

    private native void nativeSetDataSource(MediaItem[] items);

    private native void nativeSetGLTarget(GlTarget target);

    private native void nativeSetSurface(Surface surface);

    private native void nativeSetBGM(INSBGMControler bgm);

    private native void nativeGetFrameInfo(FrameInfo info);
}
