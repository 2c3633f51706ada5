/*
 * Runs a video pipeline on its own looper thread named "ImagePipeline": image and audio data from
 * callers goes into a PlayerAdapter, and the decoded frames go one of two ways. In direct decoding
 * mode the player draws straight into the output surfaces, and recording and image capture are
 * refused. In GL mode the player feeds a SurfaceSpirit, whose textures are drawn by a
 * RendererBridge onto an EGL window surface and are also passed to a TextureEncoder and to queued
 * JPEG captures. Public methods run on caller threads and post their work to the looper;
 * setSurface and resetRecord block until that work is done. The input format, fps and resolution
 * must be set before open(), because init and reInitPlayer read them there.
 */
package com.melsatra.arcompose;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.melsatra.arplayer.SelfRenderableFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;

public class ImagePipeline {
    private static final String TAG = "OneImagePipeline";
    /**
     * Every callback goes through invokeCallback, so it runs on the callback handler when one was
     * given, and otherwise inline on the thread that raised it, which is usually the pipeline
     * looper.
     */
    public interface Callbacks {
        /**
         * errType is -201 when the player keeps failing after its retries, with errAtOperate
         * empty. It is -203 when a renderer fails to init, with errAtOperate set to "init
         * renderer".
         */
        void onPipelineError(ImagePipeline pipeline, int errType, int errCode, String errAtOperate /* may be empty */);

        void onPipelineRecordComplete(ImagePipeline pipeline);
        void onPipelineRecordError(ImagePipeline pipeline, int errCode);
        void onPipelineInfo(int what, int extra, Object data);

        void onPipelineImageCaptured(ImagePipeline pipeline, int width, int height, int quality, String path);
    }

    /**
     * Queued by captureImage and used on the looper after the next frame is rendered; quality is
     * only carried through to onPipelineImageCaptured.
     */
    public static class ImageCaptureParam {
        public int width;
        public int height;
        public int quality;
        public String path;

        public ImageCaptureParam(int w, int h, int quality, String p) {
            this.width = w;
            this.height = h;
            this.quality = quality;
            this.path = p;
        }
    }

    /**
     * The posted start runnable reads this object on the looper after startRecordVideo returns, so
     * the caller must not change it after passing it in.
     */
    public static class RecordParam {
        public int width;
        public int height;
        public int fps;
        public int bitrate;
        public String format;
        public RenderWay renderWay;
        public boolean hasAudio;
        public boolean outsideAudioSource;
        public int channels;
        public int sampleRate;
        public int audioBitrate;
        /**
         * When hasAudio and outsideAudioSource are both true, csd must be non-null, because its
         * length is read when recording starts.
         */
        public byte[] csd;

        /**
         * Leaves hasAudio false, so audio is decided only by the deprecated enableRecordAudio
         * hint.
         */
        public RecordParam(int w, int h, int fps, int bitrate, String format, RenderWay renderWay) {
            this.width = w;
            this.height = h;
            this.fps = fps;
            this.bitrate = bitrate;
            this.format = format;
            this.renderWay = renderWay;
        }

        /**
         * All fields start as zero, false or null; fill them through setFormat, setVideoParam and
         * setAudioParam.
         */
        public RecordParam() {}

        public void setFormat(String format) {
            this.format = format;
        }

        public void setVideoParam(int w, int h, int fps, int bitrate, RenderWay renderWay) {
            this.width = w;
            this.height = h;
            this.fps = fps;
            this.bitrate = bitrate;
            this.renderWay = renderWay;
        }

        /**
         * Calling this is the only way hasAudio becomes true.
         */
        public void setAudioParam(boolean outsideAudioSource, int channels, int sampleRate, int audioBitrate, byte[] csd) {
            this.hasAudio = true;
            this.outsideAudioSource = outsideAudioSource;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.audioBitrate = audioBitrate;
            this.csd = csd;
        }
    }

    /**
     * Caller-side record state, changed at once in start, stop and reset so that a wrong call
     * order throws on the caller's thread.
     */
    private enum RecordState {
        Idle,
        Started,
    }

    /**
     * Looper-side recorder state. It goes Idle to Recording on start, Recording to WaitingStop on
     * stop, and WaitingStop back to Idle on completion. onRecorderError sets Error, and only
     * resetRecord or deInit takes it back to Idle.
     */
    private enum RecordStatus {
        Idle,
        Recording,
        WaitingStop,
        Error,
    }

    /**
     * Decides whether putAudio forwards buffers (OutsideSource) and whether the encoder records
     * audio itself (InnerRecorder).
     */
    private enum AudioSourceType {
        None,
        InnerRecorder,
        OutsideSource,
    }

    /**
     * Errors are retried while the count is at most 5. The count starts at 0, so errors 1 to 6
     * re-init the player and error 7 is reported; only open() resets the count.
     */
    private static final int PLAYER_MAX_RETRY_COUNT = 5;

    /**
     * Guards mPlayerAdapter, which caller threads (putImage, putSecImage, getCurrentGyroMatrix)
     * and the looper both touch.
     */
    private final Object mPlayerSyncObj = new Object();

