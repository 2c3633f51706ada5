/*
 * Captures microphone PCM with AudioRecord, encodes it to AAC with MediaCodec and hands each
 * encoded frame to an AudioDataSink with a System.nanoTime-based timestamp. start() builds both
 * objects and launches two threads. The codec thread repeatedly collects free encoder input
 * indices into mAvailableInputs and drains encoded output. The recording thread takes those
 * indices, fills them from the recorder and queues them back to the encoder. start() blocks until
 * the recording thread has tried startRecording, and stopAndRelease() clears mStarted so the
 * recording thread queues end of stream before both threads are joined and the codec and recorder
 * are freed.
 */
package com.melsatra.arcompose;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.melsatra.arcompose.Utils.Platform;
import com.melsatra.nativeutils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioStreamingRecorder {

    private static final String TAG = "SAudioRecorder";

    /**
     * Samples are 16-bit, which is why the buffer size calculation below uses two bytes per
     * sample.
     */
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private AudioDataSink mAudioDataSink;
    private ErrorListener mErrorListener;
    private Handler mErrorHandler;
    private int mSampleRate = 44100;
    private int mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int mBitrate = 64 * 1024;
    /**
     * Target duration of one read in milliseconds; it sizes the recorder buffer and also bounds
     * each codec-thread pass.
     */
    private int mBufferTimeMs = 10;

    private MediaCodec mEncoder;
    private AudioRecord mRecorder;
    private Thread mCodecThread;
    private Thread mRecordThread;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    /**
     * Set at the first non-empty read, so the start-time correction made there runs only once.
     */
    private boolean mFirstSampleGot = false;
    /**
     * System.nanoTime() value taken as time zero for encoder input timestamps; output timestamps
     * are mapped back to the system clock by adding it.
     */
    private long mStartTimeNs;
    private byte[] mAudioBufRead;
    /**
     * Encoder input buffer indices handed from the codec thread to the recording thread; the codec
     * thread adds mInputEosMarker when it ends so a blocked take() returns.
     */
    private LinkedBlockingQueue<Integer> mAvailableInputs = new LinkedBlockingQueue<>();
    /**
     * Sentinel compared by reference in recordingEntry, so only this boxed object stops the
     * recording loop, never a buffer index that happens to have the same value.
     */
    private Integer mInputEosMarker = 1234567890;

    /**
     * Guarded by this object's monitor: true from start() until the recording thread has attempted
     * startRecording, with mRecordStartFail holding the outcome.
     */
    private boolean mWaitingStart;
    private boolean mRecordStartFail;
    private volatile boolean mStarted;
    private boolean mReleased;
    private boolean mCodecOutputEnd;
    private volatile boolean mRecordingEnd;
    private volatile boolean mCodecEnd;
    private volatile boolean mInputEosQueued;
    /**
     * AAC codec-specific data taken from the encoder's output format, guarded by mCsd0SyncObj;
     * null until a format change carrying csd-0 arrives.
     */
    private byte[] mCsd0;
    private final Object mCsd0SyncObj = new Object();

    private static final boolean TRACE = false;

    public AudioStreamingRecorder(AudioDataSink audioDataSink) {
        mAudioDataSink = audioDataSink;
    }

    /**
     *
     * @param sampleRate specify sample rate, should be a recommended sample for the codec (44100)
     * @param channels specify channel count, should be 1 or 2
     * @param bitrate specify audio bitrate
     */
    public void setAudioParam(int sampleRate, int channels, int bitrate) {
        Log.i(TAG, "set audio param: sampleRate=" + sampleRate + ", channels=" + channels +
                ", bitrate=" + bitrate);
        // The recorder and encoder are configured from these fields in start(). An unsupported
        // channel count throws after the sample rate has already been changed.
        mSampleRate = sampleRate;
        if (channels == 2) {
            mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
        } else if (channels == 1) {
            mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
        } else {
            throw new RuntimeException("AudioStreamRecorder not support channels: " + channels);
        }
        mBitrate = bitrate;
    }

    /**
     * When handler is null, onError runs directly on the failing worker thread instead of being
     * posted.
     */
    public void setErrorListener(ErrorListener l, Handler handler) {
        mErrorListener = l;
        mErrorHandler = handler;
    }

    /**
     * Before Lollipop the buffer arrays cached in start() are indexed; newer APIs ask the codec
     * for each buffer.
     */
    private ByteBuffer encoderGetInputBuffer(int bufId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return mInputBuffers[bufId];
        } else {
            return mEncoder.getInputBuffer(bufId);
        }
    }

    private ByteBuffer encoderGetOutputBuffer(int bufId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return mOutputBuffers[bufId];
        } else {
            return mEncoder.getOutputBuffer(bufId);
        }
    }

    /**
     * Takes the larger of the platform minimum and the bytes that cover mBufferTimeMs. With the
     * defaults, 44100 Hz × 2 bytes × 2 channels × 10 ms / 1000 = 1764 bytes, used unless
     * getMinBufferSize reports more.
     */
    private int getAudioBufSize() {
        int minBufferSize =
                AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, AUDIO_FORMAT);
        int sampleSize = 2;
        int specBufSize = mSampleRate * sampleSize * getChannelCount() * mBufferTimeMs / 1000;
        int bufferSize = Math.max(specBufSize, minBufferSize);
        Log.i(TAG, "min buffer size: " + minBufferSize + ", audio buffer size: " + bufferSize);
        return bufferSize;
    }

    private int getChannelCount() {
        return mChannelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    /**
     * Start audio recording.
     * If an error occurs, the invoker should call stopAndRelease().
     *
     * @throws IOException if running on an emulator or the recorder failed to start
     */
    public void start() throws IOException {
        if (mStarted) {
            Log.w(TAG, "audio recorder has started");
            return;
        }

        if (Platform.isEmulator()) {
            throw new IOException("emulator not support audio recorder");
        }

        Log.i(TAG, "start recording");
        // Set before anything can fail, so that after an exception from here on stopAndRelease()
        // still performs cleanup instead of returning early.
        mStarted = true;
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, mSampleRate, mChannelConfig,
                AUDIO_FORMAT, getAudioBufSize());
        // Recording starts on the recording thread once it holds its first input buffer; this flag
        // makes start() wait for that attempt.
        mWaitingStart = true;
        try {
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, getChannelCount());
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
            mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        } catch (IOException e) {
            Log.e(TAG, "create audio encoder failed: " + e);
            throw e;
        } catch (IllegalStateException e) {
            Log.e(TAG, "configure or start audio encoder failed: " + e);
            // Codec state errors are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException("configure or start audio encoder failed", e);
        }

        // Pre-Lollipop codecs expose buffers only through these arrays; the output array is
        // refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mInputBuffers = mEncoder.getInputBuffers();
            mOutputBuffers = mEncoder.getOutputBuffers();
        }

        // Codec thread: any exception is reported to the error listener, and mCodecEnd lets
        // getAudioInfo stop waiting.
        mCodecThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("AudioCodecThread");
                try {
                    codecEntry();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "AudioCodecThread exception: " + e);
                    invokeOnError();
                } finally {
                    // as codec may exit abnormally, writes to mAvailableInputs must done here
                    mAvailableInputs.add(mInputEosMarker);
                    mCodecEnd = true;
                }
            }
        });
        mCodecThread.start();
        // Recording thread: mRecordingEnd, set in finally, lets codecEntry exit even if end of
        // stream was never queued.
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("AudioStreamingRecorderThread");
                try {
                    recordingEntry();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "RecordThread exception: " + e);
                    invokeOnError();
                } finally {
                    mRecordingEnd = true;
                }
            }
        });
        mRecordThread.start();

        // Waits until recordingEntry clears mWaitingStart and calls notifyAll; an interrupt is
        // only logged and the wait resumes.
        synchronized (this) {
            while (mWaitingStart) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // startRecording threw IllegalStateException on the recording thread; the caller is
        // expected to call stopAndRelease().
        if (mRecordStartFail) {
            throw new IOException("failed start recorder");
        }
    }

    public void stopAndRelease() {
        if (!mStarted) {
            return;
        }
        Log.i(TAG, "stop recording");
        // Clearing this makes the recording thread stop after its next input buffer, stop the
        // recorder and queue end of stream; the codec thread then drains until the encoder reports
        // end of stream.
        mStarted = false;
        // The recording thread is joined first, since the codec thread keeps running while end of
        // stream is queued but not yet output.
        if (mRecordThread != null) {
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRecordThread = null;
        }
        if (mCodecThread != null) {
            try {
                mCodecThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCodecThread = null;
        }
        // The encoder is stopped only after both threads have finished with it; a stop in the
        // wrong state is logged and release still runs.
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                // Initialized, Uninitialized, Configured, Executing, Error, Flushed, Async mode
                e.printStackTrace();
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        // Clears the end flags left by the finished threads, along with any leftover indices and
        // the end marker in the queue.
        mRecordingEnd = false;
        mCodecOutputEnd = false;
        mCodecEnd = false;
        mInputEosQueued = false;
        mAvailableInputs.clear();

        mInputBuffers = null;
        mOutputBuffers = null;
        mCsd0 = null;
        mReleased = true;
    }

    /**
     * Blocks, polling every 10 ms, until the encoder has reported csd-0 or the codec thread has
     * ended, in which case csd0 stays null. The bytes are cloned, so the caller cannot modify the
     * stored copy.
     */
    public AudioInfo getAudioInfo() {
        AudioInfo audioInfo = new AudioInfo();
        audioInfo.sampleRate = mSampleRate;
        audioInfo.channelCount = getChannelCount();
        synchronized (mCsd0SyncObj) {
            while (mCsd0 == null && !mCodecEnd) {
                try {
                    mCsd0SyncObj.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mCodecEnd && mCsd0 == null) {
                Log.w(TAG, "csd-0 not got as audio encoder end");
            }
            audioInfo.csd0 =  mCsd0 != null ? mCsd0.clone() : null;
        }
        return audioInfo;
    }

    private void invokeOnDataUpdate(byte[] data, int offset, int length, long timestampNsSysClock) {
        AudioData audioData = new AudioData();
        audioData.data = data;
        audioData.dataOffset = offset;
        audioData.dataSize = length;
        audioData.timestampNsSysClock = timestampNsSysClock;

        // Runs on the codec thread, with a newly allocated array for every frame.
        mAudioDataSink.putAudioData(audioData);
    }

    private void invokeOnError() {
        if (mErrorListener == null) {
            return;
        }
        if (mErrorHandler != null) {
            mErrorHandler.post(new Runnable() {
                @Override
                public void run() {
                    mErrorListener.onError(AudioStreamingRecorder.this);
                }
            });
        } else {
            mErrorListener.onError(this);
        }
    }

    /**
     * Grows the scratch array only when it is too small, so it is reused across reads of equal
     * size.
     */
    private void allocateAudioBufRead(int size) {
        if (mAudioBufRead == null || mAudioBufRead.length < size) {
            mAudioBufRead = new byte[size];
        }
    }

    /**
     * Collects every input buffer the encoder frees before the deadline; once the deadline has
     * passed, ttl is zero and each dequeue just polls until none is left.
     */
    private void dequeInputBuffers(long deadline) throws IllegalStateException {
        while (true) {
            int retV = encoderDequeInputBuffer(deadline);
            if (retV < 0) {
                break;
            }
            mAvailableInputs.add(retV);
        }
    }

    private int encoderDequeInputBuffer(long deadlineTimeMs) {
        // Remaining milliseconds are converted to the microseconds MediaCodec expects; clamping at
        // zero matters because a negative timeout makes MediaCodec wait indefinitely.
        long ttl = deadlineTimeMs - System.currentTimeMillis();
        if (ttl < 0) {
            ttl = 0;
        }
        return mEncoder.dequeueInputBuffer(1000L * ttl);
    }

    /**
     * Drains encoder output until INFO_TRY_AGAIN_LATER, so the loop runs past the end-of-stream
     * buffer and returns only when nothing is pending.
     */
    private void dequeOutputBuffers(long deadline) {
        outputLoop:
        while (true) {
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            int retV = encoderDequeOutputBuffer(deadline, bi);
            if (retV < 0) {
                // Status codes are handled and the loop retries; only the try-again code ends this
                // pass.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                        retV == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.i(TAG, "output buffers changed");
                    mOutputBuffers = mEncoder.getOutputBuffers();
                } else if (retV == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (retV == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i(TAG, "output format changed");
                    MediaFormat mediaFormat = mEncoder.getOutputFormat();
                    // csd-0 is published under its lock, and any getAudioInfo caller waiting on it
                    // is woken.
                    if (mediaFormat.containsKey("csd-0")) {
                        Log.i(TAG, "have csd-0");
                        ByteBuffer csd0 = mediaFormat.getByteBuffer("csd-0");
                        synchronized (mCsd0SyncObj) {
                            mCsd0 = new byte[csd0.remaining()];
                            csd0.get(mCsd0);
                            mCsd0SyncObj.notifyAll();
                        }
                    }
                } else {
                    Log.e(TAG, "unknown dequeue output value: " + retV);
                }
                continue outputLoop;
            }

            ByteBuffer outBuf = encoderGetOutputBuffer(retV);
            if (bi.size > 0) {
                // Codec-config buffers are dropped; codec-specific data reaches callers through
                // csd-0 in getAudioInfo instead.
                if ((bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    byte[] outBufBytes = new byte[bi.size];
                    // Limit and position confine the copy to the valid range from bi.offset to
                    // bi.offset + bi.size.
                    outBuf.limit(bi.offset + bi.size);
                    outBuf.position(bi.offset);
                    outBuf.get(outBufBytes);
                    // presentationTimeUs is relative to mStartTimeNs, so this maps it back to the
                    // System.nanoTime clock; for example, 20000 µs with a start of 5,000,000,000
                    // ns gives 5,020,000,000 ns.
                    long timestamp = mStartTimeNs + bi.presentationTimeUs * 1000;
                    invokeOnDataUpdate(outBufBytes, 0, outBufBytes.length, timestamp);
                } else {
                    Log.i(TAG, "drop codec specific data, size: " + bi.size);
                }
            }
            mEncoder.releaseOutputBuffer(retV, false);

            // Checked after the buffer is released; the flag ends codecEntry's loop once this pass
            // returns.
            if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mCodecOutputEnd = true;
            }
        }
    }

    private int encoderDequeOutputBuffer(long deadline, MediaCodec.BufferInfo bi) {
        long ttl = deadline - System.currentTimeMillis();
        if (ttl < 0) {
            ttl = 0;
        }
        return mEncoder.dequeueOutputBuffer(bi, 1000L * ttl);
    }

    private void codecEntry() {
        // runs until the encoder outputs end of stream or the recording thread ends without
        // queuing end of stream
        while (!mCodecOutputEnd && (!mRecordingEnd || mInputEosQueued)) {
            // Each pass shares one mBufferTimeMs deadline between waiting for input buffers and
            // draining output.
            long deadline = System.currentTimeMillis() + mBufferTimeMs;
            dequeInputBuffers(deadline);
            dequeOutputBuffers(deadline);
        }
    }

    private void recordingEntry() {
        long accuBufLengthUs = 0;
        int inputBufId;
        while (true) {
            Integer inputBufIdObj = null;
            try {
                // Blocks until the codec thread frees a buffer or adds the end marker.
                inputBufIdObj = mAvailableInputs.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (inputBufIdObj == mInputEosMarker) {
                Log.i(TAG, "stop recording as encoder has exited");
                return;
            }
            inputBufId = inputBufIdObj;

            ByteBuffer buf = encoderGetInputBuffer(inputBufId);
            // clear() resets position and limit, so the read can fill the buffer's whole capacity.
            buf.clear();
            // First pass only: recording starts once a buffer is ready, so the first read follows
            // at once, and the outcome is published to start() under this monitor.
            synchronized (this) {
                if (mWaitingStart) {
                    try {
                        Log.i(TAG, "call start");
                        mRecorder.startRecording();
                        mStartTimeNs = System.nanoTime();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "failed start recording: " + e + ", permission not granted?");
                        mRecordStartFail = true;
                    }
                    mWaitingStart = false;
                    notifyAll();
                }
            }
            // On stop, the buffer just taken stays in inputBufId and carries end of stream after
            // the loop.
            if (!mStarted) {
                break;
            }
            int readBytesCount = 0;
            if (buf.isDirect()) {
                // AudioRecord.read(ByteBuffer, int) leaves the position unchanged, so it is set by
                // hand and flip() then yields the read length.
                readBytesCount = mRecorder.read(buf, buf.limit());
                if (readBytesCount > 0) {
                    buf.position(readBytesCount);
                }
            } else {
                // Heap buffers are filled through a reusable byte array, since the ByteBuffer read
                // variant requires a direct buffer.
                allocateAudioBufRead(buf.limit());
                readBytesCount = mRecorder.read(mAudioBufRead, 0, buf.limit());
                if (readBytesCount > 0) {
                    buf.put(mAudioBufRead, 0, readBytesCount);
                }
            }
            // Negative values are AudioRecord error codes; throwing ends the thread and reports
            // through invokeOnError.
            if (readBytesCount < 0) {
                Log.e(TAG, "record read error: " + readBytesCount);
                throw new IllegalStateException("record error");
            }
            if (readBytesCount > 0) {
                long timestampNsSysClock = System.nanoTime();
                if (!mFirstSampleGot) {
                    // put timestamp earlier, as mRecorder.startRecording() may last for long
                    mFirstSampleGot = true;
                    long bootCost = timestampNsSysClock - mStartTimeNs;
                    Log.i(TAG, "got first audio sample, cost " + (double)bootCost / 1000000 + "ms since recorder started");
                    // For example, if the first sample arrives 40 ms after startRecording
                    // returned, time zero moves 20 ms later, splitting the startup delay.
                    mStartTimeNs += bootCost / 2;
                }
                // Each timestamp is the time elapsed since the adjusted start, read after the
                // buffer has been filled.
                long timestampUs = (System.nanoTime() - mStartTimeNs) / 1000;
                // divide 2, for 2 is sample bytes, which may not suit for all the hardware
                long bufLengthUs = 1000000L * readBytesCount / getChannelCount() / 2 / mSampleRate;
                accuBufLengthUs += bufLengthUs;
                buf.flip();
                // The buffer goes back to the encoder; its index returns to mAvailableInputs once
                // the codec thread dequeues it again.
                mEncoder.queueInputBuffer(inputBufId, 0, buf.remaining(), timestampUs, 0);
            }
        }
        Log.i(TAG, "stop recorder");
        mRecorder.stop();
        Log.i(TAG, "prepare to end the encoder");
        long timestampUs = (System.nanoTime() - mStartTimeNs) / 1000;
        // End of stream goes on the last buffer taken, with zero length; mInputEosQueued then
        // keeps codecEntry running until the encoder outputs it.
        mEncoder.queueInputBuffer(inputBufId, 0, 0, timestampUs,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        mInputEosQueued = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Last-resort cleanup if stopAndRelease() was never called after a start.
        if (!mReleased) {
            stopAndRelease();
        }
        super.finalize();
    }

    /**
     * Receives each encoded AAC frame on the codec thread.
     */
    public interface AudioDataSink {
        void putAudioData(AudioData audioData);
    }

    public interface ErrorListener {
        void onError(AudioStreamingRecorder recorder);
    }
}
