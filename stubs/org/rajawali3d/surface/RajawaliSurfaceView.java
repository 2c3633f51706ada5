// Stand-in for the 3D engine's (modified Rajawali fork) surface view. It has no GL context: a
// plain Java thread stands for the GL thread and runs the renderer's surface callbacks, queued
// events and frames, in real time.
package org.rajawali3d.surface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;

import org.rajawali3d.renderer.RajawaliRenderer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A view that drives a renderer: once attached and sized (the display's size while layout has
 * given it none) it creates and sizes the renderer's surface on its render thread, draws a
 * frame each time the renderer asks, and destroys the surface when detached.
 */
public class RajawaliSurfaceView extends SurfaceView implements IRajawaliSurface {

    private static final String TAG = "RajawaliSurfaceView";
    private static final AtomicInteger sCount = new AtomicInteger();

    /** Frames when the renderer asks for them (at its frame rate). */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    /** Frames all the time; here too at the renderer's frame rate. */
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private final AtomicBoolean mFramePending = new AtomicBoolean();
    private ExecutorService mRenderThread;
    private RajawaliRenderer mRenderer;
    private double mFrameRate = 60;
    private int mRenderMode = RENDERMODE_WHEN_DIRTY;
    private boolean mAttached;
    private boolean mSurfaceCreated;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    public RajawaliSurfaceView(Context context) {
        super(context);
    }

    public RajawaliSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFrameRate(double frameRate) {
        mFrameRate = frameRate;
        if (mRenderer != null) {
            mRenderer.setFrameRate(frameRate);
        }
    }

    /**
     * The mode is only stored and never read: frames come only from requestRenderUpdate, whereas a
     * GLSurfaceView in continuous mode redraws on its own.
     */
    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    public void setSurfaceRenderer(RajawaliRenderer renderer) {
        mRenderer = renderer;
        renderer.setFrameRate(mFrameRate);
        renderer.setRenderSurface(this);
        mSurfaceCreated = false;
        if (mAttached) {
            updateSurface(getWidth(), getHeight());
        }
    }

    @Override
    public synchronized void queueEvent(final Runnable r) {
        if (mRenderThread == null) {
            final int number = sCount.incrementAndGet();
            mRenderThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "GLThread " + number);
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        mRenderThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    // A throwable from a queued task is logged and the thread runs on, whereas one
                    // thrown on a GLSurfaceView's GL thread ends the app.
                    Log.e(TAG, "render thread", t);
                }
            }
        });
    }

    @Override
    public void requestRenderUpdate() {
        final RajawaliRenderer renderer = mRenderer;
        if (renderer == null || !mFramePending.compareAndSet(false, true)) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mFramePending.set(false);
                // The renderer gets a null GL object and no GL context is current, unlike a
                // GLSurfaceView, which draws through its own context.
                renderer.onRenderFrame(null);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        updateSurface(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mAttached && w > 0 && h > 0) {
            updateSurface(w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        final RajawaliRenderer renderer = mRenderer;
        if (renderer != null && mSurfaceCreated) {
            mSurfaceCreated = false;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.onRenderSurfaceDestroyed(null);
                }
            });
        }
        synchronized (this) {
            if (mRenderThread != null) {
                mRenderThread.shutdown();
                mRenderThread = null;
            }
        }
        super.onDetachedFromWindow();
    }

    private void updateSurface(int width, int height) {
        final RajawaliRenderer renderer = mRenderer;
        if (renderer == null) {
            return;
        }
        if (width <= 0 || height <= 0) {
            // Before layout the display's size is used, whereas a GLSurfaceView reports only the
            // real size of its window surface.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        final boolean create = !mSurfaceCreated;
        if (!create && width == mSurfaceWidth && height == mSurfaceHeight) {
            return;
        }
        mSurfaceCreated = true;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        final int w = width;
        final int h = height;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (create) {
                    renderer.onRenderSurfaceCreated(null, null, w, h);
                }
                renderer.onRenderSurfaceSizeChanged(null, w, h);
            }
        });
    }
}
