/*
 * Runs an Insta360PanoRenderer on a private GL thread. It draws either into a window EGL surface
 * made from the given Surface or, when that Surface is null, into an offscreen one, with an
 * FboTarget of the frame size kept alongside. The constructor starts a Looper thread and blocks
 * until its Handler exists; every GL action after that is posted through runOnGLThread, so actions
 * run in the order they were called. setRenderer must come first: it builds the EGL context,
 * surface and FBO once, then starts the renderer and draws a first frame. The render variants,
 * capture and resizing all dereference what it sets up, and destroy tears down the renderer, the
 * EGL objects and the looper.
 */
package com.melsatra.insta360.export.offscreen;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.melsatra.arcompose.EglCore;
import com.melsatra.arcompose.FboTarget;
import com.melsatra.arcompose.JniUtils;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.util.CaptureScreenCallback;
import com.melsatra.nativeutils.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.util.ScreenGrab;

public class RenderSurface {
    static final String TAG = "RenderSurface";

    /**
     * Frame size in pixels, passed to the renderer and used for the FBO and for capture reads;
     * onSurfaceSizeChanged rewrites it on the GL thread.
     */
    protected int mWidth;
    protected int mHeight;
    /**
     * 渲染到的Surface。
     *
     * 非空时创建窗口EGL Surface；
     * 为null时使用离屏渲染。
     */
    private Surface mSurface;
    private EglCore mEglCore;
    /**
     * Set to EGL_NO_CONTEXT in the constructor and never changed, so init creates a context that
     * shares with nothing.
     */
    private EGLContext mSharedContext;
    /**
     * Starts as EGL_NO_SURFACE; releaseSurface destroys the surface only when it differs from this
     * value.
     */
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private FboTarget mFboTarget;
    /**
     * Read right after makeCurrent in init; it stays zero until setRenderer has run on the GL
     * thread.
     */
    private long mEGLContextNativeHandle;
    /**
     * Assigned on the GL thread before the constructor returns, because the constructor waits on a
     * latch that the thread counts down after creating it.
     */
    private Handler mHandler;
    private boolean mIsOffscreenMode;//是否离屏渲染
    private Insta360PanoRenderer mRenderer;

    private Thread mThread;
    /**
     * Guards init, so a later setRenderer swaps the renderer without rebuilding the EGL state.
     */
    private boolean mInitialized = false;
    private boolean mReleased;

    private Semaphore mSemaphore = new Semaphore(0);

