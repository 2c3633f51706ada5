/*
 * Runs a dedicated GL thread with its own Looper and EGL context, exposes a GlTarget as the input
 * that producers render into, and redraws each produced frame into an offscreen framebuffer
 * texture that is handed to a callback. The constructor starts the thread and blocks on a latch
 * until initGL has made the context current, created the GlTarget and built the renderer and FBO,
 * so getInputSurface is usable as soon as construction returns. Each frame leaves the GlTarget
 * callback, is reposted onto the GL handler, is drawn into the FBO by onFrameUpdated and is
 * wrapped in an ARTexture. release queues teardown on the same thread, quits the Looper and joins
 * the thread.
 */
package com.melsatra.arcompose;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.ShadowTexture;
import com.melsatra.nativeutils.Log;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Provides a {@link GlTarget} as input surface; every frame rendered to it is drawn on an own GL thread
 * into an FBO texture, which is delivered through {@link Callbacks}.
 */
public class SurfaceSpirit {
    public static final String TAG = "SurfaceSpirit";

    // gl resource
    private EglCore mEglCore;
    private Thread mGLThread;
    private Handler mGLHandler;
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private GlTarget mGlTarget;

    private Renderer mRenderer;
    private FboTarget mFboTarget;
    private int mWidth;
    private int mHeight;
    private boolean mReleased;
    private long mEGLContextNativeHandle;

    // from other thread
    private Callbacks mCallbacks;
    private SurfaceLike mInputSurface;
    private Handler mCallbacksHandler;
    private static final float[] IDENTITY_MATRIX = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    public interface Callbacks {
        void onTextureUpdate(SurfaceSpirit spirit, ARTexture texture);
    }

    /**
     * callback on GLHandler if callbackHandler is NULL, or callback on the given handler if callbackHandler is not NULL
     */
    public SurfaceSpirit(int width, int height, Callbacks callbacks, Handler callbackHandler) {
        mWidth = width;
        mHeight = height;
        mCallbacks = callbacks;
        mCallbacksHandler = callbackHandler;

        // The GL thread counts this down once initGL finishes, so the constructor cannot return
        // before mGLHandler and mInputSurface are assigned.
        final CountDownLatch latch = new CountDownLatch(1);
        mGLThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "GL thread start");
                Thread.currentThread().setName(TAG);
                Looper.prepare();
                mGLHandler = new Handler(Looper.myLooper());
                initGL();
                latch.countDown();
                Looper.loop();  // return when quit
                Log.i(TAG, "GL thread end");
            }
        });
        mGLThread.start();
        try {
            latch.await();  // wait for init completed
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * releases the GL resources and stops the GL thread, waiting until it has ended
     */
    public void release() {
        // Teardown runs on the GL thread because the EGL context is current only there. Quitting
        // the Looper afterwards lets run() return, so the join below completes.
        mGLHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseGL();
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        });
        try {
            mGLThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mReleased = true;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            release();
        }
        super.finalize();
    }

    /**
     * @return valid since init completed and before release called
     */
    public SurfaceLike getInputSurface() {
        return mInputSurface;
    }

    private void recreateRenderer() {
        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }
        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }
        mRenderer = new DefaultTexRenderer(TextureType.GL2_2D, mWidth, mHeight, false);
        if (mRenderer.init() != 0) {
            throw new RuntimeException("Renderer init failed");
        }
        // The renderer draws into the FBO's framebuffer, so each render lands in the FBO texture
        // that is later handed to callers.
        mFboTarget = new FboTarget(mWidth, mHeight);
        mFboTarget.bind();
        mRenderer.setTargetFb(mFboTarget.getFramebuffer());
        Log.i(TAG, "renderer created");
    }

    // called on gl thread
    private void initGL() {
        mEglCore = new EglCore(EGL10.EGL_NO_CONTEXT, false);
        // The 1x1 pbuffer exists only so the context can be made current; real output goes into
        // the FBO, so its size does not matter.
        mEglSurface = mEglCore.createOffscreenSurface(1, 1);
        mEglCore.makeCurrent(mEglSurface, mEglSurface);

        mGlTarget = new GlTarget();
        mGlTarget.setOnFrameRenderCallback(new GlTarget.OnFrameRenderCallback() {
            @Override
            public void onFrameRender(final GlTarget glTarget, final ShadowTexture shadowTexture) {
                // Work is reposted to the GL handler so rendering always runs on the thread where
                // the EGL context, renderer and FBO are current, whatever thread invokes this
                // callback.
                mGLHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFrameUpdated(glTarget, shadowTexture);
                    }
                });
            }
        });
        mInputSurface = SurfaceLike.createNullableObject(mGlTarget);

        mEGLContextNativeHandle = JniUtils.getCurrentEglContextNativeHandle();

        recreateRenderer();
    }

    private void releaseGL() {
        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }
        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }
        if (mGlTarget != null) {
            mGlTarget.release();
            mGlTarget = null;
        }

        mEglCore.destroyEglSurface(mEglSurface);
        mEglSurface = EGL10.EGL_NO_SURFACE;
        mEglCore.release();
        mEglCore = null;
    }

    // called on gl thread
    private void onFrameUpdated(GlTarget glTarget, ShadowTexture shadowTexture) {
        // Frames queued before releaseGL cleared mGlTarget compare unequal here and are dropped
        // without touching freed resources.
        if (mGlTarget != glTarget) {
            // released or recreated
            return;
        }
        // original texture
        int texId = shadowTexture.acquire();
        // A zero id means no texture could be acquired for this frame, so nothing is rendered or
        // delivered.
        if (texId == 0) {
            return;
        }
        float[] gyroMatrix = shadowTexture.getOpaqueObject().getFloatArray("gyroMatrix");
        // process texture
        mFboTarget.bind();
        mRenderer.render(texId, IDENTITY_MATRIX, null);
        // release texture
        shadowTexture.insertGlSyncAndRelease();
        // glFinish blocks until the draw into the FBO has completed, so the texture is fully
        // written before another thread or context reads it. The ARTexture built next carries the
        // same FBO texture id on every frame, along with this thread's EGL context, its native
        // handle and the frame's original pts.
        GLES20.glFinish();

        // process result
        final ARTexture texture = new ARTexture(
                mFboTarget.getTexture(),
                ARTexture.Type.GLES2_2D,
                ARTexture.IDENTITY_MATRIX,
                gyroMatrix,
                mEglCore.getEGLContext(),
                mEGLContextNativeHandle,
                shadowTexture.getOriginPts());
        // Without a handler the callback runs synchronously on the GL thread, and the next queued
        // frame waits until it returns.
        if (mCallbacksHandler != null) {
            mCallbacksHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onTextureUpdate(SurfaceSpirit.this, texture);
                }
            });
        } else {
            // no handler for result, use current gl thread to callback
            mCallbacks.onTextureUpdate(this, texture);
        }
    }
}
