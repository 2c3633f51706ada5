/*
 * Interleaves encoded video frames and audio packets into one output file through a native muxer,
 * using a dedicated work thread. Producers call postFrame and postAudioPacket, which queue packets
 * with their system-clock timestamps. The work thread takes one packet from each active queue,
 * writes the earlier one, and converts timestamps to presentation times relative to the first
 * video frame. Audio comes from either an internal AudioStreamingRecorder or an outside source,
 * never both. The expected order is configuration, start, posting, requestStop, then release; the
 * outcome goes to Callbacks on the given Handler, and the output file is deleted on error or
 * cancel.
 */
package com.melsatra.arcompose;

import android.os.Handler;

import com.melsatra.nativeutils.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Muxes video frames and audio packets into a media file.
 */
public class Muxing {

    private static final String TAG = "Muxing";
    private static final boolean DEBUG = false;

    /**
     * PACKET_TYPE_NONE marks the poison pill that ends a stream in the work thread.
     */
    private static final int PACKET_TYPE_NONE = -1;
    private static final int PACKET_TYPE_VIDEO = 0;
    private static final int PACKET_TYPE_AUDIO = 1;

    /**
     * Event code the native layer passes to notifyEvent to report an error.
     */
    private static final int MUXING_NOTIFICATION_ERROR = 1;

    /**
     * Keeps a reference to the caller's array plus offset and size, so those bytes must stay
     * unchanged until the work thread has written the packet.
     */
    private static class Packet {
        public Packet(int type, byte[] data, int offset, int size, long sysTimeNs) {
            this.type = type;
            this.data = data;
            this.offset = offset;
            this.size = size;
            this.sysTimeNs = sysTimeNs;
        }
        public int type;
        public byte[] data;
        public int offset;
        public int size;
        public long sysTimeNs; // system clock timestamp, in ns
    }

    public interface Callbacks {
        void onError(int error);
        void onMuxComplete();
    }

    /**
     * Handle to the native muxer; it is 0 once released.
     */
    private long mNativeInstance = 0;
    private String mOutputPath;
    /**
     * mCancel, mStarted and mError are volatile because producer threads, the work thread and the
     * caller all read them without locks.
     */
    private volatile boolean mCancel;
    private volatile boolean mStarted;
    /**
     * 0 means no error. The first nonzero value set through notifyAndSetError sticks, and it stops
     * both posting and the work loop.
     */
    private volatile int mError;
    private Callbacks mCallbacks;
    private Handler mCallbackHandler;
    private boolean mReleased;

    private boolean mRecordAudio; // record audio via AudioStreamingRecorder
    private boolean mHasOutsideAudioSource; // noted: can NOT both record audio and set outside audio source
    private int mRecordAudioChannelCount;
    private int mRecordAudioSampleRate;
    private int mRecordAudioBitrate;
    private boolean mRecordAudioParamSet;
    private AudioStreamingRecorder mAudioRecorder;
    /**
     * 0 means no video frame has arrived yet, and audio is not queued until this is set.
     */
    private volatile long mRecordStartTimeNs; // first video frame's system clock timestamp

    /**
     * The queues are bounded, and posters drop a packet instead of waiting when its queue is full.
     */
    private LinkedBlockingQueue<Packet> mAudioQueue = new LinkedBlockingQueue<>(1000);
    private LinkedBlockingQueue<Packet> mVideoQueue = new LinkedBlockingQueue<>(100);

    static {
        NativeLibsLoader.load();
    }

    public Muxing(Callbacks callbacks, Handler callbackHandler) {
        mCallbacks = callbacks;
        mCallbackHandler = callbackHandler;
        mNativeInstance = nativeCreate();
    }

    public void setOutput(String path) {
        mOutputPath = path;
        nativeSetOutput(mNativeInstance, path);
    }

    /**
     * Throws if an outside audio source is already configured, which keeps the two audio paths
     * exclusive. The flag only takes effect when start runs.
     */
    public void enableRecordAudio(boolean recordAudio) {
        if (mHasOutsideAudioSource) {
            throw new RuntimeException("has outside audio source");
        }
        mRecordAudio = recordAudio;
    }

    public void setVideoInfo(int fps, int outputWidth, int outputHeight, byte[] extradata, int extradataSize) {
        nativeSetVideoInfo(mNativeInstance, fps, outputWidth, outputHeight, extradata, extradataSize);
    }

