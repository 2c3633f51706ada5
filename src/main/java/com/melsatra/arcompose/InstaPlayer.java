/*
 * Decodes a stream of H.264 or MJPEG packets and paces the decoded frames onto either an Android
 * Surface or a GlTarget. Packets pass from put() through SmoothInputSource, whose thread releases
 * them at a steady rate into mVideoPackets. A dedicated HandlerThread repeatedly runs onLoopCodec.
 * That method creates the decoder from the first packet's codec config data, feeds input buffers,
 * renders at most one pending output frame when its time comes and dequeues the next one. The
 * per-frame gyroMatrix and timestamp travel separately, keyed by the presentation time given to
 * the decoder. Errors are posted once to the listener on the caller-supplied looper.
 */
package com.melsatra.arcompose;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Surface;

import com.melsatra.arplayer.Codec.CodecFactory;
import com.melsatra.arplayer.Codec.ICodec;
import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.SelfRenderableFrame;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Shared state crosses threads: callers invoke put/start/stop/release, the SmoothInputSource
 * thread hands packets over through mVideoPackets under its lock, and every decoder call happens
 * on the HandlerThread.
 */
public class InstaPlayer implements SurfaceClient {
    private static final String TAG = "InstaPlayer";
    private static final boolean VERBOSE = false;

    public interface OnErrorListener {
        void onError(InstaPlayer player, int error);
    }

    private static final int MSG_LOOP_CODEC = 2;
    private static final int MSG_STOP = 3;

    private boolean mStarted;
    private int mError;
    private OnErrorListener mErrorListener;

    private boolean mPlayerStopped;
    private Handler mEventHandler;

    private HandlerThread mThread;
    private PlayerHandler mPlayerHandler;

    private long mFrameCount;
    /**
     * Single output slot: the dequeued decoder buffer index awaiting render, or -1 when empty; it
     * holds at most one frame at any time.
     */
    private int mPendingRenderBuffer = -1;
    /**
     * Presentation time of the pending buffer, used as the key into mFrameInfoList.
     */
    private long mPendingRenderPts;

    public Surface mSurface;
    public GlTarget mGlTarget;
    private int mVideoWidth;
    private int mVideoHeight;

    private boolean mInputEos;
    private boolean mOutputEos;
    private boolean mCSDSent;
    private ICodec mDecoder;

    private SystemClock mSystemClock;
    private long mNextRenderTimeMs;
    /**
     * Minimum gap in milliseconds between two rendered frames; setSourceStreamFPS overwrites the
     * default of 10.
     */
    private int mLeastRenderIntervalMs = 10;
    private long mFirstRenderFrameTimestamp = -1;

    /**
     * Volatile because getImageInfo may read it from another thread while the player thread
     * replaces it in renderFrame.
     */
    private volatile ImageInfo mFrameInfo;
    /**
     * Maps the input pts in microseconds to that packet's gyro matrix and timestamp, so they can
     * be matched up again when the decoder outputs the frame.
     */
    private LongSparseArray<ImageInfo> mFrameInfoList;

    /**
     * Packet taken from the queue but not yet queued to the decoder because no input buffer was
     * free; it is retried before any newer packet.
     */
    private ImageData mPacket;
    private final LinkedList<ImageData> mVideoPackets;
    private boolean mEmptyPacketAsEos;
    private String mFormat;

    private SmoothInputSource mInputSource;
    /**
     * Zero means "not over the limit"; otherwise the System.nanoTime value after which an
     * oversized queue gets trimmed.
     */
    private long mDelayDeadline;
    private static final int kMaxCachePackets = 5;

    public InstaPlayer(Looper looper) {
        mSystemClock = new SystemClock();
        mVideoPackets = new LinkedList<>();
        mFrameInfoList = new LongSparseArray<>();

        // Error callbacks run on this looper, not on the player thread.
        mEventHandler = new Handler(looper);
        mThread = new HandlerThread(TAG);
        mThread.start();

        mPlayerHandler = new PlayerHandler(this, mThread.getLooper());

        // Pacing starts at 30 fps with a 3-packet cache; setSourceStreamFPS changes the rate
        // later.
        mInputSource = new SmoothInputSource(30, 3, new SmoothInputSource.InputDataAvailableCallback() {
            @Override
            public void onInputData(ImageData imageData) {
                putToDecodingQueue(imageData);
            }
        });
    }

