/*
 * Decodes one H.264 stream with an ICodec decoder into either a Surface or a GlTarget, pacing
 * input and letting the caller decide when each decoded frame is shown. Packets given to put pass
 * through SmoothInputSource, whose own thread forwards them into mVideoPackets at a rate set by
 * the fps and the queue depth. A HandlerThread re-posts MSG_LOOP_CODEC about every millisecond;
 * each pass creates the decoder from the first packet's csd, feeds queued packets and drains
 * output. Each decoded buffer is announced through onInput, and the caller hands it back through
 * postRender, which renders or drops it on the handler thread. start, stop and release bracket
 * this loop, and stop blocks until the handler has torn the decoder down.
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

import com.melsatra.arcompose.Utils.DualStreamUtil;
import com.melsatra.arplayer.Codec.CodecFactory;
import com.melsatra.arplayer.Codec.ICodec;
import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.SelfRenderableFrame;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Locale;

public class SingleStreamPlayer implements SurfaceClient{

    /**
     * Threshold on the mVideoPackets size; staying above it for 200 ms makes putToDecodingQueue
     * report a drop through onDropFrame.
     */
    private static final int kMaxCachePackets = 5;
    private static final boolean VERBOSE = false;
    public final String TAG;

    /**
     * Message codes for PlayerHandler: MSG_LOOP_CODEC re-posts itself from onLoopCodec, MSG_STOP
     * carries a TaskWaiter in obj, and INIT_CODEC is handled as a no-op.
     */
    private static final int INIT_CODEC = 0;
    private static final int MSG_LOOP_CODEC = 2;
    private static final int MSG_STOP = 3;

    private DualStreamUtil.SystemClock mSystemClock = new DualStreamUtil.SystemClock();

    /**
     * Packets waiting for a decoder input buffer; filled from the SmoothInputSource thread and
     * drained on the handler thread, so each access locks the list itself.
     */
    private final LinkedList<ImageData> mVideoPackets = new LinkedList<>();
    /**
     * Per-frame metadata keyed by the input pts in microseconds that fillInputSource queues;
     * drainDecoderOutput looks it up by the output pts, and render removes it once the buffer is
     * rendered or dropped.
     */
    private LongSparseArray<SurfaceClient.ImageInfo> mFrameInfoList = new LongSparseArray<>();

    /**
     * Packet taken from mVideoPackets that is still waiting for a free input buffer; kept across
     * calls so it is not lost when dequeueInputBuffer returns no index.
     */
    private ImageData mPacket;
    /**
     * Zero until the first error; notifyAndSetError keeps only the first code, and loopCodec stops
     * decoding while it is non-zero.
     */
    private int mError;
    private boolean mPlayerStopped;

    private ICodec mDecoder;

    private boolean mInputEos;
    private boolean mOutputEos;

    /**
     * Set once the first input buffer carries the packet csd ahead of its data, so later buffers
     * carry data only.
     */
    private boolean mCSDSent;

    public Surface mSurface;
    public GlTarget mGlTarget;
    private String mFormat;
    private int mVideoWidth;
    private int mVideoHeight;

    private RenderAvailableCallback mCallback;

    private boolean mStarted;
    /**
     * System.nanoTime deadline for the over-full queue check in putToDecodingQueue; 0 means no
     * deadline is running.
     */
    private long mDelayDeadline;
    private long mFrameCount;
    private long mStartTime;

    private PlayerHandler mPlayerHandler;
    private HandlerThread mThread;
    private SmoothInputSource mInputSource;
    /**
     * Metadata of the last rendered frame, written on the handler thread by render and read by
     * getImageInfo from any thread, hence volatile.
     */
    private volatile ImageInfo mFrameInfo;
    private boolean mEmptyPacketAsEos;
    private Object mRenderFinish;

    /**
     * Returns the decoded buffer at renderIdx to the decoder. It is dropped if its pts has no
     * metadata or bRender is false. Otherwise it is rendered straight to mSurface, or wrapped in a
     * CodecFrame and passed to mGlTarget with the gyro matrix; the CodecFrame's onRelease later
     * returns the buffer.
     */
    public void render(int renderIdx, long renderPts, boolean bRender) {
        if (mFrameInfoList.get(renderPts) == null) {
            Log.e(TAG, " fatal frame info changed unexpectedly," + renderPts
                    + "  renderIdx " + renderIdx + " mFrameInfoList size "
                            + mFrameInfoList.size() + bRender);
            mDecoder.releaseOutputBuffer(renderIdx, false);
            return;
        }
        else {
            if (!bRender) {
                mDecoder.releaseOutputBuffer(renderIdx, bRender);
                mFrameInfoList.remove(renderPts);
                return;
            }
        }

        // The entry is removed on every path that finds it, so each pts is consumed once.
        mFrameInfo = mFrameInfoList.get(renderPts);
        mFrameInfoList.remove(renderPts);

        // Releasing with render true sends the frame to the Surface the decoder was configured
        // with.
        if (mSurface != null){
            mDecoder.releaseOutputBuffer(renderIdx, bRender);

        }
        else {
            Bundle opaque = new Bundle();
            opaque.putFloatArray("gyroMatrix", mFrameInfo.gyroMatrix);

            // The frame time passed on is the packet's capture timestamp, not the decoder pts.
            mGlTarget.putFrame(new CodecFrame(renderIdx, mDecoder, mVideoWidth, mVideoHeight), mFrameInfo.timestampNs, opaque);
        }

        // Counts only rendered frames, which debugFPS samples.
        mFrameCount ++;
        debugFPS();
    }


    /**
     * onError fires once with the first error code, onDropFrame gets the live decode queue while
     * its lock is held, onForceRender runs at the start of stop processing, and onInput announces
     * each decoded buffer that must later come back through postRender.
     */
    public interface RenderAvailableCallback{
        void onError(SingleStreamPlayer player,int error);
        void onDropFrame(LinkedList<ImageData> recentlyData);
        void onForceRender();
        void onInput(long timeNs, DualStreamUtil.RenderInfo frame);
    }


    /**
     * Starts the handler thread and the pacing thread at once; the pacer is built with 30 fps and
     * a minimum cache of 3, but its interval stays 0 until setFps is called.
     */
    public SingleStreamPlayer(String TAG, RenderAvailableCallback c) {
        this.TAG = TAG;
        mThread = new HandlerThread("SingleStreamPlayer");
        mThread.start();
        this.mCallback = c;
        mPlayerHandler = new PlayerHandler(this, mThread.getLooper());
        mInputSource = new SmoothInputSource(TAG, 30, 3, new SmoothInputSource.InputDataAvailableCallback() {
            @Override
            public void onInputData(ImageData imageData) {
                putToDecodingQueue(imageData);
            }
        });
    }

    private void putToDecodingQueue(ImageData packet){
        // if the decoding queue stays above kMaxCachePackets for 200ms, notify frame dropped
        synchronized (mVideoPackets) {
            mVideoPackets.add(packet);
            // The check runs only when a packet arrives. Example: the size reaches 6 at t=0 ms,
            // arming the deadline at 200 ms; if a packet arriving at 250 ms still finds more than
            // 5 queued, onDropFrame is called and the deadline is cleared, so the next overload
            // starts a fresh 200 ms window.
            if (mVideoPackets.size() > kMaxCachePackets) {
                long cur = System.nanoTime();
                if (mDelayDeadline == 0) {
                    mDelayDeadline = cur + (long) (200.0F * 1000000);
                } else if (mDelayDeadline <= cur) {
                    Log.w(TAG, " playback too slow size " + mVideoPackets.size());
                    mCallback.onDropFrame(mVideoPackets);
                    Log.w(TAG, "after drop  size " + mVideoPackets.size());
                    mDelayDeadline = 0;
                }
            } else {
                // Falling back to 5 or fewer disarms the deadline.
                mDelayDeadline = 0;
            }
        }
    }

    /**
     * Packets reach the decoder only through the pacing thread, and packets before the first
     * I-frame are discarded there.
     */
    public void put(ImageData packet){
        mInputSource.putData(packet);
    }

    /**
     * Sets the pacing interval to 1e9 / fps nanoseconds; for example, 30 fps gives 33,333,333 ns.
     */
    public void setFps(double fps){
        mInputSource.setFps(fps);
    }

    public void setVideoSize(int width, int height){
        Log.i(TAG," w " + width + " h " + height);
        this.mVideoWidth = width;
        this.mVideoHeight = height;
    }

    public void setFormat(String format){
        this.mFormat = format;
    }


    /**
     * At most one of mSurface and mGlTarget is kept. The choice is read when the decoder is
     * created, which decides the surface it draws into, and again at each render, which decides
     * how the frame is released.
     */
    public void setPreviewSurface(SurfaceLike surface){
        if (surface == null ) {
            this.mGlTarget = null;
            this.mSurface = null;
            Log.d(TAG,"set Surface null ");
        }
        else if(surface.isSurface()){
            this.mGlTarget = null;
            this.mSurface = surface.asSurface();
           Log.d(TAG,"set Surface mSurface " + mSurface);
        }
        else {
            Log.d(TAG, "set surface Gltarget ");
            this.mGlTarget = surface.asGlTarget();
            this.mSurface = null;
        }
    }

    /**
     * A plain Surface always clears any GlTarget, and null clears both.
     */
    public void setPreviewSurface(Surface surface){
        if(surface == null )
        {
            this.mGlTarget = null;
            this.mSurface = null;
            Log.d(TAG,"dual set Surface null ");
        }
        else {
            this.mGlTarget = null;
            this.mSurface = surface;
            Log.d(TAG,"dual set Surface mSurface " + mSurface);
        }
    }


    /**
     * When true, a zero-size packet queues an end-of-stream input buffer; when false, such a
     * packet is dropped.
     */
    public void setEmptyPacketAsEos(boolean emptyPacketAsEos) {
        this.mEmptyPacketAsEos = emptyPacketAsEos;
    }

    public ImageInfo getImageInfo(){
       return this.mFrameInfo;
    }

    /**
     * Does nothing while already started. It clears mPlayerStopped before posting the first
     * MSG_LOOP_CODEC, since PlayerHandler drops every message while that flag is set.
     */
    public void start(){
        if(mStarted) return;
        mStarted = true;
        mPlayerStopped = false;
        mSystemClock.start();
        mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(MSG_LOOP_CODEC));
    }

    /**
     * Blocks the caller until the handler thread has run onCoreStop; mPlayerStopped then makes the
     * handler discard the pending MSG_LOOP_CODEC, which ends the loop.
     */
    public void stop(){
        Log.d(TAG,"start stop mStarted " + mStarted);
        if(!mStarted) return;
        mStarted = false;
        DualStreamUtil.TaskWaiter taskWaiter = new DualStreamUtil.TaskWaiter();
        mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(MSG_STOP, taskWaiter));
        taskWaiter.await();
    }

    /**
     * Stops the pacing thread first so no new packets reach the decode queue, then stops decoding
     * and ends the handler thread, waiting for it to finish.
     */
    public void release(){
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
     * Only the first error is reported; mError is not cleared anywhere in this class.
     */
    private void notifyAndSetError(int err){
        if (mError != 0) {
            return;
        }
        mError = err;
        mCallback.onError(this, err);
    }

    /**
     * Runs on the handler thread for MSG_STOP. onForceRender is called while the decoder still
     * exists. The queue is cleared only when a decoder had been created; then the clock is reset
     * and the stopped flag set.
     */
    private void onCoreStop(){
        mCallback.onForceRender();
        if(mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
            synchronized (mVideoPackets) {
                mVideoPackets.clear();
            }
        }
        mSystemClock.reset();
        mPlayerStopped = true;
    }

    // return false if there is no packet or no free input buffer
    private boolean fillInputSource(){
        // Pulls a new packet only when none is pending from an earlier call.
        if (mPacket == null) {
            synchronized (mVideoPackets) {
                if (!mVideoPackets.isEmpty()) {
                    mPacket = mVideoPackets.pop();
                }
            }
        }
        if (mPacket == null) return false;

        ImageData packet = mPacket;
        ICodec decoder = mDecoder;
        // The decoder pts is the player clock in microseconds, not the packet timestamp. It is
        // also the key that links the output buffer back to its ImageInfo.
        long timeUs = mSystemClock.getCurrentTimeUs();

        // Timeout 0 makes this non-blocking; a negative index returns false with mPacket kept for
        // the next pass.
        int inputBufIndex = decoder.dequeueInputBuffer(0);
        if (inputBufIndex >= 0) {
            // Either way the empty packet is consumed, and true keeps the feed loop going.
            if (packet.data_size == 0) {
                if (mEmptyPacketAsEos) {
                    mInputEos = true;
                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Log.i(TAG, "codec input eos");
                } else {
                    Log.i(TAG, "received empty packet, dropped");
                }
                mPacket = null;
                return true;
            }

            int flag = 0;
            if (DualStreamUtil.isIFrame(packet)) {
                flag |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            SurfaceClient.ImageInfo info = new SurfaceClient.ImageInfo();
            info.gyroMatrix = packet.gyroMatrix;
            info.timestampNs = packet.timestampNs;
            info.mIFrame = flag;
            // LongSparseArray keeps one value per key, so a packet queued with the same timeUs as
            // an earlier one would replace that entry.
            mFrameInfoList.append(timeUs, info);
            ByteBuffer buf = decoder.getInputBuffer(inputBufIndex);
            buf.clear();
            // The csd goes in front of the first packet's data only; the decoder already received
            // it as csd-0 in initDecoder.
            if (!mCSDSent) {
                buf.put(packet.csd);
                mCSDSent = true;
            }

            buf.put(packet.data, packet.data_offset, packet.data_size);
            // flip sets the limit to the bytes written, so remaining() is the payload size.
            buf.flip();
            decoder.queueInputBuffer(inputBufIndex, 0, buf.remaining(), timeUs, flag);

            mPacket = null;
        }
        else {
            return false;
        }
        return true;
    }

    // return should loop
    private boolean drainDecoderOutput(long deadline){
        boolean ret = false;
        if (mOutputEos) {
            return ret;
        }

        long now = System.nanoTime();
        // rem is how far now is past the deadline, in microseconds, clamped at 0. loopCodec sets
        // the deadline ten seconds ahead, so rem stays 0 and the dequeue does not wait unless that
        // deadline has passed.
        long rem = (now - deadline) / 1000; // us
        if (rem < 0){
            rem = 0;
        }

        ICodec decoder = mDecoder;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = decoder.dequeueOutputBuffer(info, rem);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available
            // need to feed more input data
        }
        else if (Build.VERSION.SDK_INT < 21 && index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.i(TAG, "decoder output buffers changed (we don't care)");
            ret = true;
        }
        else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // not important for us, since we're using Surface
            ret = true;
        }
        else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.i(TAG, "output buffers changed");
            ret = true;
        }
        else if(index < 0){
            Log.i(TAG, "drainDecoderOutput dequeueOutputBuffer, return " + index);
            ret = true;
        }
        else{
            // The output pts equals the timeUs queued in fillInputSource, which is how its
            // ImageInfo is found.
            SurfaceClient.ImageInfo mImageInfo = mFrameInfoList.get(info.presentationTimeUs);
            if (mImageInfo == null) {
                Log.e(TAG, "frame info lost, is decoder changed the pts(" +
                        info.presentationTimeUs + ")?"
                                + " mFrameCount " + mFrameCount
                                + " mPendingRenderBuffer " + index);
                // Without metadata, the buffer is dropped here and never reaches onInput.
                mDecoder.releaseOutputBuffer(index, false);
                return true;
            }

            // The buffer stays with the caller until it comes back through postRender, and its
            // ImageInfo entry stays in mFrameInfoList until then.
            mCallback.onInput(mImageInfo.timestampNs,new DualStreamUtil.RenderInfo(index,
                    info.presentationTimeUs,mImageInfo.mIFrame));

            // After the end-of-stream buffer, later calls return false at once.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "decoder output end");
                mOutputEos = true;
            }
        }

        return ret;
    }

    /**
     * Logs the rendered rate every 300 frames from the time since the last sample; for example,
     * 300 frames over 10,000 ms gives 300 / 10 = 30 fps. mStartTime is first set when the decoder
     * starts.
     */
    private void debugFPS(){
        long gotFrameTime = System.nanoTime();
        if (mFrameCount % 300 == 0) {
            double cost_ms = (gotFrameTime - mStartTime) / 1000000.0; // ns -> ms
            double _fps = 300 / (cost_ms / 1000);

            Log.i(TAG, "render fps: " + _fps);
            mStartTime = gotFrameTime;
        }
    }

    /**
     * Runs render on the handler thread, where the loop's decoder calls happen. Called on that
     * thread, it renders directly, because posting and then waiting would block the looper that
     * must run the task. From elsewhere, the render is posted to the front of the queue, ahead of
     * pending loop messages, and bSync makes the caller wait for it.
     */
    public void postRender(final DualStreamUtil.RenderInfo renderInfo, final boolean bRender, boolean bSync){

        if (mPlayerHandler.getLooper() == Looper.myLooper()) {
            render(renderInfo.mIndex, renderInfo.mPts, bRender);
        } else {
            if (bSync) {
                final DualStreamUtil.TaskWaiter taskWaiter = new DualStreamUtil.TaskWaiter();
                mPlayerHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        render(renderInfo.mIndex, renderInfo.mPts, bRender);
                        taskWaiter.done();
                    }
                });
                taskWaiter.await();
            } else {
                mPlayerHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        render(renderInfo.mIndex, renderInfo.mPts,  bRender);
                    }
                });
            }
        }
    }

    /**
     * Reschedules itself with a 1 ms delay after each pass; the chain ends when PlayerHandler
     * drops the message after stop.
     */
    private void onLoopCodec(){
        loopCodec();
        int delay = 1;
        mPlayerHandler.sendMessageDelayed(mPlayerHandler.obtainMessage(MSG_LOOP_CODEC), delay);
    }

    private void loopCodec(){
        // After an error or an input end of stream, arriving packets are discarded and neither
        // input nor output is serviced any more.
        if (mError != 0 || mInputEos) {
            synchronized (mVideoPackets){
                if (mInputEos && mVideoPackets.size() > 0) {
                    Log.e(TAG, "input eos, new packets added");
                }
                mVideoPackets.clear();
            }
            return;
        }

        // The value is in nanoseconds: 10,000,000,000 ns is ten seconds.
        final long kTimeoutUs = 10000000000L;  // 10 seconds in Ns
        long deadline = System.nanoTime() + kTimeoutUs;

        // The decoder is created lazily, on the first pass that finds a packet queued.
        if (mDecoder == null) {
            startDecoder();
            if (mDecoder == null) {
                return;
            }
        }

        // feed input until no packet or no free input buffer is left
        while (fillInputSource());

        while (drainDecoderOutput(deadline));
    }

    /**
     * Reads csd from the head packet without removing it, so that packet is still decoded. With no
     * packet yet it tries again on the next pass; missing csd or a failed init sets error -201,
     * which halts the loop.
     */
    private void startDecoder(){
        if (mDecoder != null) {
            return;
        }

        byte[] csd;
        synchronized (mVideoPackets) {
            if (mVideoPackets.isEmpty()) return;
            ImageData packet = mVideoPackets.peek();
            csd = packet.csd;
        }
        if (csd == null) {
            Log.e(TAG, "no csd data, cannot init MediaCodec");
            notifyAndSetError(-201);
            return;
        }

        // construct mediacodec object

        mDecoder = initDecoder(csd, mVideoWidth, mVideoHeight);
        if (mDecoder == null) {
            notifyAndSetError(-201);
            return;
        }

        // Start of the first FPS sampling window.
        mStartTime = DualStreamUtil.ClockUtil.getCurTimeNs();
    }

    /**
     * @param csd       sps and pps data
     * @param width     video width
     * @param height    video height
     * @return  Codec object
     */
    private ICodec initDecoder(byte[] csd, final int width, final int height){

        // Throws if neither output is set. With a GlTarget the decoder draws into the Surface that
        // target provides; otherwise it draws into mSurface.
        Surface surface;
        if( mSurface == null && mGlTarget == null ) {
            Log.e(TAG, "surface/gltarget not set when create decoder");
            throw new RuntimeException("initDecoder: surface/gltarget not set!");
        }
        else {
            if (mGlTarget != null)
                surface = mGlTarget.ensureInputSurface();
            else
                surface = mSurface;

        }

        Log.i(TAG, "init decoder, csd size: " + csd.length + " surface "+ surface);
        ByteBuffer csd0 = ByteBuffer.wrap(csd);
        String mime;
        // Only the format "h264" is accepted, mapped to the video/avc MIME type; anything else,
        // including null, throws.
        if("h264".equals(mFormat)){
            mime = "video/avc";
        }else{
            throw new RuntimeException("input format not set");
        }
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        // The whole csd array goes in as csd-0.
        format.setByteBuffer("csd-0", csd0);
        ICodec codec = null;

        // An IOException from creation returns null, and an IllegalStateException from configure
        // or start releases the codec first; startDecoder treats null as error -201.
        try{
            codec = CodecFactory.create(format);
            codec.configure(format, surface, null, 0);

            Log.i(TAG,"configure suc");
            codec.start();
        } catch (IOException e) {
            Log.e(TAG, "failed create decoder: " + mime);
            return null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "codec IllegalStateException occurred when start: " + e);
            if (codec != null) {
                codec.release();
            }
            return null;
        }
        return codec;
    }

    /**
     * Paces packets on its own thread: they wait in mInputQueue and are forwarded one at a time,
     * each no sooner than mWaitTimeNs after the previous one, where the wait shrinks as the queue
     * grows past mMinCacheSize. The thread and putData share state under the mInputQueue lock, and
     * the callback also runs under it.
     */
    private static class SmoothInputSource {
        private final LinkedList<ImageData> mInputQueue = new LinkedList<>();
        private boolean mDebug = false;
        private double mFps;
        /**
         * Nominal frame interval from setFps; 0 until setFps is called.
         */
        private long mOrgInputIntervalNs;
        /**
         * Current interval: the nominal one, half of it after a late non-I-frame, or 0 after an
         * I-frame.
         */
        private long mInputIntervalNs;
        /**
         * Delay between forwarded packets, recomputed only in putData from mInputIntervalNs and
         * the queue size, so interval changes made by the thread take effect on the next putData.
         */
        private long mWaitTimeNs;
        private long mLatestFrameOutTime;
        private int mMinCacheSize;
        private boolean mReleased;
        private final String TAG;
        private InputDataAvailableCallback mCallback;
        private boolean mFirstIFrame;
        private Thread mThread;

        public interface InputDataAvailableCallback {
            void onInputData(ImageData imageData);
        }

        SmoothInputSource(final String tag, double fps, int minCacheSize, InputDataAvailableCallback callback) {
            TAG = tag;
            this.mFps = fps;
            this.mMinCacheSize = minCacheSize;
            this.mCallback = callback;
            mLatestFrameOutTime = System.nanoTime();
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        synchronized (mInputQueue) {
                            if(mReleased) return;

                            // With an empty queue it waits with no deadline until putData or
                            // release notifies the queue.
                            long waitTimeStamp = mLatestFrameOutTime + mWaitTimeNs;
                            if (mInputQueue.isEmpty()) {
                                waitTimeStamp = Long.MAX_VALUE;
                            }
                            DualStreamUtil.waitUntil(mInputQueue, waitTimeStamp);
                            // the queue may have been cleared by release while waiting
                            if (!mInputQueue.isEmpty()) {
                                // A wake-up before the due time forwards nothing, and the loop
                                // recomputes the wait.
                                if (System.nanoTime() >= mLatestFrameOutTime + mWaitTimeNs) {
                                    ImageData imageData = mInputQueue.removeFirst();
                                    long feedInterval = System.nanoTime() - mLatestFrameOutTime;
                                    // After an I-frame the interval drops to 0, so packets queued
                                    // next get no wait until a non-I-frame forwarded in time
                                    // restores it.
                                    if (DualStreamUtil.isIFrame(imageData)) {
                                        if ((feedInterval) > 2 * mOrgInputIntervalNs
                                                && mLatestFrameOutTime != 0 && mDebug) {
                                            Log.w(TAG, "feed iframe interval " + DualStreamUtil.ClockUtil.setNsToMs(feedInterval)
                                                    + " mWaitTimeNs " + DualStreamUtil.ClockUtil.setNsToMs(mWaitTimeNs)
                                                    + " size " + mInputQueue.size() + " mInputIntervalNs "
                                                    + DualStreamUtil.ClockUtil.setNsToMs(mInputIntervalNs));
                                        }
                                        mInputIntervalNs = 0;
                                    } else {
                                        // A non-I-frame forwarded more than twice the nominal
                                        // interval after the previous one halves the interval to
                                        // catch up; at 30 fps, a gap over 66.7 ms sets it to about
                                        // 16.7 ms.
                                        if ((feedInterval) > 2 * mOrgInputIntervalNs
                                                && mLatestFrameOutTime != 0 ) {
                                            if (mDebug)
                                                Log.w(TAG, "feed non-iframe interval " + DualStreamUtil.ClockUtil.setNsToMs(feedInterval)
                                                        + " mWaitTimeNs " + DualStreamUtil.ClockUtil.setNsToMs(mWaitTimeNs)
                                                        + " size " + mInputQueue.size() + " mInputIntervalNs "
                                                        + DualStreamUtil.ClockUtil.setNsToMs(mInputIntervalNs));
                                            mInputIntervalNs = mOrgInputIntervalNs / 2;
                                        } else {
                                            resumeInterval();
                                        }
                                    }
                                    mLatestFrameOutTime = System.nanoTime();
                                    // The callback runs with mInputQueue still locked, so putData
                                    // waits until putToDecodingQueue returns.
                                    mCallback.onInputData(imageData);
                                }
                            }
                        }
                    }
                }
            });
            mThread.start();
        }

        /**
         * Discards packets until the first I-frame, so the decoder starts on one. At 30 fps with
         * mMinCacheSize 3, 6 queued packets give a wait of 33,333,333 * 3 / 6 = 16,666,666 ns,
         * twice the normal rate; with fewer than 3 queued, the wait is the full interval.
         */
        void putData(ImageData imageData){
            if(!mFirstIFrame){
                if(!DualStreamUtil.isIFrame(imageData)){
                    return;
                }
                mFirstIFrame = true;
            }
            synchronized (mInputQueue){
                mInputQueue.add(imageData);
                if(mInputQueue.size() >= mMinCacheSize){
                    mWaitTimeNs =   mInputIntervalNs * mMinCacheSize  / mInputQueue.size();
                }else {
                    mWaitTimeNs = mInputIntervalNs;
                }
                mInputQueue.notifyAll();
            }
        }

        private void resumeInterval(){
            mInputIntervalNs = mOrgInputIntervalNs;
        }

        public void setFps(double fps) {
            this.mFps = fps;
            // The division is done in double; for example, 25 fps gives 40,000,000 ns.
            mOrgInputIntervalNs = (long) (1000000000 / mFps);
            resumeInterval();
        }

        /**
         * Clears pending packets and wakes the thread so it sees mReleased and exits, then joins
         * it.
         */
        public void release() {
            synchronized (mInputQueue){
                mReleased = true;
                mInputQueue.clear();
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
            // Releases here only if release was never called.
            if(!mReleased){
                release();
            }
            super.finalize();
        }
    }

    /**
     * Holds the player weakly so queued messages do not keep it alive; every message, MSG_STOP
     * included, is ignored once the player is stopped.
     */
    private static class PlayerHandler extends Handler {
        WeakReference<SingleStreamPlayer> mPlayerWeakRef;

        public PlayerHandler(SingleStreamPlayer player, Looper looper) {
            super(looper);
            mPlayerWeakRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            SingleStreamPlayer player = mPlayerWeakRef.get();
            if (player == null) {
                Log.w("OnePlayerHandler", "SingleStreamPlayer.EventHandler got msg: " + msg.what + " ,but arplayer released");
                return;
            }
            if (player.mPlayerStopped) {
                return;
            }

            switch (what) {
                case INIT_CODEC: {
                }
                break;
                case MSG_LOOP_CODEC: {
                    // An IllegalStateException from the codec becomes error -201 instead of ending
                    // the handler thread. The loop is not re-posted in that case, because
                    // onLoopCodec re-posts only after loopCodec returns.
                    try {
                        player.onLoopCodec();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Log.e(player.TAG, "player met error: " + e);
                        player.notifyAndSetError(-201);
                    }
                }
                break;
                case MSG_STOP: {
                    player.onCoreStop();
                    DualStreamUtil.TaskWaiter taskWaiter = (DualStreamUtil.TaskWaiter) msg.obj;
                    // Unblocks the thread waiting in stop.
                    taskWaiter.done();
                }
                break;
                default:
                    Log.w(player.TAG, "SingleStreamPlayer.PlayerHandler Unsupported event: " + what);
            }
        }
    }

    /**
     * Output buffer handed to a GlTarget; releasing it returns the buffer to the decoder, with or
     * without rendering, at most once.
     */
    private static class CodecFrame extends SelfRenderableFrame {

        private boolean mReleased;
        /**
         * Weak, so a frame still held by the GlTarget does not keep a released decoder alive.
         */
        private WeakReference<ICodec> mCodecWeakRef;
        private int mBufferId;

        public CodecFrame(int id, ICodec codec, int w, int h) {
            width = w;
            height = h;

            this.mBufferId = id;
            this.mCodecWeakRef = new WeakReference<>(codec);
        }

        @Override
        protected int onRelease(boolean render) {
            if (!mReleased) {
                mReleased = true;

                ICodec codec = mCodecWeakRef.get();
                if (codec != null) {
                    codec.releaseOutputBuffer(mBufferId, render);
                    return 0;
                } else {
                    if (render) {
                        Log.w("CodecFrame", "Codec released, can't render frame: " + mBufferId);
                    }
                    return -231;
                }
            } else {
                Log.e("OneCodecFrame",
                        String.format(Locale.getDefault(), "%s frame %d, but it has released",
                                render ? "render" : "release", mBufferId));
                return -232;
            }
        }
    }

}