    private Context mContext;
    private PlayerBackend mPlayerBackend;
    private Callbacks mCallbacks;
    private Handler mCallbackHandler;

    /**
     * These three are set on the new thread inside initLooper and are valid once open() returns.
     */
    private Looper mLooper;
    private Handler mHandler;
    private Thread mThread;

    private EglCore mEglCore;
    private SurfaceSpirit mSurfaceSpirit;
    private PlayerAdapter mPlayerAdapter;
    private String mInputFormat;
    private double mInputVideoFps;
    private int mVideoWidth;
    private int mVideoHeight;

    private SurfaceLike mSecOutSurfaceLike;
    private SurfaceLike mOutSurfaceLike;
    private SurfaceLike mPendingSurface;
    private SurfaceLike mPendingSecSurface;
    private int mOutWidth;
    private int mOutHeight;
    private RendererBridge mRenderer;
    /**
     * When set, the next frame rebuilds the renderer. A pano offset change or a newly created EGL
     * surface sets it.
     */
    private boolean mRendererDirty;
    /**
     * Gyro matrix of the last frame rendered in GL mode.
     */
    private float[] mCurrentGyroMatrix;
    private RenderWay mRenderMode;
    private String mPanoOffset;
    private GyroType mGyroType = GyroType.Air;

    private RecordState mOutRecordState = RecordState.Idle;
    private RecordStatus mInnerRecordStatus = RecordStatus.Idle;
    /**
     * Used only when the RecordParam carries no audio settings.
     */
    private boolean mHintRecordAudio;
    private TextureEncoder mRecorder;
    private String mRecordFile;

    /**
     * Window surface on mOutSurfaceLike. EGL_NO_SURFACE means the next frame creates one if an
     * output is set.
     */
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;

    private boolean mOpened;
    private boolean mReleased;

    /**
     * Volatile because the SurfaceSpirit callback sets it and the looper clears it. While it is
     * true, newer textures are not posted, so at most one render is pending.
     */
    private volatile boolean mTextureUpdated;
    private int mPlayerErrorCount;
    /**
     * A non-zero value stops all rendering until the renderer is rebuilt without error.
     */
    private int mPipelineError;

    /**
     * Last ImageInfo read in direct mode, kept so a gyro matrix can still be returned while no
     * player adapter exists.
     */
    private SurfaceClient.ImageInfo mLatestImageInfo;
    /**
     * Concurrent because captureImage adds on caller threads while the looper drains it.
     */
    private ConcurrentLinkedQueue<ImageCaptureParam> mImageCaptureRequests = new ConcurrentLinkedQueue<>();

    /**
     * EGL context of the textures seen so far; a texture from another context forces a new
     * EglCore.
     */
    private EGLContext mSharedEglContext = EGL10.EGL_NO_CONTEXT;
    private AudioSourceType mAudioSourceType = AudioSourceType.None;

    /**
     * Only stores its arguments and hands the context to AppContextStab; no thread or player
     * exists until open().
     */
    public ImagePipeline(Context context, PlayerBackend playerBackend, Callbacks callbacks, Handler callbackHandler) {
        Log.i(TAG, "pipeline create playerBackend " + playerBackend);

        this.mInputVideoFps = 0;
        this.mContext = context;
        this.mPlayerBackend = playerBackend;
        this.mCallbacks = callbacks;
        this.mCallbackHandler = callbackHandler;

        AppContextStab.setContext(mContext);
    }

    /**
     * The current adapter is not replaced; the backend is used at the next reInitPlayer.
     */
    public void setPlayerBackend(PlayerBackend playerBackend) {
        Log.i(TAG, "set playerBackend " + playerBackend);
        this.mPlayerBackend = playerBackend;
    }