    /**
     * Entry point for producers; the packet reaches the decoder only after SmoothInputSource
     * releases it.
     */
    public void put(ImageData packet) {
        mInputSource.putData(packet);
    }

    /**
     * Runs on the SmoothInputSource thread while that thread holds its own queue lock, so the lock
     * order is the input queue first, then mVideoPackets.
     */
    private void putToDecodingQueue(ImageData packet) {
        synchronized (mVideoPackets) {
            mVideoPackets.add(packet);
            // Trimming only happens once the queue has stayed above 5 packets for 200 ms. The
            // first overflow just arms the deadline, and later overflows trim once it has passed.
            if (mVideoPackets.size() > kMaxCachePackets) {
                long currentTime = System.nanoTime();
                if (mDelayDeadline == 0) {
                    mDelayDeadline = currentTime + 200000000;
                } else if (mDelayDeadline <= currentTime) {
                    final Iterator<ImageData> itr = mVideoPackets.descendingIterator();
                    ImageData imageData;
                    while (itr.hasNext()) {
                        imageData = itr.next();
                        // For H.264, only key frames survive the trim, so decoding can resume from
                        // a clean reference. For MJPEG, every packet is removed.
                        if (!"mjpeg".equals(mFormat)) {
                            if ((imageData.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                                itr.remove();
                            }
                        } else {
                            itr.remove();
                        }
                    }
                    Log.w(TAG, "player playback to slow, drop input, remain: " + mVideoPackets.size());
                    // Disarms the deadline so that the next overflow gets a fresh 200 ms grace
                    // period.
                    mDelayDeadline = 0;
                }
            } else {
                // The queue dropped back to 5 or fewer, so any armed deadline is cancelled.
                mDelayDeadline = 0;
            }
        }
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    /**
     * Maps known source rates to a render gap, for example 30 fps gives 20 ms and 10 fps gives 80
     * ms, with 10 ms used for any other value. The rate also goes to the pacer, which applies it
     * from the next put onward.
     */
    public void setSourceStreamFPS(int fps) {
        if (fps == 30) {
            mLeastRenderIntervalMs = 20;
        } else if (fps == 25) {
            mLeastRenderIntervalMs = 30;
        } else if (fps == 20) {
            mLeastRenderIntervalMs = 40;
        } else if (fps == 15) {
            mLeastRenderIntervalMs = 50;
        } else if (fps == 10) {
            mLeastRenderIntervalMs = 80;
        } else {
            mLeastRenderIntervalMs = 10;
        }
        mInputSource.setFps(fps);
        Log.i(TAG, "fps set to " + fps + " -> least render interval set to " + mLeastRenderIntervalMs);
    }

    /**
     * Leaves at most one output target set: a real Surface clears mGlTarget, and anything else is
     * used as a GlTarget. The target must be set before the decoder is created, because
     * initDecoder binds it then.
     */
    public void setPreviewSurface(SurfaceLike surface) {
        if (surface == null) {
            mGlTarget = null;
            mSurface = null;
        } else if (surface.isSurface()) {
            mGlTarget = null;
            mSurface = surface.asSurface();
        } else {
            mGlTarget = surface.asGlTarget();
            mSurface = null;
        }
    }

    public void setEmptyPacketAsEos(boolean emptyPacketAsEos) {
        mEmptyPacketAsEos = emptyPacketAsEos;
    }

    @Override
    public ImageInfo getImageInfo() {
        return mFrameInfo;
    }

    public void setOnErrorListener(OnErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    /**
     * Idempotent while started. It restarts the pts clock and posts the first loop message, and
     * each loop run then posts the next one.
     */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mPlayerStopped = false;

        mSystemClock.start();
        mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(MSG_LOOP_CODEC));
    }

    /**
     * Blocks the calling thread until the player thread has handled MSG_STOP. It must therefore
     * not be called from the player thread itself, whose queue would never reach that message.
     */
    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;

        final TaskWaiter taskWaiter = new TaskWaiter();
        mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(MSG_STOP, taskWaiter));
        taskWaiter.await();
    }

    /**
     * The pacer is released first, so no further packets arrive during stop. The player thread is
     * then quit and joined.
     */
    public void release() {
        mInputSource.release();
        stop();
        mThread.quit();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first error is recorded and reported, because mError stays non-zero afterwards and
     * later calls return immediately.
     */
    private void notifyAndSetError(final int err) {
        if (mError != 0) {
            return;
        }
        mError = err;
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                mErrorListener.onError(InstaPlayer.this, err);
            }
        });
    }

    /**
     * Holds the player weakly, so pending messages do not keep a discarded player reachable.
     */
    private static class PlayerHandler extends Handler {

        WeakReference<InstaPlayer> mPlayerWeakRef;

        public PlayerHandler(InstaPlayer player, Looper looper) {
            super(looper);
            mPlayerWeakRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            InstaPlayer player = mPlayerWeakRef.get();
            if (player == null) {
                Log.w(TAG, "DualStreamPlayer.EventHandler got msg: " + msg.what + " ,but arplayer released");
                return;
            }
            // After onCoreStop, queued loop and stop messages are ignored, which ends the
            // self-rescheduling loop.
            if (player.mPlayerStopped) {
                return;
            }

            switch (what) {
                case MSG_LOOP_CODEC:
                    try {
                        player.onLoopCodec();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        String exception = "" + e;
                        Log.e(TAG, "player met error: " + exception);
                        // codec error
                        player.notifyAndSetError(-201);
                    }
                    break;
                // Wakes the thread waiting in stop() only after the decoder has been torn down.
                case MSG_STOP:
                    Log.i(TAG, "stop");
                    player.onCoreStop();
                    Log.i(TAG, "stop complete");
                    TaskWaiter taskWaiter = ((TaskWaiter) msg.obj);
                    taskWaiter.done();
                    Log.i(TAG, "stop done");
                    break;
                default:
                    Log.w(TAG, "DualStreamPlayer.PlayerHandler Unsupported event: " + what);
            }
        }
    }

    /**
     * Flushes the single pending frame (the slot empties after one renderFrame), then releases the
     * decoder and drops queued packets. Finally it marks the player stopped.
     */
    private void onCoreStop() {
        Log.i(TAG, "onCoreStop");
        while (isFrameAvailable()) {
            renderFrame();
        }

        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
            synchronized (mVideoPackets) {
                mVideoPackets.clear();
            }
        }
        // A reset clock makes the pts of packets after a restart count from the new start() call.
        mSystemClock.reset();

        mPlayerStopped = true;
    }

    /**
     * Returns true when a packet was consumed (queued or dropped), so loopCodec keeps calling it.
     * It returns false when there is no packet or no free input buffer.
     */
    private boolean fillInputSource() {
        if (mPacket == null) {
            synchronized (mVideoPackets) {
                if (!mVideoPackets.isEmpty()) {
                    mPacket = mVideoPackets.pop();
                }
            }
        }
        if (mPacket == null) {
            return false;
        }
        ImageData packet = mPacket;
        ICodec decoder = mDecoder;

        // The pts is the elapsed time since start() rather than the packet's own timestamp; the
        // real timestamp is kept in mFrameInfoList under this key.
        long timeUs = mSystemClock.getCurrentTimeUs();
        // A timeout of 0 polls without blocking the player thread.
        int inputBufIndex = decoder.dequeueInputBuffer(0);
        if (inputBufIndex >= 0) {
            // An empty packet either ends the input stream, when setEmptyPacketAsEos was set, or
            // is discarded; in both cases it is consumed.
            if (packet.data_size == 0) {
                if (mEmptyPacketAsEos) {
                    mInputEos = true;
                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Log.i(TAG, "codec input eos");
                } else {
                    Log.i(TAG, "received empty packet, dropped");
                }
                mPacket = null;
                return true;
            }

            ImageInfo imageInfo = new ImageInfo();
            imageInfo.gyroMatrix = packet.gyroMatrix;
            imageInfo.timestampNs = packet.timestampNs;
            mFrameInfoList.append(timeUs, imageInfo);

            ByteBuffer buffer = decoder.getInputBuffer(inputBufIndex);
            buffer.clear();
            // The codec config data is prepended only to the very first input buffer, in the same
            // buffer as that packet's payload.
            if (!mCSDSent) {
                buffer.put(packet.csd);
                mCSDSent = true;
            }
            buffer.put(packet.data, packet.data_offset, packet.data_size);
            buffer.flip();

            int flags = 0;
            // Only the key-frame flag is passed on to the decoder; other input flags are not
            // copied.
            if ((packet.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }

            decoder.queueInputBuffer(inputBufIndex, 0, buffer.remaining(), timeUs, flags);

            mPacket = null;
            return true;
        }
        return false;
    }

    /**
     * Dequeues at most one output buffer into the single slot, so after a frame is stored the next
     * call returns false through isFramesFull. It also returns false on end of stream or when the
     * decoder has nothing ready.
     */
    private boolean drainDecoderOutput(long deadline) {
        if (mOutputEos) {
            return false;
        }
        if (isFramesFull()) {
            return false;
        }

        // loopCodec passes a deadline 10,000,000,000 ns in the future. The difference is therefore
        // about -10,000,000 µs, and timeoutUs becomes 0, a non-blocking dequeue.
        long remain = (System.nanoTime() - deadline) / 1000;
        long timeoutUs = remain < 0 ? 0 : remain;

        ICodec decoder = mDecoder;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int decoderStatus = decoder.dequeueOutputBuffer(info, timeoutUs);

        boolean shouldContinue = true;
        // No output is ready yet, so draining stops for this pass. The format and buffer-change
        // statuses keep the loop going and retry immediately.
        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            shouldContinue = false;
        } else if (Build.VERSION.SDK_INT < 21 && decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.i(TAG, "decoder output buffers changed (we don't care)");
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // format change needs no handling here
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.i(TAG, "output buffers changed");
        } else if (decoderStatus < 0) {
            Log.i(TAG, "drainDecoderOutput dequeueOutputBuffer, return " + decoderStatus);
        } else {
            // A real buffer index is held until renderFrame releases it or hands it to the
            // GlTarget.
            putFrame(decoderStatus, info.presentationTimeUs);

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "decoder output end");
                mOutputEos = true;
            }
        }
        return shouldContinue;
    }

    /**
     * Throws if the slot is occupied; the isFramesFull check in drainDecoderOutput keeps that from
     * happening.
     */
    private void putFrame(int index, long pts) {
        if (mPendingRenderBuffer != -1) {
            throw new IndexOutOfBoundsException("one frame is in render list now: " + mPendingRenderBuffer);
        }
        mPendingRenderBuffer = index;
        mPendingRenderPts = pts;
    }

    private boolean isFramesFull() {
        return mPendingRenderBuffer != -1;
    }

    private boolean isFrameAvailable() {
        return mPendingRenderBuffer != -1;
    }

    /**
     * Every path clears the slot, either by releasing the buffer or by passing it on, and sets the
     * earliest time for the next render.
     */
    private void renderFrame() {
        if (mPendingRenderBuffer == -1) {
            throw new IllegalStateException("renderFrame in frame list empty state");
        }

        // mFrameInfo becomes null when no entry matches, so getImageInfo can return null after a
        // lost frame.
        mFrameInfo = mFrameInfoList.get(mPendingRenderPts);
        mFrameInfoList.remove(mPendingRenderPts);
        // The decoder reported a pts that was never queued. The buffer is released without
        // rendering and does not count towards mFrameCount.
        if (mFrameInfo == null) {
            Log.e(TAG, "frame info lost, is decoder changed the pts(" + mPendingRenderPts + ")?");
            mDecoder.releaseOutputBuffer(mPendingRenderBuffer, false);
            mPendingRenderBuffer = -1;
            return;
        }

        // The first 15 frames are dropped without rendering
        if (mFrameCount < 15) {
            // Frames with counts 0 to 14 are discarded, so the 16th matched output frame is the
            // first one shown. mFrameInfo is still updated for the discarded frames.
            mDecoder.releaseOutputBuffer(mPendingRenderBuffer, false);
        } else {
            if (mFirstRenderFrameTimestamp == -1) {
                mFirstRenderFrameTimestamp = mFrameInfo.timestampNs;
            }

            // With a Surface, the decoder renders the buffer directly. Otherwise ownership of the
            // buffer passes to the GlTarget through a CodecFrame, which must release it later.
            if (mSurface != null) {
                mDecoder.releaseOutputBuffer(mPendingRenderBuffer, true);
            } else {
                Bundle opaque = new Bundle();
                opaque.putFloatArray("gyroMatrix", mFrameInfo.gyroMatrix);
                mGlTarget.putFrame(new CodecFrame(mPendingRenderBuffer, mDecoder, mVideoWidth, mVideoHeight),
                        mFrameInfo.timestampNs,
                        opaque);
            }
        }
        mFrameCount++;

        mPendingRenderBuffer = -1;
        mPendingRenderPts = 0;

        // With a 20 ms interval, a frame rendered at time T ms makes the next one eligible at T+20
        // ms.
        mNextRenderTimeMs = System.nanoTime() / 1000000 + mLeastRenderIntervalMs;
    }

    /**
     * Re-posts itself with a delay of at most 10 ms, shortened to the time left until the pending
     * frame is due. For example, a frame due in 4 ms gives 4, and one overdue by 3 ms gives -3,
     * which is clamped to 0.
     */
    private void onLoopCodec() {
        loopCodec();

        int delayMillis = 10;
        if (isFrameAvailable()) {
            long curTime = System.nanoTime();
            int timeuntilRender = (int) (mNextRenderTimeMs - curTime / 1000000);
            delayMillis = Math.min(delayMillis, timeuntilRender);
            if (delayMillis < 0) {
                delayMillis = 0;
            }
        }

        mPlayerHandler.sendMessageDelayed(mPlayerHandler.obtainMessage(MSG_LOOP_CODEC), delayMillis);
    }

    /**
     * Order matters. Input is fed first, then a due frame is rendered to free the slot, and only
     * then is the next output dequeued into it.
     */
    private void loopCodec() {
        // After an error or input end of stream, newly arriving packets are discarded on every
        // tick while the loop keeps running.
        if (mError != 0 || mInputEos) {
            synchronized (mVideoPackets) {
                if (mInputEos && mVideoPackets.size() > 0) {
                    Log.e(TAG, "input eos, new packets added");
                }
                mVideoPackets.clear();
            }
            return;
        }

        long deadline = System.nanoTime() + 10000000000L;
        // The decoder is created lazily, once a packet is queued; with an empty queue creation is
        // retried on the next tick.
        if (mDecoder == null) {
            startDecoder();
            if (mDecoder == null) {
                return;
            }
        }

        while (fillInputSource()) {
        }

        if (isFrameAvailable()) {
            long curTimeMs = System.nanoTime() / 1000000;
            if (curTimeMs >= mNextRenderTimeMs) {
                renderFrame();
            }
        }
        while (drainDecoderOutput(deadline)) {
        }
    }

    /**
     * Peeks rather than pops, so the first packet stays queued and is later sent with its codec
     * config data prepended.
     */
    private void startDecoder() {
        if (mDecoder != null) {
            return;
        }

        ImageData packet;
        synchronized (mVideoPackets) {
            if (mVideoPackets.isEmpty()) {
                return;
            }
            packet = mVideoPackets.peek();
        }

        byte[] csd = packet.csd;
        if (csd == null) {
            Log.e(TAG, "no csd data, cannot init MediaCodec");
            notifyAndSetError(-201);
            return;
        }

        mDecoder = initDecoder(csd, mVideoWidth, mVideoHeight);
        if (mDecoder == null) {
            notifyAndSetError(-201);
        }
    }

    /**
     * Needs an output target and a format of "h264" or "mjpeg"; otherwise it throws a
     * RuntimeException. It returns null when the codec cannot be created or started, and the
     * caller reports that as error -201.
     */
    private ICodec initDecoder(byte[] csdData, int width, int height) {
        if (mSurface == null && mGlTarget == null) {
            Log.e(TAG, "surface/gltarget not set when create decoder");
            throw new RuntimeException("initDecoder: surface/gltarget not set!");
        }

        Surface surface;
        // A GlTarget supplies its own input surface for the decoder to draw into.
        if (mGlTarget != null) {
            surface = mGlTarget.ensureInputSurface();
        } else {
            surface = mSurface;
        }

        Log.i(TAG, "init decoder, csd size: " + csdData.length);
        ByteBuffer csd = ByteBuffer.wrap(csdData);

        String mime;
        if ("h264".equals(mFormat)) {
            mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if ("mjpeg".equals(mFormat)) {
            mime = "video/mjpeg";
        } else {
            throw new RuntimeException("input format not set");
        }

        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        // The whole config array is given as csd-0 for both formats.
        format.setByteBuffer("csd-0", csd);

        ICodec decoder = null;
        try {
            decoder = CodecFactory.create(format);
            decoder.configure(format, surface, null, 0);
            decoder.start();
        } catch (IOException e) {
            Log.e(TAG, "failed create decoder: " + mime);
            decoder = null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "codec IllegalStateException occurred when start: " + e);
            // The codec is released when configure or start fails after creation, so it does not
            // stay allocated.
            if (decoder != null) {
                decoder.release();
            }
            decoder = null;
        }
        return decoder;
    }

    /**
     * Microsecond clock relative to the last start(); it serves only as the source of input pts
     * values.
     */
    private static class SystemClock {
        private long mStartTimeNs;

        public void start() {
            mStartTimeNs = System.nanoTime();
        }

        public void reset() {
            mStartTimeNs = 0;
        }

        public boolean isStarted() {
            return mStartTimeNs != 0;
        }

        public long getCurrentTimeUs() {
            return (System.nanoTime() - mStartTimeNs) / 1000;
        }
    }

    /**
     * One-shot handoff between two threads. An interrupt during await is swallowed, so await can
     * return before done() has run.
     */
    private static class TaskWaiter {

        private CountDownLatch mLatch;

        public TaskWaiter() {
            mLatch = new CountDownLatch(1);
        }

        public void await() {
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void done() {
            mLatch.countDown();
        }
    }

    /**
     * Wraps a decoder output buffer so the GlTarget can render or drop it later. The weak
     * reference lets the decoder be released while frames are still held.
     */
    private static class CodecFrame extends SelfRenderableFrame {

        private boolean mReleased;
        private int mBufferId;
        private WeakReference<ICodec> mCodecWeakRef;

        public CodecFrame(int bufferId, ICodec decoder, int width, int height) {
            this.width = width;
            this.height = height;
            mBufferId = bufferId;
            mCodecWeakRef = new WeakReference<>(decoder);
        }

        /**
         * Returns 0 on success, -232 if already released, and -231 if the decoder is gone. The
         * buffer goes back to the codec at most once.
         */
        @Override
        protected int onRelease(boolean render) {
            if (mReleased) {
                Log.e(TAG, String.format(Locale.getDefault(),
                        "%s frame %d, but it has released",
                        render ? "render" : "release", mBufferId));
                // frame already released
                return -232;
            }
            mReleased = true;

            ICodec decoder = mCodecWeakRef.get();
            if (decoder == null) {
                // The decoder is gone, the buffer can't be returned to it
                if (render) {
                    Log.w(TAG, "Codec released, can't render frame: " + mBufferId);
                }
                return -231;
            }
            decoder.releaseOutputBuffer(mBufferId, render);
            return 0;
        }
    }

    /**
     * Smooths bursty input. Its thread releases one queued packet per wait interval and shortens
     * the interval as the backlog grows.
     */
    private static class SmoothInputSource {

        private double mFps;
        private int mMinCacheSize;

        private final LinkedList<ImageData> mInputQueue = new LinkedList<>();
        private long mLatestFrameOutTime;
        private InputDataAvailableCallback mCallback;
        /**
         * Gap between two released packets, recomputed on each putData.
         */
        private long mWaitTimeNs;
        private Thread mThread;
        private boolean mReleased;

        SmoothInputSource(double fps, int minCacheSize, InputDataAvailableCallback callback) {
            mFps = fps;
            mMinCacheSize = minCacheSize;
            mCallback = callback;

            mLatestFrameOutTime = System.nanoTime();
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop:
                    while (true) {
                        synchronized (mInputQueue) {
                            if (mReleased) {
                                break loop;
                            }

                            // An empty queue waits without a time limit until putData or release
                            // calls notifyAll.
                            long deadline = mLatestFrameOutTime + mWaitTimeNs;
                            if (mInputQueue.isEmpty()) {
                                deadline = Long.MAX_VALUE;
                            }
                            waitUntil(mInputQueue, deadline);
                            if (mReleased) {
                                break loop;
                            }

                            // Waits can end early on a notify, so the time is checked again and
                            // nothing is released before the gap has elapsed.
                            if (!mInputQueue.isEmpty()
                                    && System.nanoTime() >= mLatestFrameOutTime + mWaitTimeNs) {
                                ImageData imageData = mInputQueue.removeFirst();
                                mLatestFrameOutTime = System.nanoTime();
                                // The callback runs while the queue lock is held, so putData
                                // blocks until putToDecodingQueue returns.
                                mCallback.onInputData(imageData);
                            }
                        }
                    }
                }
            });
            mThread.start();
        }

        /**
         * timeFactor is one frame period in ns. At 30 fps it is 33,333,333. With a cache size of
         * 3, a queue of 6 gives 3*33,333,333/6 = 16,666,666 ns, and a queue of 2 gives the full
         * 33,333,333.
         */
        void putData(ImageData imageData) {
            long timeFactor = (long) (1000_000_000 / mFps);
            synchronized (mInputQueue) {
                mInputQueue.add(imageData);
                if (mInputQueue.size() >= mMinCacheSize) {
                    mWaitTimeNs = mMinCacheSize * timeFactor / mInputQueue.size();
                } else {
                    mWaitTimeNs = timeFactor;
                }
                mInputQueue.notifyAll();
            }
        }

        /**
         * Takes effect from the next putData, where the wait time is recomputed.
         */
        public void setFps(double fps) {
            mFps = fps;
        }

        /**
         * Wakes the pacing thread so it sees mReleased and exits, then waits for it to finish.
         */
        public void release() {
            synchronized (mInputQueue) {
                mReleased = true;
                mInputQueue.notifyAll();
            }
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void finalize() throws Throwable {
            if (!mReleased) {
                release();
            }
            super.finalize();
        }

        /**
         * The caller must hold waitLock's monitor. Object.wait takes the nanosecond part only
         * below one millisecond, so the timeout is split. For example, 16,666,666 ns becomes 16 ms
         * plus 666,666 ns.
         */
        static void waitUntil(Object waitLock, long deadline) {
            long curTime = System.nanoTime();
            long timeoutNs = deadline - curTime;
            if (timeoutNs <= 0) {
                return;
            }
            long timeoutMs = timeoutNs / 1_000_000;
            int timeoutNsInMs = (int) (timeoutNs - timeoutMs * 1_000_000);
            try {
                waitLock.wait(timeoutMs, timeoutNsInMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public interface InputDataAvailableCallback {
            void onInputData(ImageData imageData);
        }
    }
}
