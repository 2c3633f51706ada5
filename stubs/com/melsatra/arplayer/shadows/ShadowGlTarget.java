// Stand-in for the native part of com.melsatra.arplayer.GlTarget (a Robolectric shadow): the GL
// target that decoders draw into. Nothing is drawn: each frame put into it is released (rendered)
// and comes back to the target's callback as a ShadowTexture, in order, on the stand-in's GL
// thread, never inside the call.
package com.melsatra.arplayer.shadows;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.SelfRenderableFrame;
import com.melsatra.arplayer.ShadowTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The target hands out its textures in turn (setTextureCount of them, ids from 1); the frame's
 * ShadowTexture carries the id, which ShadowTexture.acquire gives back.
 */
@Implements(GlTarget.class)
public class ShadowGlTarget {

    private static final ExecutorService sGlThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "GlTargetStandIn");
            thread.setDaemon(true);
            return thread;
        }
    });

    @RealObject
    private GlTarget mTarget;
    private int mTextureCount = 3;
    private int mFrames;
    private long mFirstPts = ShadowTexture.INVALID_TIMESTAMP;
    private SurfaceTexture mSurfaceTexture;

    /** What a decoder does with a picture: a frame of width x height put into target. */
    static void putPicture(GlTarget target, int width, int height, long originPtsUs) {
        SelfRenderableFrame frame = new SelfRenderableFrame() {
            @Override
            protected int onRelease(boolean render) {
                return 0;
            }
        };
        frame.width = width;
        frame.height = height;
        target.putFrame(frame, originPtsUs, null);
    }

    @Implementation
    protected Surface nativeCreateInputSurface() {
        mSurfaceTexture = new SurfaceTexture(0);
        return new Surface(mSurfaceTexture);
    }

    @Implementation
    protected void nativeSetTextureCount(int count) {
        mTextureCount = Math.max(1, count);
    }

    @Implementation
    protected void nativeRelease() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Implementation
    protected int nativePutFrame(final SelfRenderableFrame frame, final long originPts, final long opaqueId) {
        final long texture;
        final long firstPts;
        synchronized (this) {
            texture = 1 + mFrames++ % mTextureCount;
            if (mFirstPts == ShadowTexture.INVALID_TIMESTAMP) {
                mFirstPts = originPts;
            }
            firstPts = mFirstPts;
        }
        sGlThread.execute(new Runnable() {
            @Override
            public void run() {
                frame.release(true);
                Object shadowTexture = NativeBridge.call(null, ShadowTexture.class, "createShadowTexture",
                        new Class<?>[]{long.class, int.class, int.class, long.class, long.class, long.class},
                        texture, frame.width, frame.height, originPts, firstPts, opaqueId);
                NativeBridge.call(mTarget, GlTarget.class, "notifyFrameRender",
                        new Class<?>[]{ShadowTexture.class}, shadowTexture);
            }
        });
        return 0;
    }
}
