/*
 * Fronts a native player with MediaPlayer-style calls: almost every public method forwards
 * straight to a native method, while the native side reports progress by calling
 * postEventFromNative from its own threads. That method wraps each event in a Message for
 * EventHandler, whose handleMessage runs on the chosen looper and calls the matching listener when
 * one is set. Preparing ends with the MEDIA_PREPARED event, which reaches OnPreparedListener.
 * setDataSource(Context, Uri) picks between a path, the full uri string and a file descriptor by
 * the uri's scheme, and release clears both the queued events and the listeners.
 */
package com.melsatra.arplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.melsatra.nativeutils.Log;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The library's media player: plays a file, a content or http url, a file descriptor or a live
 * stream address (LiveHttpSource) into a Surface or a GlTarget. Its native part sends events
 * through postEventFromNative; they reach the listeners on the looper given at construction.
 */
public class ARPlayer {

    private static final String TAG = "ARPlayer";

    /**
     * Event codes: handleMessage switches on these what values, and any other code is only logged
     * as unknown.
     */
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_RENDERING_FPS = 5;
    private static final int MEDIA_RENDERER_FPS_REPORT = 6;
    /**
     * Error and info events both carry two ints, passed to their listeners unchanged as what and
     * extra.
     */
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;

    public interface OnPreparedListener {
        void onPrepared(ARPlayer mp);
    }

    public interface OnErrorListener {
        void onError(ARPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(ARPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(ARPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(ARPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(ARPlayer mp, int percent);
    }

    public interface OnRenderingFpsUpdateListener {
        void onRenderingFpsUpdate(ARPlayer mp, int fps);
    }

    public interface OnRendererFpsReportListener {
        void onRendererFpsReport(ARPlayer mp, double fps);
    }

    /**
     * No Java method of this class reads or writes it.
     */
    private long mNativeInstance;
    /**
     * Final and built before nativeCreate runs, so an event posted while nativeCreate runs already
     * finds a handler.
     */
    private final EventHandler mEventHandler;
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnInfoListener mOnInfoListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnRenderingFpsUpdateListener mOnRenderingFpsUpdateListener;
    private OnRendererFpsReportListener mOnRendererFpsReportListener;

    static {
        // Inside ARPlayer this name means the nested loader below, so the libraries are loaded
        // before any native method of this class can be called.
        NativeLibsLoader.load();
    }

    /**
     * Events go to eventLooper, or to the calling thread's looper (else the main one) when it is
     * null.
     */
    public ARPlayer(Context context, Looper eventLooper) {
        Looper looper = eventLooper;
        // Example: created on a thread without a looper and with null passed, every event runs on
        // the main thread.
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        mEventHandler = new EventHandler(looper);
        nativeCreate();
    }

    public void setOption(String name, boolean value) {
        // A boolean travels as the long 1 or 0; the int overload widens its value to long and uses
        // the same native setter.
        nativeSetOptionLong(name, value ? 1 : 0);
    }

    public void setOption(String name, int value) {
        nativeSetOptionLong(name, value);
    }

    public void setOption(String name, long value) {
        nativeSetOptionLong(name, value);
    }

    public void setOption(String name, double value) {
        nativeSetOptionDouble(name, value);
    }

    /**
     * A path, an http url or a live address; a bad one is reported through OnErrorListener once
     * preparing.
     */
    public void setDataSource(String path) {
        nativeSetDataSource(path);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        // A uri with no scheme, such as a plain "a.mp4", or with the file scheme uses only its
        // path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            setDataSource(uri.getPath());
            return;
        }
        // Every other scheme except content and android.resource, http among them, reaches the
        // native side as the full uri string.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            setDataSource(uri.toString());
            return;
        }
        // openAssetFileDescriptor can throw FileNotFoundException by itself; a null result is
        // turned into the same exception.
        AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        if (afd == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // Offset and declared length pick the asset's slice of the file; a declared length of
            // -1, meaning unknown, plays to the end under the rule of the fd overload.
            setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
        } finally {
            // The finally block closes the descriptor even when the native call throws
            // IOException.
            afd.close();
        }
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        // Offset 0 with length -1 plays the whole descriptor.
        setDataSource(fd, 0, -1);
    }

    /**
     * The player reads what it needs of the descriptor before returning, so the caller may close
     * it afterwards. A length below 0 means to the end.
     */
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        nativeSetDataSourceFd(fd, offset, length);
    }

    public void setSurface(Surface surface) {
        nativeSetSurface(surface);
    }

    public void setGlTarget(GlTarget target) {
        nativeSetGlTarget(target);
    }

    public void prepareAsync() {
        nativePrepareAsync();
    }

    public void start() {
        nativeStart();
    }

    public void pause() {
        nativePause();
    }

    public void stop() {
        nativeStop();
    }

    /**
     * Events still queued are dropped, and none come after this.
     */
    public void release() {
        // Passing null removes every pending message and callback of this handler, so events
        // already queued are never delivered.
        mEventHandler.removeCallbacksAndMessages(null);
        // Listeners are cleared before nativeRelease, so an event posted before the native part
        // stops finds no listener and handleMessage drops it.
        mOnPreparedListener = null;
        mOnErrorListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnInfoListener = null;
        mOnBufferingUpdateListener = null;
        mOnRenderingFpsUpdateListener = null;
        mOnRendererFpsReportListener = null;
        nativeRelease();
    }

