/*
 * Java side of a native encoder that turns posted GL textures, plus optional microphone audio,
 * into an output file or stream. Callers configure it through the set* methods and then call
 * start, which can start an AudioStreamingRecorder and pass its codec info to native before
 * nativePrepare and nativeStart. postFrame fixes the recording origin at the first accepted
 * frame's timestamp and converts each later frame and audio packet to microseconds relative to it.
 * Native events arrive through notifyEvent, and the callbacks they trigger, errors included, are
 * posted to the handler given at construction. stop and release shut down the recorder and the
 * native instance.
 */
package com.melsatra.arcompose;

import android.os.Handler;

import com.melsatra.nativeutils.Log;

import java.io.IOException;

public class TextureEncoder implements AudioStreamingRecorder.AudioDataSink, AudioStreamingRecorder.ErrorListener {
    private static final String TAG = "TextureEncoder-java";
    public static final int FRAME_PUSH_MODE_REAL_TIME = 0;
    public static final int FRAME_PUSH_MODE_FRAME_SURE = 1;

    /**
     * Event codes that native code passes to notifyEvent; they are translated into the different
     * what values documented on Callbacks.onInfo.
     */
    private static final int TEXTUREENCODER_NOTIFICATION_ERROR = 1;
    private static final int TEXTUREENCODER_NOTIFICATION_COMPLETE = 2;
    private static final int TEXTUREENCODER_NOTIFICATION_FPS = 3;
    private static final int TEXTUREENCODER_NOTIFICATION_LIVE_STARTED = 4;
    private static final int TEXTUREENCODER_NOTIFICATION_OUTPUT_FILE_UPDATE = 5;

    static {
        NativeLibsLoader.load();
    }

    public interface Callbacks {
        /**
         * @param what
         *      1: {@code arg1} is value of fps<br>
         *      2: live stream started<br>
         *      3: recording started, {@code obj} is the start time in ns<br>
         *      4: output file updated
         * @param arg1  value for the event, 0 if unused
         * @param obj   value for the event, may be {@code null}
         */
        void onInfo(int what, int arg1, Object obj);

        /**
         * encoding completed
         */
        void onComplete();

        /**
         * MUST handle it. call {@link TextureEncoder#release} in UI callback immediately
         */
        void onError(int error);
    }

    private boolean mReleased;
    private long mNativeInstance;
    private Callbacks mCallbacks;
    private Handler mHandler;
    /**
     * Volatile so that values written by start, stop and postFrame are seen by postFrame and
     * putAudioData on whatever thread calls them. A start time of zero means no frame has set the
     * origin yet.
     */
    private volatile long mRecordStartTimeNs;
    private volatile boolean mRecordStarted;
    /**
     * Holds the first nonzero error reported; once set, later errors never reach the callback.
     */
    private int mError;
    private AudioStreamingRecorder mAudioRecorder;
    /**
     * Defaults for the optional audio recorder, replaced by setAudioRecordParam and read only in
     * start.
     */
    private int mAudioRecordChannels = 2;
    private int mAudioRecordSamplerate = 44100;
    private int mAudioRecordBitrate = 64 * 1024;

    /**
     * @param handler callback on handler, it's must be not NULL
     */
    public TextureEncoder(Callbacks callbacks, Handler handler) {
        mCallbacks = callbacks;
        mHandler = handler;

        nativeCreate();
    }

    public void setOption(String keyValueJson) {
        nativeSetOption(keyValueJson);
    }

    public void setInput(String yuvPixelFormat, boolean perfectLiveTimeline, GyroType gyroType) {
        nativeSetInput(yuvPixelFormat, perfectLiveTimeline, gyroType.value());
    }

    public void setAudioInfo(int channelCount, int sampleRate, byte[] csd0, int csd0_offset, int csd0_size) {
        nativeSetAudioInfo(channelCount, sampleRate, csd0, csd0_offset, csd0_size);
    }

