/*
 * Renders the panorama renderer's output into an offscreen render target and passes each finished
 * texture to a TextureEncoder, either paced in real time for a live stream or stepped frame by
 * frame through an Animator for a file. startCapture creates and starts the encoder, then submits
 * a LiveTask to a single-thread executor. For each frame the task posts this object to the GL
 * thread, waits on mSemaphore until run has rendered and finished, then hands the texture to the
 * encoder while holding this object's lock. The encoder callbacks release the encoder and may
 * delete the output file, and stopCapture blocks until the task's loop has ended.
 */
package com.melsatra.insta360.export.offscreen;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.melsatra.arcompose.ARTexture;
import com.melsatra.arcompose.RenderWay;
import com.melsatra.arcompose.TextureEncoder;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.Animator;
import com.melsatra.nativeutils.Log;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.renderer.RenderTarget;

public class RenderCapture implements TextureEncoder.Callbacks, Runnable {
    /**
     * Passed as the transform matrix of every ARTexture built below.
     */
    public final static float[] IDENTITY_MATRIX = new float[]
            {1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1};
    /**
     * With a single thread, a LiveTask submitted by a later startCapture waits until the running
     * one has returned.
     */
    private final ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    private LiveTask mLiveTask;
    /**
     * Starts with no permits. run releases one per rendered frame and the worker acquires one per
     * frame, so the worker never reads the texture before the GL thread has finished drawing it.
     */
    private Semaphore mSemaphore = new Semaphore(0);

    private TextureEncoder mTextureEncoder;

    private TextureEncoder.Callbacks mCallback;
    private RenderTarget mRenderTarget;

    private Handler mGLHandler;

    private int mFps;
    private int mBitrate;
    private String mOutput;

    // 视频宽度
    private int mWidth;

    // 视频高度
    private int mHeight;

    /**
     * True selects the real-time loop with FLV output; false selects the animator-driven loop with
     * MP4 or fragmented MP4 output.
     */
    private boolean mPushLiveStream;
    private boolean mIsFragmentMp4;
    private Insta360PanoRenderer mRenderer;

    /**
     * Set only inside the synchronized initGLContext; setOutputRect reads it to decide whether a
     * render target already exists to resize.
     */
    private boolean mGLInitialized = false;
    /**
     * Region of the mWidth x mHeight frame that is captured, in top-left-origin coordinates. It
     * defaults to the whole frame.
     */
    private Rect mOutputRect;

    public static final String VIDEO_FORMAT_FLV = "flv";
    public static final String VIDEO_FORMAT_MP4 = "mp4";
    public static final String VIDEO_FORMAT_FRAGMENT_MP4 = "fragmented_mp4";

    /**
     * textureEncoderInit reads only the keys Make, Model and CreateTime, and only when it creates
     * the encoder, so options must be set before the first startCapture.
     */
    private HashMap<String, Object> mOptions = new HashMap<>();

    private Animator mAnimator;

    private RenderCaptureCallback mRenderCaptureCallback;

    public RenderCapture(Insta360PanoRenderer renderer, int fps, int width, int height, int bitrate, String output, boolean pushLiveStream) {
        this(renderer, fps, width, height, bitrate, output, pushLiveStream, false);
    }

    public RenderCapture(Insta360PanoRenderer renderer, int fps, int width, int height, int bitrate, String output, boolean pushLiveStream, boolean isFragmentMp4) {
        mRenderer = renderer;
        mFps = fps;
        mBitrate = bitrate;
        mOutput = output;
        mWidth = width;
        mHeight = height;
        mOutputRect = new Rect(0, 0, width, height);
        mPushLiveStream = pushLiveStream;
        mIsFragmentMp4 = isFragmentMp4;
    }

    /**
     * 宽度向下对齐到4的倍数
     */
    private int getOutputWidth(Rect rect) {
        // Rounds down to a multiple of 4; a width of 1922 gives 1920.
        int output = rect.right - rect.left;
        if (output % 4 != 0) {
            return (output / 4 * 4);
        }
        return output;
    }

    /**
     * 高度向下对齐到4的倍数
     */
    private int getOutputHeight(Rect rect) {
        int output = rect.bottom - rect.top;
        if (output % 4 != 0) {
            return (output / 4 * 4);
        }
        return output;
    }

    public void setGLHandler(Handler handler) {
        mGLHandler = handler;
    }

    public void setOption(String key, Object value) {
        mOptions.put(key, value);
    }

    public void setAnimator(Animator animator) {
        mAnimator = animator;
    }

    public void setRenderCaptureCallback(RenderCaptureCallback renderCaptureCallback) {
        mRenderCaptureCallback = renderCaptureCallback;
    }