    public void seekTo(long msec) {
        nativeSeekTo(msec);
    }

    public boolean isPlaying() {
        return nativeIsPlaying();
    }

    public long getDuration() {
        return nativeGetDuration();
    }

    public long getCurrentPosition() {
        return nativeGetCurrentPosition();
    }

    /**
     * False for a live stream.
     */
    public boolean canSeekBackward() {
        return nativeCanSeekBackward();
    }

    public boolean canPause() {
        return nativeCanPause();
    }

    public void setMute(boolean mute) {
        nativeSetMute(mute);
    }

    /**
     * The gyro data that the source carries, as UTF-8 text; null when it has none.
     */
    public ByteBuffer getGyro() {
        return nativeGetGyro();
    }

    /**
     * Puts what is known of the frame shown ("originalPts", its pts in the source, us) into info;
     * false before the player is prepared.
     */
    public boolean getMediaInfo(Bundle info) {
        return nativeGetMediaInfo(info);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener listener) {
        mOnRenderingFpsUpdateListener = listener;
    }

    public void setOnRendererFpsReportListener(OnRendererFpsReportListener listener) {
        mOnRendererFpsReportListener = listener;
    }

    /**
     * Called by the native part, from its own threads.
     */
    private void postEventFromNative(int what, int arg1, int arg2, Object obj) {
        // sendMessage may be called from any thread, which is why native threads can call this
        // directly; obtainMessage takes a Message from the shared pool.
        mEventHandler.sendMessage(mEventHandler.obtainMessage(what, arg1, arg2, obj));
    }

    private class EventHandler extends Handler {

        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case checks its listener for null, since any of them may never be set or may
            // have been cleared by release.
            switch (msg.what) {
                case MEDIA_PREPARED:
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(ARPlayer.this);
                    }
                    break;
                case MEDIA_PLAYBACK_COMPLETE:
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(ARPlayer.this);
                    }
                    break;
                case MEDIA_BUFFERING_UPDATE:
                    if (mOnBufferingUpdateListener != null) {
                        // The percentage arrives in arg1; arg2 and obj are not used for this
                        // event.
                        mOnBufferingUpdateListener.onBufferingUpdate(ARPlayer.this, msg.arg1);
                    }
                    break;
                case MEDIA_SEEK_COMPLETE:
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(ARPlayer.this);
                    }
                    break;
                case MEDIA_RENDERING_FPS:
                    if (mOnRenderingFpsUpdateListener != null) {
                        mOnRenderingFpsUpdateListener.onRenderingFpsUpdate(ARPlayer.this, msg.arg1);
                    }
                    break;
                case MEDIA_RENDERER_FPS_REPORT:
                    if (mOnRendererFpsReportListener != null) {
                        // This event's rate arrives in obj as a Double and is unboxed for the
                        // listener, while MEDIA_RENDERING_FPS carries its int fps in arg1.
                        mOnRendererFpsReportListener.onRendererFpsReport(ARPlayer.this, (Double) msg.obj);
                    }
                    break;
                case MEDIA_ERROR:
                    // Errors are logged even when no listener is set.
                    Log.e(TAG, "error (" + msg.arg1 + ", " + msg.arg2 + ")");
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(ARPlayer.this, msg.arg1, msg.arg2);
                    }
                    break;
                case MEDIA_INFO:
                    if (mOnInfoListener != null) {
                        // The boolean that onInfo returns is not used here.
                        mOnInfoListener.onInfo(ARPlayer.this, msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    Log.w(TAG, "unknown event " + msg.what);
                    break;
            }
        }
    }

    /**
     * Loads the player's native libraries once; GlTarget and FFCodec need them too.
     */
    public static class NativeLibsLoader {
        private static boolean sLoaded;

        /**
         * The static synchronized method locks on the class, so concurrent first callers load each
         * library once; a failing loadLibrary throws before sLoaded is set, so the next call tries
         * again.
         */
        public static synchronized void load() {
            if (sLoaded) {
                return;
            }
            System.loadLibrary("c++_shared");
            System.loadLibrary("arffmpeg");
            System.loadLibrary("arplayer");
            sLoaded = true;
        }
    }

    private native void nativeCreate();

    private native void nativeSetOptionLong(String name, long value);

    private native void nativeSetOptionDouble(String name, double value);

    private native void nativeSetDataSource(String path);

    private native void nativeSetDataSourceFd(FileDescriptor fd, long offset, long length) throws IOException;

    private native void nativeSetSurface(Surface surface);

    private native void nativeSetGlTarget(GlTarget target);

    private native void nativePrepareAsync();

    private native void nativeStart();

    private native void nativePause();

    private native void nativeStop();

    private native void nativeRelease();

    private native void nativeSeekTo(long msec);

    private native boolean nativeIsPlaying();

    private native long nativeGetDuration();

    private native long nativeGetCurrentPosition();

    private native boolean nativeCanSeekBackward();

    private native boolean nativeCanPause();

    private native void nativeSetMute(boolean mute);

    private native ByteBuffer nativeGetGyro();

    private native boolean nativeGetMediaInfo(Bundle info);
}