    public void setAudioRecordParam(int channel, int samplerate, int bitrate) {
        mAudioRecordChannels = channel;
        mAudioRecordSamplerate = samplerate;
        mAudioRecordBitrate = bitrate;
    }

    /**
     * @param path output file name or stream address
     */
    public void setOutput(int outputFps, int w, int h, int avgBitrate, String container, RenderWay renderWay, String path, boolean needFeedbackLiveStreamStarted) {
        nativeSetOutput(outputFps, w, h, avgBitrate, container, renderWay.value(), path, needFeedbackLiveStreamStarted);
    }

    public void setFramePushMode(int mode) {
        nativeSetFramePushMode(mode);
    }

    /**
     * @param enableAudio record audio and add it as audio track; if the recorder fails to start, no audio track is added
     */
    public void start(boolean enableAudio) {
        // The recorder is started and its codec info passed to native before prepare, so an audio
        // track is added only when recording actually began. An IOException just drops audio and
        // encoding continues.
        if (enableAudio) {
            mAudioRecorder = new AudioStreamingRecorder(this);
            mAudioRecorder.setAudioParam(mAudioRecordSamplerate, mAudioRecordChannels, mAudioRecordBitrate);
            mAudioRecorder.setErrorListener(this, mHandler);
            boolean audioOK = true;
            try {
                mAudioRecorder.start();
            } catch (IOException e) {
                Log.e(TAG, "audio recorder start failed, won't add audio track");
                audioOK = false;
            }
            if (audioOK) {
                Log.i(TAG, "get audio info...");
                AudioInfo audioInfo = mAudioRecorder.getAudioInfo();
                Log.i(TAG, "get audio info complete");
                setAudioInfo(audioInfo.channelCount, audioInfo.sampleRate, audioInfo.csd0, 0, audioInfo.csd0.length);
            }
        }
        Log.i(TAG, "prepare texture encoder");
        // A nonzero result is reported through performError and leaves mRecordStarted false, so
        // postFrame and putAudioData keep dropping input.
        int retv = prepare();
        if (retv != 0) {
            Log.e(TAG, "failed prepare texture encoder: " + retv);
            performError(retv);
            return;
        }
        Log.i(TAG, "start texture encoder");
        mRecordStarted = true;
        nativeStart();
    }

