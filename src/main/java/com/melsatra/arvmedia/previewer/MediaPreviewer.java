/*
 * Wraps a native media previewer. Loading the class runs a static block that loads the shared
 * libraries, and the constructor creates the native side. Each public control, query and
 * data-source method passes straight to its native counterpart. Events come back through the
 * private onNative* methods, which log them and relay them to the single registered Callback. The
 * prepare and setDataSource overloads fill in default arguments before they reach native code.
 */
package com.melsatra.arvmedia.previewer;

import android.view.Surface;

import com.melsatra.arvmedia.MediaItem;
import com.melsatra.insbase.arlog.Log;

public class MediaPreviewer {

    private static final String TAG = "MediaPreviewer";

    static {
        // 依赖库
        System.loadLibrary("c++_shared");
        System.loadLibrary("event");
        System.loadLibrary("arypto");
        System.loadLibrary("asl");
        System.loadLibrary("turbojpeg");
        // insbase 库
        System.loadLibrary("insbase");
        // 软件解码库
        System.loadLibrary("arffmpeg");
        // C/C++ 层核心库
        System.loadLibrary("mediapreviewer");
    }

    /**
     * Receives events relayed by the onNative* methods. onSeekComplete gets the position the
     * native side reports, and onError gets its integer code.
     */
    public interface Callback {
        void onPrepared();

        void onSeekComplete(long position);

        void onCompletion();

        void onError(int what);
    }

    private long mNativeInstance;

    private Surface mSurface;

    private Callback mCallback;

    public MediaPreviewer() {
        nativeInit();
    }

    public void initGLContext() {
        nativeInitGlContext();
    }

    public void prepare() {
        // Prepares from position 0.
        prepare(0);
    }

    public void prepare(long position) {
        nativePrepare(position);
    }

    public void start() {
        nativeStart();
    }

    public void seekTo(long position) {
        nativeSeekTo(position);
    }

    public void pause() {
        nativePause();
    }

    public void stop() {
        nativeStop();
    }

    public void release() {
        nativeRelease();
    }

    public long getDuration() {
        return nativeGetDuration();
    }

    public void setPlaySpeed(double speed) {
        nativeSetPlaySpeed(speed);
    }

    public void setVolume(double volume) {
        nativeSetVolume(volume);
    }

    public double getVolume() {
        return nativeGetVolume();
    }

    public void setDataSource(MediaItem[] stream) {
        setDataSource(stream, null);
    }

    public void setDataSource(MediaItem[] stream, MediaItem[] bgm) {
        // A background track implies weight 1 and no track implies weight 0. So
        // setDataSource(items, music) reaches native code as (items, music, 1.0f, true), and
        // setDataSource(items) reaches it as (items, null, 0.0f, true).
        setDataSource(stream, bgm, (bgm == null) ? 0 : 1);
    }

    public void setDataSource(MediaItem[] stream, MediaItem[] bgm, float weight) {
        // Keeps the stream's own audio unless told otherwise.
        setDataSource(stream, bgm, weight, true);
    }

    public void setDataSource(MediaItem[] stream, MediaItem[] bgm, float weight, boolean useStreamAudio) {
        nativeSetDataSource(stream, bgm, weight, useStreamAudio);
    }

    public void setVideoTexture(VideoTexture textureHolder) {
        nativeSetVideoTexture(textureHolder);
    }

    public long convertMediaTimeToSrcTime(long pos) {
        // The mapping between timeline time and source time is computed entirely in native code;
        // Java does no arithmetic here.
        return nativeConvertMediaTimeToSrcTime(pos);
    }

    public long convertSrcTimeToMediaTime(long pos) {
        return nativeConvertSrcTimeToMediaTime(pos);
    }

    public void setSecVideoTexture(VideoTexture textureHolder) {
        // 空实现
    }

    public PlayPosition getCurrentPosition() {
        // Native code builds and returns a PlayPosition object rather than a raw number.
        return nativeGetCurrentPos();
    }

    /**
     * 设置回调（替换之前的回调）并通知 native 层
     */
    public void addCallback(Callback callback) {
        mCallback = callback;
        // The native side is notified even when callback is null; events then still arrive but are
        // dropped by the null checks in the relays.
        nativeAddCallback();
    }

    private void onNativePrepared() {
        Log.d(TAG, "onNativePrepared");
        // The field is read once, so the null check and the call use the same reference even if
        // addCallback replaces it in between. The other three relays follow the same pattern.
        Callback callback = mCallback;
        if (callback != null) {
            callback.onPrepared();
        }
    }

    private void onNativeSeekComplete(long msec) {
        Log.d(TAG, "onNativeSeekComplete");
        Callback callback = mCallback;
        if (callback != null) {
            callback.onSeekComplete(msec);
        }
    }

    private void onNativeCompletion() {
        Log.d(TAG, "onNativeCompletion");
        Callback callback = mCallback;
        if (callback != null) {
            callback.onCompletion();
        }
    }

    private void onNativeError(int errno) {
        Log.d(TAG, "onNativeError");
        Callback callback = mCallback;
        if (callback != null) {
            callback.onError(errno);
        }
    }

    private native void nativeInit();

    private native void nativeInitGlContext();

    private native void nativePrepare(long msec);

    private native void nativeStart();

    private native void nativeSeekTo(long msec);

    private native void nativePause();

    private native void nativeStop();

    private native void nativeRelease();

    private native long nativeGetDuration();

    private native void nativeSetPlaySpeed(double speed);

    private native void nativeSetVolume(double volume);

    private native double nativeGetVolume();

    private native void nativeSetDataSource(MediaItem[] stream, MediaItem[] bgm, float weight, boolean useStreamAudio);

    private native void nativeSetVideoTexture(VideoTexture textureHolder);

    private native long nativeConvertMediaTimeToSrcTime(long pos);

    private native long nativeConvertSrcTimeToMediaTime(long pos);

    private native PlayPosition nativeGetCurrentPos();

    private native void nativeAddCallback();

}