    /**
     * init() runs on the new thread before the latch is released, so when this returns, mHandler
     * and mLooper are set and the player has been set up. An interrupt stops the wait early, and
     * those fields may then still be unset.
     */
    private void initLooper() {
        final CountDownLatch signalLooperStart = new CountDownLatch(1);
        this.mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "GL thread start");
                Thread.currentThread().setName("ImagePipeline");
                Looper.prepare();
                mLooper = Looper.myLooper();
                mHandler = new Handler(Looper.myLooper());
                init();
                signalLooperStart.countDown();
                Looper.loop();
                Log.i(TAG, "GL thread end");
            }
        });
        this.mThread.start();
        try {
            signalLooperStart.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean isDirectDecodingMode() {
        return this.mRenderMode == RenderWay.DirectDecoding;
    }

    /**
     * Starts the looper and runs init on it. A surface given before open was kept as pending, and
     * it is applied now through the blocking setSurface.
     */
    public void open(final String panoOffset, RenderWay renderWay) {
        Log.i(TAG, "open: " + panoOffset);
        this.mOpened = true;
        this.mPanoOffset = panoOffset;
        this.mRenderMode = renderWay;
        this.mPlayerErrorCount = 0;

        initLooper();

        if (this.mPendingSurface != null) {
            this.setSurface(this.mPendingSurface, this.mPendingSecSurface);
        }
    }

    /**
     * Posts deInit and a looper quit, then joins the thread, so on return all player, recorder and
     * GL resources are gone. An unfinished recording is only released, and no complete callback
     * follows.
     */
    public void close() {
        Log.i(TAG, "close");

        if (!this.mOpened) {
            return;
        }

        if (this.mHandler != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deInit();
                    // Inside this runnable, myLooper is the pipeline's looper; quitting after
                    // deInit ends Looper.loop and lets the join return.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                }
            });
            try {
                this.mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.mHandler = null;
            this.mThread = null;
        }

        this.mOpened = false;
        this.mPanoOffset = null;
        this.mCurrentGyroMatrix = null;
        this.mLatestImageInfo = null;

        if (this.mOutRecordState != RecordState.Idle) {
            Log.e(TAG, "close image pipeline without stopping recorder, recorder file may corrupt!");
            this.mOutRecordState = RecordState.Idle;
        }
    }

    /**
     * GL mode returns the matrix of the last rendered frame. Direct mode asks the player's
     * SurfaceClient for its latest ImageInfo and caches it, and falls back to that cache when no
     * adapter exists.
     */
    public float[] getCurrentGyroMatrix() {
        if (!this.isDirectDecodingMode()) {
            return this.mCurrentGyroMatrix;
        }

        SurfaceClient.ImageInfo imageInfo;
        synchronized (this.mPlayerSyncObj) {
            if (this.mPlayerAdapter != null) {
                imageInfo = this.mPlayerAdapter.getSurfaceClient().getImageInfo();
                this.mLatestImageInfo = imageInfo;
            } else {
                imageInfo = this.mLatestImageInfo;
            }
        }
        return imageInfo != null? imageInfo.gyroMatrix : null;
    }

    /**
     * Replaces the player under the lock. In direct mode the player outputs to the caller's
     * surfaces; in GL mode it outputs to the SurfaceSpirit input surface. The error listener calls
     * this method again, so a failing player is rebuilt in place.
     */
    private void reInitPlayer() {
        synchronized (this.mPlayerSyncObj) {
            if (this.mPlayerAdapter != null) {
                Log.i(TAG, "reset player adapter");
                this.mPlayerAdapter.reset();
                this.mPlayerAdapter = null;
            }

            // Direct mode has nowhere to decode without an output surface; performSetSurface calls
            // this again once one arrives.
            if (this.isDirectDecodingMode() && this.mOutSurfaceLike == null) {
                Log.i(TAG, "surface not set, delay init player");
                return;
            }

            this.mPlayerAdapter = new PlayerAdapter();
            this.mPlayerAdapter.setErrorListener(new PlayerAdapter.ErrorListener() {
                @Override
                public void onError(final int err) {
                    // With PLAYER_MAX_RETRY_COUNT 5, counts 0 to 5 retry and count 6 reports, so
                    // seven errors in a row reach onPipelineError.
                    if (mPlayerErrorCount <= PLAYER_MAX_RETRY_COUNT) {
                        Log.e(TAG, "player met error, re-init");
                        ++mPlayerErrorCount;
                        reInitPlayer();
                        return;
                    }
                    Log.e(TAG, "player met error: " + err);
                    invokeCallback(new Runnable() {
                        @Override
                        public void run() {
                            mCallbacks.onPipelineError(ImagePipeline.this, -201, err, "");
                        }
                    });
                }
            }, this.mHandler);

            SurfaceLike surface;
            // A second surface is passed only in direct mode; in GL mode it stays null.
            SurfaceLike secSurface = null;
            if (this.isDirectDecodingMode()) {
                Log.i(TAG, "init player, direct render mode");
                surface = this.mOutSurfaceLike;
                secSurface = this.mSecOutSurfaceLike;
            } else {
                Log.i(TAG, "init player, gl render mode");
                surface = this.mSurfaceSpirit.getInputSurface();
            }

            PlayerAdapter.PlayerImpl playerImpl;
            // Any backend not listed here, including null, maps to ARPlayer.
            if (mPlayerBackend == PlayerBackend.ImageReaderPlayer) {
                playerImpl = PlayerAdapter.PlayerImpl.ImageReaderPlayer;
            } else if (mPlayerBackend == PlayerBackend.DualStreamPlayer) {
                playerImpl = PlayerAdapter.PlayerImpl.DualPlayer;
            } else if (mPlayerBackend == PlayerBackend.MediaCodecPlayer) {
                playerImpl = PlayerAdapter.PlayerImpl.InstaPlayer;
            } else {
                playerImpl = PlayerAdapter.PlayerImpl.ARPlayer;
            }
            // Reads the input format, fps and resolution as they stand now, so later changes to
            // them apply only at the next re-init.
            this.mPlayerAdapter.init(mContext, mLooper, playerImpl, this.mInputFormat, this.mInputVideoFps, mVideoWidth, mVideoHeight, surface, secSurface);
        }
    }

    /**
     * A new encoder per recording; its callbacks are delivered through mHandler and sent to the
     * onRecorder* methods.
     */
    private TextureEncoder createTextureEncoder() {
        return new TextureEncoder(new TextureEncoder.Callbacks() {
            @Override
            public void onError(int err) {
                onRecorderError(err);
            }

            @Override
            public void onComplete() {
                onRecorderComplete();
            }

            @Override
            public void onInfo(int infoType, int infoExtra, Object extraObj) {
                onRecorderInfoUpdate(infoType, infoExtra, extraObj);
            }
        }, this.mHandler);
    }

    /**
     * Runs on the looper before open() returns. In GL mode the SurfaceSpirit must exist first,
     * because reInitPlayer takes its input surface.
     */
    private void init() {
        if (!this.isDirectDecodingMode()) {
            Log.i(TAG, "init image capture");

            Log.i(TAG, "init surface spirit");
            this.mSurfaceSpirit = new SurfaceSpirit(mVideoWidth, this.mVideoHeight, new SurfaceSpirit.Callbacks() {
                @Override
                public void onTextureUpdate(SurfaceSpirit surfaceSpirit, final ARTexture texture) {
                    // Ignores callbacks from a SurfaceSpirit that is no longer current, for
                    // example one already released.
                    if (surfaceSpirit != mSurfaceSpirit) {
                        return;
                    }

                    // Posts only when no render is pending. Textures that arrive meanwhile are
                    // skipped, so the render rate is held to what the looper can keep up with.
                    if (!mTextureUpdated) {
                        mTextureUpdated = true;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                performTextureUpdate(texture);
                                // Cleared only after the render, so the next callback may post
                                // again.
                                mTextureUpdated = false;
                            }
                        });
                    }
                }
            }, null);

            this.reInitPlayer();
        } else {
            // Direct mode with no surface yet waits for setSurface, which starts the player
            // through performSetSurface.
            if (this.mOutSurfaceLike != null) {
                this.reInitPlayer();
            } else {
                Log.i(TAG, "surface not set currently, won't init player");
            }
        }
    }

    /**
     * Tears down in dependency order: the player stops producing first, the renderer is
     * deinitialised while the EGL core still exists, and the window surface goes before its core.
     * Clearing the output and pending surfaces means a later open needs a new setSurface.
     */
    private void deInit() {
        Log.i(TAG, "deInit");

        synchronized (this.mPlayerSyncObj) {
            if (this.mPlayerAdapter != null) {
                this.mPlayerAdapter.reset();
                this.mPlayerAdapter = null;
            }
        }

        // Any active recorder, including one in WaitingStop or Error, is released without waiting
        // for completion.
        if (this.mInnerRecordStatus != RecordStatus.Idle) {
            Log.w(TAG, "deInit: recorder status: " + this.mInnerRecordStatus);
            this.mRecorder.release();
            this.mRecorder = null;
            this.mInnerRecordStatus = RecordStatus.Idle;
        }

        if (this.mRenderer != null) {
            this.mRenderer.deInit();
            this.mRenderer = null;
        }

        if (this.mEglSurface != EGL10.EGL_NO_SURFACE) {
            this.mEglCore.destroyEglSurface(this.mEglSurface);
            this.mEglSurface = EGL10.EGL_NO_SURFACE;
        }
        if (this.mEglCore != null) {
            this.mEglCore.release();
            this.mEglCore = null;
        }

        if (this.mSurfaceSpirit != null) {
            this.mSurfaceSpirit.release();
            this.mSurfaceSpirit = null;
        }

        this.mOutSurfaceLike = null;
        this.mPendingSurface = null;

        this.mTextureUpdated = false;
    }

    /**
     * Marks the object released, so finalize does not run close again.
     */
    public void release() {
        Log.i(TAG, "release");
        if (this.mOpened) {
            close();
        }
        this.mReleased = true;
    }

    /**
     * Runs release if the caller never did, which closes the pipeline and joins its thread from
     * the finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        if (!this.mReleased) {
            release();
        }
        super.finalize();
    }

    /**
     * Direct mode has no renderer, so the value is only stored. In GL mode the change is posted to
     * the looper, so the pipeline must be open, and the renderer is rebuilt on the next frame.
     */
    public void updatePanoOffset(final String panoOffset) {
        Log.i(TAG, "update pano offset: " + panoOffset);
        if (this.isDirectDecodingMode()) {
            this.mPanoOffset = panoOffset;
            return;
        }

        // Two nulls count as equal, and an unchanged string is skipped. Old "a" with new null, or
        // old null with new "a", both post an update.
        if (panoOffset == null) {
            if (this.mPanoOffset == null) {
                return;
            }
        } else {
            if (this.mPanoOffset != null && panoOffset.equals(this.mPanoOffset)) {
                return;
            }
        }

        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPanoOffset = panoOffset;
                mRendererDirty = true;
            }
        });
    }

    /**
     * Without a callback handler the callback runs on the current thread, which for most callers
     * here is the pipeline looper.
     */
    private void invokeCallback(final Runnable runnable) {
        if (this.mCallbackHandler != null) {
            this.mCallbackHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Runs on the looper for each posted texture. The recorder gets the frame first, so recording
     * goes on even with no output surface. Then the EGL core is kept in step with the texture's
     * context, a window surface and renderer are created when needed, and the frame is drawn,
     * swapped and used for queued captures.
     */
    private void performTextureUpdate(final ARTexture texture) {
        if (this.mInnerRecordStatus == RecordStatus.Recording) {
            this.mRecorder.postFrame(texture);
        }

        if (this.mEglCore != null) {
            // Textures from a new shared context cannot be drawn with a core made for the old one,
            // so the surface and core are dropped and rebuilt below.
            if (this.mSharedEglContext != texture.eglContext) {
                Log.i(TAG, "egl context changed");
                if (this.mEglSurface != EGL10.EGL_NO_SURFACE) {
                    Log.i(TAG, "destroy old egl surface");
                    this.mEglCore.destroyEglSurface(this.mEglSurface);
                    this.mEglSurface = EGL10.EGL_NO_SURFACE;
                }

                Log.i(TAG, "release old egl core");
                this.mEglCore.release();
                this.mEglCore = null;
            }
        }

        if (this.mEglCore == null) {
            Log.i(TAG, "create egl core");
            this.mSharedEglContext = texture.eglContext;
            this.mEglCore = new EglCore(this.mSharedEglContext, false);
        }

        // True on the first frame after an output is set, or after performSetSurface destroyed the
        // old EGL surface.
        if (this.mOutSurfaceLike != null && this.mEglSurface == EGL10.EGL_NO_SURFACE) {
            // Output size comes from RendererBridge for the render mode and the input video
            // resolution.
            Resolution outputSize = RendererBridge.getOutputSize(this.mRenderMode, this.mVideoWidth, this.mVideoHeight, 0, this.mVideoHeight);
            this.mOutWidth = outputSize.width;
            this.mOutHeight = outputSize.height;
            Log.i(TAG, "output buffer size: " + this.mOutWidth + "x" + this.mOutHeight);

            Surface outSurface;
            // A SurfaceLike is either a plain Surface or a GL target, whose input surface is
            // created on demand.
            if (this.mOutSurfaceLike.isSurface()) {
                outSurface = this.mOutSurfaceLike.asSurface();
            } else {
                outSurface = this.mOutSurfaceLike.asGlTarget().ensureInputSurface();
            }
            // The buffer size is set before the EGL surface is made, so the window matches the
            // renderer's output size.
            JniUtils.setSurfaceBufferSize(outSurface, this.mOutWidth, this.mOutHeight);

            Log.i(TAG, "create egl surface");
            this.mEglSurface = this.mEglCore.createWindowSurface(outSurface);
            this.mEglCore.makeCurrent(this.mEglSurface, this.mEglSurface);

            // A new surface may have a different size, so the renderer is rebuilt for it.
            this.mRendererDirty = true;
        }

        if (this.mRendererDirty) {
            Log.i(TAG, "re-create renderer ");
            if (this.mRenderer != null) {
                Log.i(TAG, "deInit old renderer");
                this.mRenderer.deInit();
            }

            // Cleared before each rebuild. If init fails, -203 stays, and every later frame
            // returns below until a pano offset change or a new surface marks the renderer dirty
            // again.
            this.mPipelineError = 0;
            this.mRenderer = RendererBridge.createRenderer(
                    this.mRenderMode, this.mPanoOffset, ARTexture.Type.GLES2_OES == texture.type,
                    this.mOutWidth, this.mOutHeight,
                    false, this.mGyroType);

            final int retv = this.mRenderer.init();
            if (retv != 0) {
                Log.e(TAG, "failed init renderer: " + retv);
                this.mPipelineError = -203;

                this.invokeCallback(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onPipelineError(ImagePipeline.this, mPipelineError, retv, "init renderer");
                    }
                });
            }

            this.mRendererDirty = false;
        }

        // Stops drawing after a failed renderer init; the recorder has already received this
        // frame.
        if (this.mPipelineError != 0) {
            return;
        }

        // With no output surface nothing is drawn, the gyro matrix is not updated, and capture
        // requests stay queued.
        if (this.mEglSurface != EGL10.EGL_NO_SURFACE) {
            this.mEglCore.makeCurrent(this.mEglSurface, this.mEglSurface);
            this.mRenderer.render(texture.textureId, texture.matrix, texture.gyroMatrix);
            this.mEglCore.swapBuffers(this.mEglSurface);

            // For a GL target the pixels are in the buffer just swapped; the GlTextureFrame only
            // carries its size, and the bundle carries the frame's gyro matrix.
            if (this.mOutSurfaceLike.isGlTarget()) {
                Bundle bundle = new Bundle();
                bundle.putFloatArray("gyroMatrix", texture.gyroMatrix);
                this.mOutSurfaceLike.asGlTarget().putFrame(new GlTextureFrame(this.mOutWidth, this.mOutHeight),
                        texture.timestampNsSysClock, bundle);
            }

            this.mCurrentGyroMatrix = texture.gyroMatrix;

            ImageCaptureParam capture;
            // Serves every pending request with this same texture, each one through its own
            // renderer.
            while ((capture = this.mImageCaptureRequests.poll()) != null) {
                this.performImageCapture(texture, capture);
            }
        }
    }

    /**
     * Draws the texture into an offscreen target of the requested size, upside down so that the
     * rows read back top row first, and writes them as a JPEG.
     */
    private void performImageCapture(ARTexture texture, ImageCaptureParam param) {
        FboTarget target = new FboTarget(param.width, param.height);
        // A separate renderer is used, so the on-screen renderer's size and target stay untouched.
        RendererBridge renderer = RendererBridge.createRenderer(this.mRenderMode, this.mPanoOffset,
                ARTexture.Type.GLES2_OES == texture.type, param.width, param.height, true, this.mGyroType);
        int retv = renderer.init();
        if (retv == 0) {
            renderer.setTargetFb(target.getFramebuffer());
            target.bind();
            renderer.render(texture.textureId, texture.matrix, texture.gyroMatrix);
            // Four bytes per RGBA pixel, so a 1920x960 capture needs 1920*960*4 = 7,372,800 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(param.width * param.height * 4);
            GLES20.glReadPixels(0, 0, param.width, param.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            target.unbind();
            // Row stride is width*4 because glReadPixels packed the rows tightly.
            retv = ImageUtils.compressToJpeg(pixels, param.width, param.height, param.width * 4, param.path);
            renderer.deInit();
        }
        // The target is always released, but the renderer is deinitialised only if its init
        // succeeded.
        target.release();
        // A failed capture is only logged; the caller gets no callback for it.
        if (retv != 0) {
            Log.e(TAG, "capture image failed: " + retv + ", path: " + param.path);
            return;
        }
        this.performImageCaptured(param.width, param.height, param.quality, param.path);
    }

    private void performImageCaptured(final int width, final int height, final int quality, final String path) {
        this.invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onPipelineImageCaptured(ImagePipeline.this, width, height, quality, path);
            }
        });
    }

    /**
     * Runs on the looper for setSurface. An unchanged pair does nothing. In GL mode only the EGL
     * surface is dropped, and the next frame builds one on the new output. In direct mode the
     * player is rebuilt on the new surfaces, or stays down when the main one is null.
     */
    private void performSetSurface(final SurfaceLike surfaceLike, final SurfaceLike secSurfaceLike) {
        Log.i(TAG, "perform set surface: " + (surfaceLike != null ? surfaceLike.toString() : "null"));
        Log.i(TAG, "perform set second surface: " + (secSurfaceLike != null ? secSurfaceLike.toString() : "null"));

        // Both surfaces must match for the call to be ignored; a change in either one alone still
        // rebuilds.
        if (SurfaceLike.isSameObject(this.mOutSurfaceLike, surfaceLike) && SurfaceLike.isSameObject(this.mSecOutSurfaceLike, secSurfaceLike)) {
            Log.i(TAG, "surface not changed: " + this.mOutSurfaceLike + ",  " + surfaceLike);
            Log.i(TAG, "second surface not changed: " + this.mSecOutSurfaceLike + ",  " + secSurfaceLike);
            return;
        }

        this.mOutSurfaceLike = surfaceLike;
        this.mSecOutSurfaceLike = secSurfaceLike;
        if (!this.isDirectDecodingMode()) /*gl render mode */ {
            Log.i(TAG, "gl render mode, outSurface: " + this.mOutSurfaceLike + ", egl surface: " + this.mEglSurface);
            if (this.mEglSurface != EGL10.EGL_NO_SURFACE) {
                Log.i(TAG, "destroy old egl surface");
                this.mEglCore.destroyEglSurface(this.mEglSurface);
                this.mEglSurface = EGL10.EGL_NO_SURFACE;
            }
        } else { // direct render mode
            synchronized (this.mPlayerSyncObj) {
                if (this.mPlayerAdapter != null) {
                    this.mPlayerAdapter.reset();
                    this.mPlayerAdapter = null;
                }
            }

            if (this.mOutSurfaceLike != null) {
                this.reInitPlayer();
            }
        }
    }

    /**
     * Read when a renderer or encoder is created, so it applies at the next rebuild or recording.
     */
    public void setGyroType(GyroType gyroType) {
        this.mGyroType = gyroType;
    }

    /**
     * These input settings are read when the player is built, so set them before open().
     */
    public void setInputFormat(String format) {
        this.mInputFormat = format;
    }

    public void setInputFps(double fps) {
        this.mInputVideoFps = fps;
    }

    /**
     * The resolution also sizes the SurfaceSpirit and the output buffer in GL mode.
     */
    public void setInputWideoResolution(int w, int h) {
        this.mVideoWidth = w;
        this.mVideoHeight = h;
    }

    /**
     * Input is dropped silently while no player exists: before open, in direct mode before a
     * surface is set, or between a reset and a re-init.
     */
    public void putImage(ImageData imageData) {
        synchronized (this.mPlayerSyncObj) {
            if (this.mPlayerAdapter != null) {
                this.mPlayerAdapter.putInput(imageData);
            }
        }
    }

    public void putSecImage(ImageData imageData) {
        synchronized (this.mPlayerSyncObj) {
            if (this.mPlayerAdapter != null) {
                this.mPlayerAdapter.putSecInput(imageData);
            }
        }
    }

    /**
     * Forwards only while a recording started with an outside audio source. The posted runnable
     * checks the looper-side status again, because the encoder may not have started yet or may
     * already be stopping.
     */
    public void putAudio(final AudioData audioData) {
        if (!this.mOpened) {
            return;
        }
        if (this.mOutRecordState != RecordState.Started) {
            return;
        }
        if (this.mAudioSourceType != AudioSourceType.OutsideSource) {
            return;
        }
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInnerRecordStatus != RecordStatus.Recording) {
                    return;
                }
                mRecorder.putAudioData(audioData);
            }
        });
    }

    /**
     * Same as passing a null second surface.
     */
    public void setSurface(Object surface) {
        setSurface(surface, null);
    }

    /**
     * Before open the surfaces are kept as pending. After open this blocks until the looper has
     * applied them, so it must not be called on the pipeline thread, including inline callbacks
     * there, or the wait never ends.
     */
    public void setSurface(Object surface, Object secondSurface) {
        final SurfaceLike surfaceLike = SurfaceLike.createNullableObject(surface);
        final SurfaceLike secSurfaceLike = SurfaceLike.createNullableObject(secondSurface);

        Log.i(TAG, "set " + "(" + (surfaceLike != null ? surfaceLike.toString() : "null") + ")");
        Log.i(TAG, "set " + "sec(" + (secSurfaceLike != null ? secSurfaceLike.toString() : "null") + ")");

        if (!this.mOpened) {
            Log.i(TAG, "pending set surface: " + surface);
            this.mPendingSurface = surfaceLike;
            this.mPendingSecSurface = secSurfaceLike;
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                performSetSurface(surfaceLike, secSurfaceLike);
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read when a recording starts, and only when the RecordParam has no audio; it then turns on
     * InnerRecorder audio.
     */
    @Deprecated
    public void enableRecordAudio(boolean enable) {
        this.mHintRecordAudio = enable;
    }

    /**
     * Order and mode problems throw here on the caller's thread; the encoder is set up later on
     * the looper.
     */
    public void startRecordVideo(final RecordParam recordParam, final String path) {
        Log.i(TAG, "start record");

        if (this.isDirectDecodingMode()) {
            throw new RuntimeException("Direct Render Mode, not support to record encoded video");
        }

        if (!this.mOpened) {
            throw new IllegalStateException("start record video: image pipeline not open");
        }

        if (this.mOutRecordState != RecordState.Idle) {
            throw new IllegalStateException("start record: state: " + this.mOutRecordState);
        }

        this.mOutRecordState = RecordState.Started;

        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // If an earlier recording is still in WaitingStop or Error, this start is dropped
                // with a log, while the caller-side state stays Started.
                if (mInnerRecordStatus != RecordStatus.Idle) {
                    Log.e(TAG, "start record: Record status: " + mInnerRecordStatus);
                    return;
                }

                // The check ignores case, so a path starting with "RTSP" or "rtmp" both count as a
                // live stream.
                boolean pushLiveStream = path.toLowerCase().startsWith("rtmp") || path.toLowerCase().startsWith("rtsp");
                mRecordFile = path;
                mRecorder = createTextureEncoder();
                mRecorder.setInput(mPanoOffset, false, mGyroType);
                mRecorder.setOutput(recordParam.fps, recordParam.width, recordParam.height, recordParam.bitrate,
                        recordParam.format, recordParam.renderWay, path, pushLiveStream);
                if (recordParam.hasAudio) {
                    if (recordParam.outsideAudioSource) {
                        Log.i(TAG, "record with outside audio source, channels=" + recordParam.channels + ", sampleRate=" + recordParam.sampleRate + ", csd size=" + recordParam.csd.length);
                        mRecorder.setAudioInfo(recordParam.channels, recordParam.sampleRate, recordParam.csd, 0, recordParam.csd.length);
                        mAudioSourceType = AudioSourceType.OutsideSource;
                    } else {
                        Log.i(TAG, "record with inner audio recorder, channels=" + recordParam.channels + ", sampleRate=" + recordParam.sampleRate);
                        mRecorder.setAudioRecordParam(recordParam.channels, recordParam.sampleRate, recordParam.audioBitrate);
                        mAudioSourceType = AudioSourceType.InnerRecorder;
                    }
                } else if (mHintRecordAudio) {
                    mAudioSourceType = AudioSourceType.InnerRecorder;
                } else {
                    mAudioSourceType = AudioSourceType.None;
                }

                // true makes the encoder record audio itself; an outside source instead feeds it
                // through putAudio.
                mRecorder.start(mAudioSourceType == AudioSourceType.InnerRecorder);
                mInnerRecordStatus = RecordStatus.Recording;
            }
        });
    }

    /**
     * Caller-side state goes Idle at once, but the encoder stops on the looper and the end is
     * reported later through onPipelineRecordComplete.
     */
    public void stopRecordVideo() {
        Log.i(TAG, "stop record");

        if (!this.mOpened) {
            throw new IllegalStateException("start record video: image pipeline not open");
        }

        if (this.mOutRecordState != RecordState.Started) {
            throw new IllegalStateException("stop record video: state: " + this.mOutRecordState);
        }

        this.mOutRecordState = RecordState.Idle;
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A start that was dropped, or an encoder in Error, has nothing to stop, so the
                // status is left as it is.
                if (mInnerRecordStatus != RecordStatus.Recording) {
                    Log.w(TAG, "stop record: current status: " + mInnerRecordStatus);
                    return;
                }
                mRecorder.stop();
                mInnerRecordStatus = RecordStatus.WaitingStop;
            }
        });
    }

    /**
     * Blocks until the looper has released any recorder in a non-Idle state and deleted its file,
     * so it must not be called on the pipeline thread. This is the way out of the Error state.
     */
    public void resetRecord() {
        Log.i(TAG, "reset record");
        if (!this.mOpened) {
            Log.i(TAG, "reset record: image pipeline not open");
            return;
        }

        this.mOutRecordState = RecordState.Idle;

        CountDownLatch latch = new CountDownLatch(1);
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInnerRecordStatus == RecordStatus.Idle) {
                    Log.w(TAG, "reset record, is idle status");
                    latch.countDown();
                    return;
                }

                if (mInnerRecordStatus == RecordStatus.Recording || mInnerRecordStatus == RecordStatus.WaitingStop) {
                    Log.w(TAG, "reset record when recorder not complete(status:" + mInnerRecordStatus + "), record file will removed");
                }

                mRecorder.release();
                mRecorder = null;

                new File(mRecordFile).delete();
                mRecordFile = null;

                mInnerRecordStatus = RecordStatus.Idle;
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "reset record complete");
    }

    /**
     * Honoured only after stopRecordVideo; completion in any other status is ignored.
     */
    private void onRecorderComplete() {
        Log.i(TAG, "on recorder complete");

        if (this.mInnerRecordStatus != RecordStatus.WaitingStop) {
            Log.i(TAG, "on recorder complete, status: " + this.mInnerRecordStatus);
            return;
        }

        this.mRecorder.release();
        this.mRecorder = null;
        this.mRecordFile = null;

        this.mInnerRecordStatus = RecordStatus.Idle;

        this.invokeCallback(new Runnable() {
            @Override
            public void run() {
                 mCallbacks.onPipelineRecordComplete(ImagePipeline.this);
            }
        });
    }

    /**
     * Sets Error from any status. Frames are then no longer posted, and new starts are dropped
     * until resetRecord or close.
     */
    private void onRecorderError(final int err) {
        Log.i(TAG, "on recorder error: " + err);
        this.mInnerRecordStatus = RecordStatus.Error;

        this.invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onPipelineRecordError(ImagePipeline.this, err);
            }
        });
    }

    /**
     * Info is forwarded only while recording, so updates that come after stop or an error are
     * dropped.
     */
    private void onRecorderInfoUpdate(final int infoType, final int infoExtra, final Object extraObj) {
        if (this.mInnerRecordStatus != RecordStatus.Recording) {
            return;
        }
        this.invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onPipelineInfo(infoType, infoExtra, extraObj);
            }
        });
    }

    /**
     * Only queues the request. It is served on the looper after the next frame that reaches an
     * output surface, and requests are not merged, so two calls make two files.
     */
    public void captureImage(int width, int height, int quality, String path) {
        Log.i(TAG, "capture image, width: " + width + ", height: " + height);
        if (this.isDirectDecodingMode()) {
            throw new RuntimeException("Direct Render Mode, not support to capture image");
        }
        if (!this.mOpened) {
            throw new RuntimeException("capture image: image pipeline not open");
        }

        this.mImageCaptureRequests.add(new ImageCaptureParam(width, height, quality, path));
    }

    /**
     * Size-only frame handed to a GL target; the image itself is already on that target's input
     * surface.
     */
    private static class GlTextureFrame extends SelfRenderableFrame {
        private boolean mReleased;

        public GlTextureFrame(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * A second release returns -232. release(false) is logged but still marks the frame
         * released and returns 0.
         */
        @Override
        protected int onRelease(boolean render) {
            if (this.mReleased) {
                Log.e(TAG, "GlTextureFrame already released");
                return -232; // already released
            }

            if (!render) {
                Log.e(TAG, "BAD OPERATION: GlTextureFrame not support release(render=false)!");
                /* go through */
            }

            this.mReleased = true;

            return 0; // success
        }
    }
}