    /**
     * Before the first frame only the rect is stored and later used to create the target. After
     * that, the resize is posted to the GL thread. The encoder's output size comes from the rect
     * only in textureEncoderInit.
     */
    public void setOutputRect(final Rect outputRect) {
        mOutputRect = outputRect;
        if (mGLInitialized) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mRenderTarget.setWidth(getOutputWidth(outputRect));
                    mRenderTarget.setHeight(getOutputHeight(outputRect));
                    mRenderTarget.setOffsetX(outputRect.left);
                    // GL framebuffers have a bottom-left origin, so the Y offset is the gap below
                    // the rect; with mHeight 1080 and bottom 1000 it is 80.
                    mRenderTarget.setOffsetY(mHeight - outputRect.bottom);
                    mRenderTarget.getTexture().resize();
                    mRenderTarget.reload();
                }
            });
        }
    }

    /**
     * GL calls must run on the thread that owns the EGL context; the handler is used when one was
     * set, otherwise the renderer's own event queue.
     */
    private void runOnGLThread(Runnable r) {
        if (mGLHandler != null) {
            mGLHandler.post(r);
        } else {
            mRenderer.queueEvent(r);
        }
    }

    /**
     * Synchronized with the frame-posting blocks, so the encoder is not released in the middle of
     * postFrame. Marking the task as errored makes its finally block skip encoderStop, since the
     * encoder is released here.
     */
    @Override
    public synchronized void onError(int error) {
        Log.i("xym", "mTextureEncoder onError:" + error);
        if (mLiveTask != null) {
            mLiveTask.error();
        }
        encoderRelease();
        deleteFile();
        if (mCallback != null) {
            mCallback.onError(error);
        }
    }

    private void deleteFile() {
        if (mOutput != null) {
            File file = new File(mOutput);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public synchronized void onComplete() {
        Log.i("xym", "mTextureEncoder onComplete");
        encoderRelease();

        // Only a capture ended through cancel() has its output file removed.
        if (mLiveTask.mCancel) {
            deleteFile();
        }

        if (mCallback != null) {
            mCallback.onComplete();
        }
    }

    public void setTextureEncoderCallback(TextureEncoder.Callbacks callback) {
        mCallback = callback;
    }

    /**
     * Runs on the GL thread on the first frame, creating the target with the 4-aligned rect size.
     */
    private synchronized void initGLContext() {
        if (!mGLInitialized) {
            mRenderTarget = new RenderTarget(mRenderer.getId(),
                    "live_capture",
                    getOutputWidth(mOutputRect),
                    getOutputHeight(mOutputRect));
            mRenderTarget.create();
            mGLInitialized = true;
        }
    }

    /**
     * Temporarily points the renderer's screen and post-processing at the full capture size and at
     * the target's framebuffer, draws one frame, then restores the previous framebuffer, offsets
     * and default viewport.
     */
    private void render() {
        if (mRenderCaptureCallback != null) {
            mRenderCaptureCallback.onRenderBefore();
        }
        mRenderer.getRenderScreen().onSizeChanged(mWidth, mHeight);
        if (mRenderer.getPostProcessingManager() != null) {
            mRenderer.getPostProcessingManager().setSize(mWidth, mHeight);
        }

        int backupTargetFb = mRenderer.getPostProcessingManager().getTargetFb();
        int backupTargetFbOffsetX = mRenderer.getPostProcessingManager().getTargetFbOffsetX();
        int backupTargetFbOffsetY = mRenderer.getPostProcessingManager().getTargetFbOffsetY();
        mRenderer.getPostProcessingManager().setTargetFb(mRenderTarget.getFrameBufferHandle());
        // The offsets are negated so that the rect's corner lands at the target's origin; a left
        // edge of 200 gives an X offset of -200.
        mRenderer.getPostProcessingManager().setTargetFbOffsetX(-mOutputRect.left);
        mRenderer.getPostProcessingManager().setTargetFbOffsetY(mOutputRect.bottom - mHeight);

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();
        // Throwables are caught so that the restore steps below still run and run() still releases
        // the semaphore; otherwise the worker would block forever.
        try {
            mRenderer.onRenderFrame((GL10) eglContext.getGL());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        mRenderer.getPostProcessingManager().setTargetFb(backupTargetFb);
        mRenderer.getPostProcessingManager().setTargetFbOffsetX(backupTargetFbOffsetX);
        mRenderer.getPostProcessingManager().setTargetFbOffsetY(backupTargetFbOffsetY);
        mRenderer.getRenderScreen().onSizeChanged(mRenderer.getDefaultViewportWidth(), mRenderer.getDefaultViewportHeight());
        if (mRenderer.getPostProcessingManager() != null) {
            mRenderer.getPostProcessingManager().setSize(mRenderer.getDefaultViewportWidth(), mRenderer.getDefaultViewportHeight());
        }

        if (mRenderCaptureCallback != null) {
            mRenderCaptureCallback.onRenderAfter();
        }
    }

    @Override
    public void run() {
        initGLContext();

        render();

        // Blocks until the GPU has finished drawing, because the encoder reads the texture from
        // another thread.
        GLES20.glFinish();
        mSemaphore.release();
    }

    @Override
    public void onInfo(int what, int arg1, Object arg2) {
        if (mCallback != null) {
            mCallback.onInfo(what, arg1, arg2);
        }
    }

    public interface RenderCaptureCallback {
        void onRenderBefore();

        void onRenderAfter();
    }

    /**
     * Runs the capture loop on the executor thread; its volatile flags are written by other
     * threads through stopAndWait, error and cancel.
     */
    class LiveTask implements Runnable {
        protected volatile boolean mNeedStop;
        protected volatile boolean mCancel;
        protected volatile boolean mError;
        protected volatile boolean mIsRunning;

        protected final Semaphore mLastSemaphore = new Semaphore(0);

        /**
         * If the loop is running, blocks until its finally releases mLastSemaphore, then releases
         * the permit again so that a later call also returns. It returns at once when the loop is
         * not running.
         */
        public void stopAndWait() {
            mNeedStop = true;
            mError = false;
            if (mIsRunning) {
                try {
                    mLastSemaphore.acquire();
                    mLastSemaphore.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Stops the loop without a final encoderStop, because onError already released the
         * encoder.
         */
        public void error() {
            mNeedStop = true;
            mError = true;
        }

        public void cancel() {
            mCancel = true;
        }

        private void realTimeEncoder() throws Exception {
            mIsRunning = true;
            Log.i("xym", "start realTimeEncoder :" + System.nanoTime());
            long startTime;
            long renderTime;
            long offsetTime;
            // One second in nanoseconds; at 30 fps the frame interval becomes 33333333 ns, or 33
            // ms after the divisions below.
            long cDelay = 1000 * 1000 * 1000;
            // 每帧的时间间隔（毫秒）
            long perFrameTime = cDelay / mFps;

            perFrameTime = perFrameTime / 1000 / 1000;
            while (!mNeedStop) {
                startTime = System.currentTimeMillis();

                // 渲染一帧
                runOnGLThread(RenderCapture.this);
                mSemaphore.acquire();
                renderTime = (System.currentTimeMillis() - startTime);
                // The time left in the frame interval is slept away; a 10 ms render at 30 fps
                // sleeps 23 ms. No sleep happens when rendering overruns the interval.
                offsetTime = perFrameTime - renderTime;
                // Stop is checked after the render and after the sleep, so no frame is posted once
                // a stop has been requested.
                if (mNeedStop) {
                    break;
                }

                if (offsetTime > 0) {
                    android.util.Log.i("xym", "mTextureEncoder delay :" + offsetTime);
                    Thread.sleep(offsetTime);
                }

                if (mNeedStop) {
                    break;
                }
                // The timestamp is the wall-clock nanoTime, so the stream follows real time.
                ARTexture arTexture = new ARTexture(mRenderTarget.getTexture().getTextureId(),
                        ARTexture.Type.GLES2_2D, IDENTITY_MATRIX, null,
                        mRenderer.getEGLContext(),
                        mRenderer.getEGLContextNativeHandle(),
                        System.nanoTime());

                synchronized (RenderCapture.this) {
                    if (mTextureEncoder != null) {
                        android.util.Log.i("xym", "mTextureEncoder textureEncoder :" + System.nanoTime());
                        mTextureEncoder.postFrame(arTexture);
                    }
                }
            }
        }

        private void frameSureEncoder() throws Exception {
            mIsRunning = true;
            long startTime = System.nanoTime();
            Log.i("xym", "start frameSureEncoder :" + startTime);
            long perFrameTime = 1000 * 1000 * 1000 / mFps;
            // Duration in ms times fps; 5000 ms at 30 fps gives 150 frames.
            long totalFrame = (int) (mAnimator.getDuration() * mFps / 1000f);
            long frameIndex = 1;
            double progress;
            if (mAnimator.getAnimationListener() != null) {
                mAnimator.getAnimationListener().onAnimationStart(mAnimator);
            }
            while (frameIndex <= totalFrame) {
                if (mNeedStop) {
                    break;
                }
                // Progress runs from 0 up to (n-1)/n, for example 0 to 149/150.
                progress = (frameIndex - 1) * 1f / totalFrame;
                mAnimator.applyTransformation(progress);
                if (mAnimator.getAnimationListener() != null) {
                    mAnimator.getAnimationListener().onAnimationProgress(mAnimator, progress);
                }

                // 渲染一帧
                runOnGLThread(RenderCapture.this);
                mSemaphore.acquire();

                // Timestamps are synthetic and evenly spaced from the start, so video timing does
                // not depend on how long rendering takes.
                long frameTimeStamp = startTime + perFrameTime * (frameIndex);
                ARTexture arTexture = new ARTexture(mRenderTarget.getTexture().getTextureId(),
                        ARTexture.Type.GLES2_2D, IDENTITY_MATRIX, null,
                        mRenderer.getEGLContext(),
                        mRenderer.getEGLContextNativeHandle(),
                        frameTimeStamp);

                synchronized (RenderCapture.this) {
                    if (mTextureEncoder != null) {
                        android.util.Log.i("xym", "mTextureEncoder textureEncoder :" + frameTimeStamp);
                        mTextureEncoder.postFrame(arTexture);
                    }
                }
                frameIndex++;
            }
            if (mAnimator.getAnimationListener() != null) {
                // Passes true when the loop ended early because of a stop request.
                mAnimator.getAnimationListener().onAnimationEnd(mAnimator, mNeedStop);
            }
        }

        @Override
        public void run() {
            try {
                if (mPushLiveStream) {
                    realTimeEncoder();
                } else {
                    frameSureEncoder();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                Log.i("xym", "finish encode ");
                if (!mError) {
                    encoderStop();
                }

                if (mLastSemaphore != null) {
                    mLastSemaphore.release();
                }
                mIsRunning = false;
            }
        }
    }

    private void textureEncoderInit() {
        Log.i("xym", "mTextureEncoder init");
        // Encoder callbacks are delivered on the main looper, and onError and onComplete are
        // synchronized against the worker.
        mTextureEncoder = new TextureEncoder(this, new Handler(Looper.getMainLooper()));

        if (mPushLiveStream) {
            // Mode 0 for the real-time live push, mode 1 for animator-stepped frames.
            mTextureEncoder.setFramePushMode(0);
        } else {
            mTextureEncoder.setFramePushMode(1);
        }

        String videoFormat = VIDEO_FORMAT_MP4;
        if (mPushLiveStream) {
            videoFormat = VIDEO_FORMAT_FLV;
        } else {
            if (mIsFragmentMp4) {
                videoFormat = VIDEO_FORMAT_FRAGMENT_MP4;
            }
        }
        mTextureEncoder.setOutput(mFps, getOutputWidth(mOutputRect), getOutputHeight(mOutputRect), mBitrate, videoFormat, RenderWay.PlanarKeep, mOutput, mPushLiveStream);
        for (String key : mOptions.keySet()) {
            Object value = mOptions.get(key);
            String option = "";
            // Each recognised key becomes an FFMuxer metadata option; CreateTime is written as the
            // comment field.
            if (key.equals("Make")) {
                option = "FFMuxer:metadata:make=" + value;
            } else if (key.equals("Model")) {
                option = "FFMuxer:metadata:model=" + value;
            } else if (key.equals("CreateTime")) {
                option = "FFMuxer:metadata:comment=" + value;
            } else {
                continue;
            }
            mTextureEncoder.setOption(option);
        }
    }

    /**
     * Synchronized so that it does not overlap a postFrame or a release.
     */
    private synchronized void encoderStop() {
        if (mTextureEncoder != null) {
            Log.i("xym", "mTextureEncoder stop");
            mTextureEncoder.stop();
        }
    }

    /**
     * Not synchronized itself; it is called from the synchronized onError and onComplete. Setting
     * the field to null makes later postFrame and stop calls skip the encoder.
     */
    private void encoderRelease() {
        if (mTextureEncoder != null) {
            Log.i("xym", "mTextureEncoder release");
            mTextureEncoder.release();
            mTextureEncoder = null;
        }
    }

    /**
     * Reuses an encoder that has not been released, starts it, and submits a fresh LiveTask each
     * call.
     */
    public void startCapture(boolean withCloud) {
        if (mTextureEncoder == null) {
            textureEncoderInit();
        }

        mTextureEncoder.start(withCloud);

        mLiveTask = new LiveTask();
        mSingleThreadExecutor.execute(mLiveTask);
    }

    public void startCapture() {
        startCapture(false);
    }

    /**
     * The cancel flag is set before stopping, so that onComplete deletes the output file.
     */
    public void cancel() {
        if (mLiveTask != null) {
            Log.i("xym", "cancel");
            mLiveTask.cancel();
        }

        stopCapture();
    }

    public void stopCapture() {
        if (mLiveTask != null) {
            Log.i("xym", "stopCapture");
            mLiveTask.stopAndWait();
        }
    }
}