    /**
     * Example: with the first frame at 5,000,000,000 ns, a packet at 5,033,333,333 ns gets 33,333
     * us after integer division.
     */
    private long sysClockTimeStampNsToMediaPtsUs(long timestampNsSysClock) {
        return (timestampNsSysClock - mRecordStartTimeNs) / 1000;
    }

    /**
     * Throws if the internal recorder is enabled. Calling this marks the stream as having audio,
     * so the work thread waits for audio packets from postAudioPacket until requestStop's pill
     * arrives.
     */
    public void setOutsideAudioSourceInfo(int channelCount, int sampleRate, byte[] csd0, int csd0Offset, int csd0Size) {
        if (mRecordAudio) {
            throw new RuntimeException("audio recorder enabled");
        }
        mHasOutsideAudioSource = true;
        nativeSetAudioInfo(mNativeInstance, channelCount, sampleRate, csd0, csd0Offset, csd0Size);
    }

    /**
     * Also turns recording on, so disabling it afterwards needs enableRecordAudio(false).
     */
    public void setRecordAudioParam(int channelCount, int sampleRate, int bitrate) {
        if (mHasOutsideAudioSource) {
            throw new RuntimeException("has outside audio source");
        }
        mRecordAudioChannelCount = channelCount;
        mRecordAudioSampleRate = sampleRate;
        mRecordAudioBitrate = bitrate;
        mRecordAudioParamSet = true;
        mRecordAudio = true; // set enable by default
    }