    /**
     * Once a nonzero error is stored, later calls are only logged. The first one is posted to the
     * handler rather than called directly, so onError always runs on the handler's thread.
     */
    private void performError(final int err) {
        if (mError != 0) {
            Log.e(TAG, "already error: " + mError);
            return;
        }
        mError = err;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onError(err);
            }
        });
    }

    public void stop() {
        Log.i(TAG, "stop encoder");
        // Clearing the flag first makes postFrame and putAudioData drop input before the recorder
        // and native encoder shut down.
        mRecordStarted = false;
        if (mAudioRecorder != null) {
            mAudioRecorder.stopAndRelease();
            mAudioRecorder = null;
        }
        nativeStop();
    }

    public void release() {
        Log.i(TAG, "release");
        // Covers release without a prior stop, so the recorder is stopped before the native
        // instance is released.
        if (mAudioRecorder != null) {
            Log.w(TAG, "release: recorder not stop, force stop");
            mAudioRecorder.stopAndRelease();
            mAudioRecorder = null;
        }
        nativeRelease();
        mReleased = true;
    }

    /**
     * post a video frame which texture is in ARTexture
     */
    public void postFrame(ARTexture texture) {
        if (!mRecordStarted) {
            return;
        }
        // The first accepted frame becomes the time origin, and its timestamp is reported to the
        // callback as onInfo what 3.
        if (mRecordStartTimeNs == 0) {
            // start recording time
            mRecordStartTimeNs = texture.timestampNsSysClock;
            Log.i(TAG, "texture encoder start record from time: " + mRecordStartTimeNs);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onInfo(3, 0, mRecordStartTimeNs);
                }
            });
        }
        // Frames stamped earlier than the origin are dropped, so media time passed to native is
        // never negative.
        if (texture.timestampNsSysClock < mRecordStartTimeNs) {
            // frame before record start, ignore it
            return;
        }
        // Nanoseconds since the origin become microseconds. With an origin of 5,000,000,000 ns, a
        // frame at 5,033,000,000 ns gets 33,000 us.
        long mediaTimeUs = (texture.timestampNsSysClock - mRecordStartTimeNs) / 1000;

        nativePostFrame(texture.textureId, texture.type == ARTexture.Type.GLES2_OES,
                texture.nativeEglContext, mediaTimeUs, texture.matrix, texture.gyroMatrix);
    }

    // called by jni
    private void notifyEvent(int what, final int arg1, int arg2) {
        // Native codes map to onInfo as follows: FPS becomes what 1 with the rate in arg1, live
        // started becomes what 2, and output file update becomes what 4. Errors go through
        // performError and completion goes to onComplete, all on mHandler, and arg2 is unused.
        switch (what) {
            case TEXTUREENCODER_NOTIFICATION_ERROR:
                performError(arg1);
                break;
            case TEXTUREENCODER_NOTIFICATION_FPS:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onInfo(1, arg1, null);
                    }
                });
                break;
            case TEXTUREENCODER_NOTIFICATION_COMPLETE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onComplete();
                    }
                });
                break;
            case TEXTUREENCODER_NOTIFICATION_LIVE_STARTED:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onInfo(2, 0, null);
                    }
                });
                break;
            case TEXTUREENCODER_NOTIFICATION_OUTPUT_FILE_UPDATE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onInfo(4, 0, null);
                    }
                });
                break;
            default:
                Log.e(TAG, "unknown message from jni: " + what);
                break;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            Log.e(TAG, "TextureEncoder finalizing: found it's not released. MUST manually release it");
            release();
        }
        super.finalize();
    }

    private void postAudioPacket(byte[] buffer, int offset, int length, long timestampUs) {
        nativePostAudioPacket(buffer, offset, length, timestampUs);
    }

    private int prepare() {
        return nativePrepare();
    }

    private native void nativeCreate();
    private native void nativeSetOption(String keyValueJson);
    private native void nativeSetInput(String yuvPixelFormat, boolean perfectLiveTimeline, int gyroType);
    private native void nativeSetAudioInfo(int channelCount, int sampleRate, byte[] csd0, int csd0_offset, int csd0_size);
    private native void nativeSetOutput(int outputFps, int w, int h, int avgBitrate, String format, int renderWay, String path, boolean needFeedbackLiveStreamStarted);
    private native void nativeSetFramePushMode(int mode);
    private native int nativePrepare();
    private native void nativeStart();
    private native void nativeStop();
    private native void nativeRelease();
    public native void nativePostAudioPacket(byte[] buffer, int offset, int length, long timestampUs);
    private native void nativePostFrame(int textureId, boolean isExternalOes, long nativeEglContext, long timestampUs, float[] matrix, float[] gyroMatrix);

    @Override
    public void putAudioData(AudioData data) {
        if (!mRecordStarted) {
            return;
        }
        // Audio waits for the first video frame, because its timestamps are measured from that
        // frame's origin.
        if (mRecordStartTimeNs == 0) {
            // video record not start, ignore audio
            return;
        }
        // Uses the same nanosecond-to-microsecond conversion as postFrame, so audio and video
        // share one timeline.
        long timestampUs = (data.timestampNsSysClock - mRecordStartTimeNs) / 1000;
        if (timestampUs < 0) {
            // audio before video record start
            return;
        }
        postAudioPacket(data.data, data.dataOffset, data.dataSize, timestampUs);
    }

    @Override
    public void onError(AudioStreamingRecorder recorder) {
        // Audio recorder failures go through the same error path as native errors, so only the
        // first error is reported.
        performError(-202);
    }
}