    public RenderSurface(Surface surface, int width, int height) {
        mWidth = width;
        mHeight = height;
        mSurface = surface;
        mSharedContext = EGL10.EGL_NO_CONTEXT;
        // If the wait is interrupted, the constructor returns anyway, possibly with mHandler still
        // null; runOnGLThread then drops every task.
        final CountDownLatch latch = new CountDownLatch(1);
        // GL thread with its own Looper; all GL work is posted to it through mHandler
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(TAG);
                Log.i(TAG, "GL thread start : " + Thread.currentThread().getName());
                Looper.prepare();
                mHandler = new Handler(Looper.myLooper());
                latch.countDown();
                // Blocks here running posted tasks until releaseLooper quits this looper.
                Looper.loop();
                Log.i(TAG, "GL thread end");
            }
        });
        mThread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public Handler getGLHandler() {
        return mHandler;
    }

    public EGLContext getEGLContext() {
        return mEglCore.getEGLContext();
    }

    public long getEGLContextNativeHandle() {
        return mEGLContextNativeHandle;
    }

    /**
     * Setup is posted, so it runs after any earlier posted work, and this call returns before it
     * happens.
     */
    public void setRenderer(final Insta360PanoRenderer renderer) {

        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                setRendererAndInit(renderer);
            }
        });
    }

    /**
     * Must run on the GL thread: init makes the context current there, and every renderer call
     * below takes its GL object from whatever context is current.
     */
    private void setRendererAndInit(final Insta360PanoRenderer renderer) {

        mRenderer = renderer;
        if (!mInitialized) {
            init();
            mInitialized = true;//一次即可
        }

        EGL10 currentEgl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = currentEgl.eglGetCurrentContext();

        // Renderer lifecycle order: resume, surface created with -1 sizes, size set to mWidth x
        // mHeight, then one frame drawn at once.
        mRenderer.onResume();

        mRenderer.onRenderSurfaceCreated(null, (GL10) eglContext.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((GL10) eglContext.getGL(), mWidth, mHeight);
        mRenderer.onRenderFrame((GL10) eglContext.getGL());
    }

    public void onSurfaceSizeChanged(final int width, final int height) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                mWidth = width;
                mHeight = height;
                // The FBO is resized before the renderer learns the new size, so the next frame
                // targets a buffer of matching size.
                mFboTarget.resize(width, height);
                EGL10 currentEgl = (EGL10) EGLContext.getEGL();
                EGLContext eglContext = currentEgl.eglGetCurrentContext();
                mRenderer.onRenderSurfaceSizeChanged((GL10) eglContext.getGL(), mWidth, mHeight);
            }
        });
    }

    public void setRenderToScreen(final boolean renderToScreen) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (renderToScreen) {
                    // 0 selects the default framebuffer, the current EGL surface; otherwise
                    // post-processing writes into the FBO that capture reads from.
                    mRenderer.getPostProcessingManager().setTargetFb(0);
                } else {
                    mRenderer.getPostProcessingManager().setTargetFb(mFboTarget.getFramebuffer());
                }
            }
        });
    }

    private void init() {
        if (mEglCore == null) {
            Log.i(TAG, "create egl context");
            mEglCore = new EglCore(mSharedContext, false);
        }

        // With no Surface, a 1x1 offscreen EGL surface only lets the context be made current; the
        // real frame size lives in the FBO and the renderer.
        if (mSurface != null) {
            mEglSurface = mEglCore.createWindowSurface(mSurface);
            mIsOffscreenMode = false;
            Log.i(TAG, "create  egl surface createWindowSurface");
        } else {
            Log.i(TAG, "create  egl surface createOffscreenSurface");
            mEglSurface = mEglCore.createOffscreenSurface(1, 1);
            mIsOffscreenMode = true;
        }

        mEglCore.makeCurrent(mEglSurface, mEglSurface);
        // Queried only after makeCurrent, because it reads the context current on this thread.
        mEGLContextNativeHandle = JniUtils.getCurrentEglContextNativeHandle();
        mFboTarget = new FboTarget(mWidth, mHeight);
    }

    public void resetSurface(final Surface surface) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // A null Surface keeps the existing EGL surface and only makes it current again.
                mSurface = surface;
                if (mSurface != null) {
                    mEglSurface = mEglCore.createWindowSurface(mSurface);
                    mIsOffscreenMode = false;
                    android.util.Log.i(TAG, "create  egl surface createWindowSurface");
                }
                mEglCore.makeCurrent(mEglSurface, mEglSurface);
            }
        });
    }

    public FboTarget getFboTarget() {
        return mFboTarget;
    }

    public void destroy() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                releaseGL();
            }
        });
    }

    private void releaseRenderer() {
        if (mRenderer != null) {
            mRenderer.onPause();
            mRenderer.onDestroy();
            mRenderer.onRenderSurfaceDestroyed(null);
            setRendererNull();
        }
    }

    private void setRendererNull() {
        mRenderer = null;
    }

    public void releaseGLSurface() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Leaves the context and FBO alive; resetting mEglSurface to EGL_NO_SURFACE makes
                // releaseSurface skip it later.
                mEglCore.destroyEglSurface(mEglSurface);
                mEglSurface = EGL10.EGL_NO_SURFACE;
            }
        });
    }


    private void releaseSurface() {

        // Each resource is nulled or reset once freed, so a repeated call skips it.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEglCore.destroyEglSurface(mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }
    }

    /**
     * Renderer callbacks run first, while the context still exists, then the GL objects go, then
     * the looper.
     */
    private void releaseGL() {
        releaseRenderer();
        releaseSurface();
        releaseLooper();
    }

    private void releaseLooper() {
        // Reached through destroy on the GL thread, so myLooper is the GL looper; quitting drops
        // tasks still queued and makes later posts fail.
        Looper l = Looper.myLooper();
        if (l != null) {
            l.quit();
        }

        // a thread cannot wait for its own end
        if (Thread.currentThread() != mThread) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mReleased = true;
    }

    public void render() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onRender();
            }
        });
    }

    /**
     * Blocks the caller for at most 1500 ms; on timeout or interrupt it returns with no signal, so
     * the frame may still be pending.
     */
    public void renderAndWaitEnd() {
        final CountDownLatch done = new CountDownLatch(1);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onRender();
                done.countDown();
            }
        });
        try {
            done.await(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void renderAndSwapBuffers() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onRender();
                if (mEglCore != null && mEglSurface != null) {
                    mEglCore.swapBuffers(mEglSurface);
                }
            }
        });
    }

    /**
     * Like renderAndWaitEnd, but swaps the EGL surface before releasing the waiter, so a return
     * within 1500 ms means the frame has also been swapped.
     */
    public void renderAndSwapBuffersAndWaitEnd() {
        final CountDownLatch done = new CountDownLatch(1);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onRender();
                if (mEglCore != null && mEglSurface != null) {
                    mEglCore.swapBuffers(mEglSurface);
                }
                done.countDown();
            }
        });

        try {
            done.await(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public Insta360PanoRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * glFinish blocks until all drawing completes, which is what lets the waiting variants treat
     * the latch as the end of the frame.
     */
    private void onRender() {
        EGL10 currentEgl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = currentEgl.eglGetCurrentContext();
        mRenderer.onRenderFrame((GL10) eglContext.getGL());
        GLES20.glFinish();
    }

    /**
     * Null tasks, and every task posted while the handler is missing, are dropped without notice.
     */
    private void runOnGLThread(Runnable r) {
        if (mHandler != null && r != null) {
            mHandler.post(r);
        }
    }

    /**
     * Clears GL tasks that are queued but not yet started, including pending renders and teardown.
     */
    public void removeAllMessages() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads mWidth x mHeight pixels from the origin of the bound FBO and passes the Bitmap to the
     * callback on the GL thread; the FBO stays bound until the callback returns.
     */
    public void capture(final CaptureScreenCallback callback) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                mFboTarget.bind();
                Bitmap bitmap = ScreenGrab.getPixelsFromBuffer(0,0, mWidth, mHeight);
                if (callback != null) {
                    callback.onCapture(bitmap);
                }
                mFboTarget.unbind();
            }
        });

    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

}