    /**
     * Fed by the recorder's sink or by an outside source. It is silently ignored before start,
     * after requestStop, or after an error.
     */
    public void postAudioPacket(final byte[] data, final int offset, final int size, final long timestampNsSysClock) {
        if (!mStarted) {
            return;
        }
        if (mError != 0) {
            return;
        }
        // Audio that arrives before the first video frame, or is stamped earlier than it, is
        // dropped, so no audio packet gets a negative PTS.
        if (mRecordStartTimeNs != 0 && timestampNsSysClock >= mRecordStartTimeNs) {
            try {
                // Checking capacity first turns a full queue into a dropped packet rather than a
                // blocking put on the producer thread.
                if (mAudioQueue.remainingCapacity() < 1) {
                    Log.e(TAG, "buffer queue full, drop audio packet");
                    return;
                }
                mAudioQueue.put(new Packet(PACKET_TYPE_AUDIO, data, offset, size, timestampNsSysClock));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void postFrame(final byte[] data, final int offset, final int size, final long timestampNsSysClock) {
        if (!mStarted) {
            return;
        }
        if (mError != 0) {
            return;
        }
        try {
            if (mVideoQueue.remainingCapacity() < 1) {
                Log.e(TAG, "buffer queue full, drop video packet");
                return;
            }
            // The first accepted frame fixes the time origin for both streams. It is set only
            // after the capacity check, so a dropped frame never becomes the origin.
            if (mRecordStartTimeNs == 0) {
                Log.i(TAG, "first frame got, record started now");
                mRecordStartTimeNs = timestampNsSysClock;
            }
            mVideoQueue.put(new Packet(PACKET_TYPE_VIDEO, data, offset, size, timestampNsSysClock));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call once, after setOutput and setVideoInfo; the work thread can only be started once.
     */
    public void start() {
        Log.i(TAG, "start");
        mStarted = true;

        if (mRecordAudio) {
            mAudioRecorder = new AudioStreamingRecorder(new AudioStreamingRecorder.AudioDataSink() {
                @Override
                public void putAudioData(AudioData audioData) {
                    postAudioPacket(audioData.data, audioData.dataOffset, audioData.dataSize, audioData.timestampNsSysClock);
                }
            });
            mAudioRecorder.setErrorListener(new AudioStreamingRecorder.ErrorListener() {
                @Override
                public void onError(AudioStreamingRecorder recorder) {
                    // Recorder failures go through the same single-error path as native errors,
                    // with code -202.
                    notifyAndSetError(-202);
                }
            }, null);

            if (mRecordAudioParamSet) {
                mAudioRecorder.setAudioParam(mRecordAudioSampleRate, mRecordAudioChannelCount, mRecordAudioBitrate);
            }

            boolean audioOK = true;
            try {
                // If the recorder fails to start, muxing continues without audio instead of
                // failing as a whole.
                mAudioRecorder.start();
            } catch (IOException e) {
                Log.e(TAG, "failed start audio recorder, disable audio record");
                audioOK = false;
            }

            if (audioOK) {
                Log.i(TAG, "start: to get audio info from audio recorder");
                AudioInfo audioInfo = mAudioRecorder.getAudioInfo();
                Log.i(TAG, "start: get audio info from audio recorder complete");
                // set audio info to jni
                nativeSetAudioInfo(mNativeInstance, audioInfo.channelCount, audioInfo.sampleRate,
                        audioInfo.csd0, 0, audioInfo.csd0.length);
            } else {
                // Clearing mRecordAudio before the work thread starts means the thread will not
                // wait on the audio queue.
                mRecordAudio = false;
                mAudioRecorder.stopAndRelease();
                mAudioRecorder = null;
            }
        }

        nativeStart(mNativeInstance);
        // Started last so the work thread sees the final audio configuration when it computes
        // hasAudio.
        mWorkThread.start();
    }

    /**
     * Throws unless start ran and no stop was requested yet. The recorder is stopped first so no
     * more audio gets queued, then mStarted is cleared so later posts are ignored, and finally one
     * poison pill goes into each queue to end both streams.
     */
    public void requestStop() {
        Log.i(TAG, "request stop");
        if (!mStarted) {
            throw new IllegalStateException("request stop: but muxer not started");
        }

        if (mAudioRecorder != null) {
            Log.i(TAG, "request stop: stop audio recorder");
            mAudioRecorder.stopAndRelease();
            mAudioRecorder = null;
            Log.i(TAG, "request stop: stop audio recorder complete");
        }

        mStarted = false;
        try {
            Packet videoPill = new Packet(PACKET_TYPE_NONE, null, 0, 0, 0); // poison pill
            Packet audioPill = new Packet(PACKET_TYPE_NONE, null, 0, 0, 0); // poison pill
            // Non-blocking first try. A full queue is not an error here, because the work thread
            // keeps draining it.
            boolean videoPut = mVideoQueue.offer(videoPill);
            boolean audioPut = mAudioQueue.offer(audioPill);
            // Retry only while the work thread can still drain the queues.
            while (!(videoPut && audioPut) && mWorkThread.isAlive()) {
                if (!videoPut) {
                    videoPut = mVideoQueue.offer(videoPill, 10, TimeUnit.MILLISECONDS);
                }
                if (!audioPut) {
                    audioPut = mAudioQueue.offer(audioPill, 10, TimeUnit.MILLISECONDS);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        Log.i(TAG, "release");
        if (mReleased) {
            return;
        }
        if (mStarted) {
            Log.w(TAG, "release muxer, but recorder is running, force stop, media file will removed");
            mCancel = true;
            requestStop();
        }
        try {
            mWorkThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // After join, a started work thread is TERMINATED and has already released the native
        // muxer itself. Only when the thread was never started is the muxer released here.
        if (mNativeInstance != 0 && mWorkThread.getState() == Thread.State.NEW) {
            nativeRelease(mNativeInstance);
            mNativeInstance = 0;
        }
        mReleased = true;
    }

    private class WorkThread extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("Muxer");
            Log.i(TAG, "work thread start");

            Packet audioPacket = null;
            Packet videoPacket = null;
            // Fixed at thread start. It turns false when the audio pill arrives, after which only
            // video is written.
            boolean hasAudio = mRecordAudio || mHasOutsideAudioSource;
            boolean hasVideo = true;
            long audioPtsUs;
            long videoPtsUs;
            // On error or cancel the loop exits without draining, and packets still in the queues
            // are discarded.
            while (mError == 0 && !mCancel) {
                try {
                    // Each pass holds at most one pending packet per stream and blocks until every
                    // active stream has one, which is what makes ordering by timestamp possible.
                    if (hasAudio && audioPacket == null) {
                        audioPacket = mAudioQueue.take();
                        if (audioPacket.type == PACKET_TYPE_NONE) {
                            audioPacket = null;
                            hasAudio = false;
                        }
                    }

                    if (hasVideo && videoPacket == null) {
                        videoPacket = mVideoQueue.take();
                        if (videoPacket.type == PACKET_TYPE_NONE) {
                            videoPacket = null;
                            hasVideo = false;
                        }
                    }

                    if (!hasAudio && !hasVideo) {
                        Log.i(TAG, "all packet has been wrote");
                        break;
                    }

                    // write the earlier packet first
                    if (hasAudio && (!hasVideo || videoPacket.sysTimeNs > audioPacket.sysTimeNs)) {
                        // Ties go to video because the comparison is strict: with video and audio
                        // both stamped 100 ns, the video packet is written first. Once video has
                        // ended, the remaining audio is written in queue order.
                        audioPtsUs = sysClockTimeStampNsToMediaPtsUs(audioPacket.sysTimeNs);
                        nativePostAudioPacket(mNativeInstance, audioPacket.data, audioPacket.offset, audioPacket.size, audioPtsUs);
                        audioPacket = null;

                    } else {
                        videoPtsUs = sysClockTimeStampNsToMediaPtsUs(videoPacket.sysTimeNs);
                        nativePostFramePacket(mNativeInstance, videoPacket.data, videoPacket.offset, videoPacket.size, videoPtsUs);
                        videoPacket = null;

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The output is deleted after an error, a cancel or a failing nativeStop; only a clean
            // stop reports onMuxComplete.
            boolean needRemoveFile = false;
            if (mError != 0) {
                Log.w(TAG, "muxer met error, file will removed");
                needRemoveFile = true;
            } else if (mCancel) {
                Log.w(TAG, "muxer canceled, file will removed");
                needRemoveFile = true;
            } else {
                Log.i(TAG, "to finish muxer");
                int retv = nativeStop(mNativeInstance);
                if (retv == 0) {
                    Log.i(TAG, "finish muxer complete: " + mOutputPath);
                    notifyMuxComplete();
                } else {
                    Log.i(TAG, "finish muxer met error: " + retv);
                    needRemoveFile = true;
                    notifyAndSetError(retv);
                }
                Log.i(TAG, "finish muxer complete");
            }
            // Once the thread has run, it releases the native muxer on every path, so release()
            // must not free it again.
            nativeRelease(mNativeInstance);
            mNativeInstance = 0;
            if (needRemoveFile) {
                new File(mOutputPath).delete();
            }
            Log.i(TAG, "work thread end");
        }
    }
    /**
     * One thread object per instance, so a Muxing can carry out only one recording.
     */
    private Thread mWorkThread = new WorkThread();

    /**
     * Only the first error is recorded and reported. It can be called from the work thread, the
     * recorder's error listener or native code, and the callback always runs on mCallbackHandler.
     */
    private void notifyAndSetError(final int err) {
        if (mError != 0) {
            Log.i(TAG, "already error: " + mError);
            return;
        }
        mError = err;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onError(err);
            }
        });
    }

    // called from native code
    @SuppressWarnings("unused")
    private void notifyEvent(int what, int arg1, int arg2) {
        // what selects the event; for an error, arg1 carries the code and arg2 is not used.
        switch (what) {
            case MUXING_NOTIFICATION_ERROR:
                notifyAndSetError(arg1);
                break;
            default:
                Log.e(TAG, "unknown message from jni: " + what);
                break;
        }
    }

    private void notifyMuxComplete() {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onMuxComplete();
            }
        });
    }

    /**
     * Fallback release for instances the caller never released; if a mux is still running, this
     * cancels it and deletes the output.
     */
    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            Log.e(TAG, "Muxing finalizing: found it's not released. MUST manually release it");
            release();
        }
        super.finalize();
    }

    /**
     * Native entry points, each taking the handle from nativeCreate. nativeStop returns 0 on
     * success, and the work thread reports any other value as an error.
     */
    private native long nativeCreate();
    private native void nativeRelease(long instance);
    private native void nativeSetOutput(long instance, String outputPath);
    private native void nativeSetVideoInfo(long nativeInstance, int fps, int outputWidth,
                                           int outputHeight, byte[] extradata, int extradataSize);
    private native void nativeSetAudioInfo(long nativeInstance, int channelCount, int sampleRate,
                                           byte[] csd0, int csd0Offset, int csd0Size);
    private native void nativeStart(long instance);
    private native void nativePostAudioPacket(long instance, byte[] data, int offset, int size, long timeUs);
    private native void nativePostFramePacket(long instance, byte[] data, int offset, int size, long timeUs);
    private native int nativeStop(long instance);
}
