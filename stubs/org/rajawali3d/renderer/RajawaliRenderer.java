// Stand-in for the 3D engine's (modified Rajawali fork) renderer: the frame-task queue, the
// frame loop entry onRenderFrame, surface callbacks, scenes, and the timer that asks its surface
// for frames at the frame rate (a plain Java thread, in real time). Field names are the fork's.
package org.rajawali3d.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import org.rajawali3d.materials.MaterialManager;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.scene.RajawaliScene;
import org.rajawali3d.surface.IRajawaliSurface;
import org.rajawali3d.util.OnFPSUpdateListener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a scene on a surface. Work for the render thread is offered as frame tasks, which run in
 * the order offered at the start of the next {@link #onRenderFrame(GL10)}, before the frame is
 * drawn by {@link #a(long, double)}. A surface view drives it on screen; offscreen users call
 * the surface callbacks and onRenderFrame themselves.
 */
public abstract class RajawaliRenderer {

    private static final AtomicInteger sCount = new AtomicInteger();

    /** The context. */
    protected Context y;
    /** The surface driving this renderer; a queue of its own while no view drives it. */
    protected IRajawaliSurface z;
    /** Surface width and height. */
    protected int C;
    protected int D;
    /** Viewport width and height overriding the surface's when above -1. */
    protected int E = -1;
    protected int F = -1;
    protected TextureManager G;
    protected MaterialManager H;
    /** Whether the scene has been initialised. */
    protected boolean Q;

    private final String mId;
    private final Queue<Runnable> mFrameTasks = new ConcurrentLinkedQueue<>();
    private final IRajawaliSurface mOwnSurface;
    private RajawaliScene mCurrentScene;
    private double mFrameRate = 60;
    private ScheduledExecutorService mTimer;
    private OnFPSUpdateListener mFPSUpdateListener;
    private int mViewportWidth;
    private int mViewportHeight;
    private long mRenderStartTime = System.nanoTime();
    private long mLastRender = mRenderStartTime;
    private long mFpsStartTime = mRenderStartTime;
    private int mFrameCount;
    private boolean mPerformingTasks;

    public RajawaliRenderer(Context context, boolean registerForResources) {
        y = context;
        mId = getClass().getSimpleName() + "_" + sCount.incrementAndGet();
        G = TextureManager.getInstance(mId);
        G.registerRenderer(this);
        H = MaterialManager.getInstance(mId);
        mOwnSurface = new IRajawaliSurface() {
            @Override
            public void queueEvent(Runnable r) {
                internalOfferTask(r);
            }

            @Override
            public void requestRenderUpdate() {
                // nobody draws frames for a renderer without a view: its user calls onRenderFrame
            }
        };
        z = mOwnSurface;
        mCurrentScene = a();
    }

    /** Makes the renderer's scene; subclasses make their own kind. */
    protected RajawaliScene a() {
        return new RajawaliScene(this);
    }

    /** Sets the scene up once the surface has its first size. */
    public abstract void initScene();

    /** Draws one frame. */
    protected void a(long elapsedTime, double deltaTime) {
        mCurrentScene.render(elapsedTime, deltaTime, null, null);
    }

    /** Empties the scene. */
    protected void c() {
        mCurrentScene.destroyScene();
    }

    public Context getContext() {
        return y;
    }

    /** Unique among the renderers of the process. */
    public String getId() {
        return mId;
    }

    public RajawaliScene getCurrentScene() {
        return mCurrentScene;
    }

    /** Sets the surface that drives this renderer, or, with null, none. */
    public void setRenderSurface(IRajawaliSurface surface) {
        z = surface != null ? surface : mOwnSurface;
    }

    public void setViewPort(int width, int height) {
        mViewportWidth = width;
        mViewportHeight = height;
        GLES20.glViewport(0, 0, width, height);
        if (mCurrentScene.getCamera().isNeedAutoResize()) {
            mCurrentScene.getCamera().setProjectionMatrix(width, height);
        }
    }

    public int getViewportWidth() {
        return mViewportWidth;
    }

    public int getViewportHeight() {
        return mViewportHeight;
    }

    public int getDefaultViewportWidth() {
        return C;
    }

    public int getDefaultViewportHeight() {
        return D;
    }

    /** Scenes, textures and materials are kept when the surface changes. */
    public boolean getSceneCachingEnabled() {
        return true;
    }

    public void setFrameRate(double frameRate) {
        mFrameRate = frameRate;
        if (stopRendering()) {
            startRendering();
        }
    }

    public double getFrameRate() {
        return mFrameRate;
    }

    public void setAntiAliasingMode(org.rajawali3d.f.a.a_2 mode) {
        // there is no GL surface to configure under the host
    }

    public void setFPSUpdateListener(OnFPSUpdateListener listener) {
        mFPSUpdateListener = listener;
    }

    /** Offers a frame task; true when it was queued. */
    public boolean a(a_2 task) {
        return internalOfferTask(task);
    }

    public boolean internalOfferTask(Runnable task) {
        return mFrameTasks.offer(task);
    }

    /** Has the texture added on the render thread, in order with the other frame tasks. */
    public void addTexture(ATexture texture) {
        G.addTexture(texture);
    }

    /**
     * Starts asking the surface for frames at the frame rate, once the scene is initialised and
     * a view drives this renderer.
     */
    public synchronized void startRendering() {
        if (!Q) {
            return;
        }
        mRenderStartTime = System.nanoTime();
        mLastRender = mRenderStartTime;
        if (mTimer != null || z == mOwnSurface) {
            return;
        }
        mTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "RenderTimer-" + mId);
                thread.setDaemon(true);
                return thread;
            }
        });
        mTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                z.requestRenderUpdate();
            }
        }, 0, Math.max(1, (long) (1000 / mFrameRate)), TimeUnit.MILLISECONDS);
    }

    /** @return whether it was rendering */
    public synchronized boolean stopRendering() {
        if (mTimer == null) {
            return false;
        }
        mTimer.shutdownNow();
        mTimer = null;
        return true;
    }

    public void onResume() {
        if (Q) {
            mCurrentScene.resetGLState();
            startRendering();
        }
    }

    public void onPause() {
        stopRendering();
    }

    /** Stops rendering and frees the textures; the renderer is not used again. */
    public void onDestroy() {
        stopRendering();
        mFrameTasks.clear();
        G.reset();
        G.registerRenderer(null);
        MaterialManager.release(mId);
    }

    public void onRenderSurfaceCreated(EGLConfig config, GL10 gl, int width, int height) {
        mCurrentScene.resetGLState();
    }

    public void onRenderSurfaceDestroyed(SurfaceTexture surface) {
        stopRendering();
    }

    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        C = width;
        D = height;
        setViewPort(E > -1 ? E : width, F > -1 ? F : height);
        if (!Q) {
            mCurrentScene.resetGLState();
            initScene();
            mCurrentScene.initScene();
        }
        Q = true;
        startRendering();
    }

    /**
     * Runs the queued frame tasks (those offered while they run too), then draws the frame. A
     * call made from inside a task only draws.
     */
    public void onRenderFrame(GL10 gl) {
        if (!mPerformingTasks) {
            mPerformingTasks = true;
            try {
                Runnable task;
                while ((task = mFrameTasks.poll()) != null) {
                    task.run();
                }
            } finally {
                mPerformingTasks = false;
            }
        }
        long now = System.nanoTime();
        double deltaTime = (now - mLastRender) / 1e9;
        mLastRender = now;
        a(now - mRenderStartTime, deltaTime);
        if (++mFrameCount % 50 == 0) {
            double fps = mFrameCount / ((now - mFpsStartTime) / 1e9);
            mFrameCount = 0;
            mFpsStartTime = now;
            OnFPSUpdateListener listener = mFPSUpdateListener;
            if (listener != null) {
                listener.onFPSUpdate(fps);
            }
        }
    }
}
