// Stand-in for the native part of com.melsatra.arvpreviewer.INSPreviewer (a Robolectric shadow),
// the clip previewer. Nothing is decoded: setting the clips reads each file's duration (Mp4Probe)
// and lays them out as a Timeline; a PlaybackClock stands for the playback, and frames (of the
// first clip's picture size) go into the GlTarget, if one is set, with the file time of the frame
// as its pts. Every event comes later from the stand-ins' thread through INSPreviewer's
// onNativeEvent, never inside the call.
package com.melsatra.arplayer.shadows;

import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.arvpreviewer.INSBGMControler;
import com.melsatra.arvpreviewer.INSPreviewer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * Events as INSPreviewer's native part sends them; an error is -1004 for a clip that cannot be
 * read.
 */
@Implements(INSPreviewer.class)
public class ShadowINSPreviewer {

    private static final int EVENT_PREPARED = 1;
    private static final int EVENT_PLAYING = 2;
    private static final int EVENT_PAUSED = 3;
    private static final int EVENT_COMPLETION = 4;
    private static final int EVENT_SEEK_COMPLETE = 5;
    private static final int EVENT_NEW_ITEM = 7;
    private static final int EVENT_ERROR = 8;
    private static final int ERROR_IO = -1004;

    @RealObject
    private INSPreviewer mPreviewer;
    private final PlaybackClock mClock = new PlaybackClock(new PlaybackClock.Listener() {
        @Override
        public void onFrame(long positionMs) {
            int clip = mTimeline.clipAt(positionMs);
            if (clip != mClip) {
                mClip = clip;
                sendEvent(EVENT_NEW_ITEM, clip);
            }
            renderFrame(positionMs);
        }

        @Override
        public void onEnd() {
            sendEvent(EVENT_COMPLETION, 0);
        }
    });
    private volatile Timeline mTimeline = new Timeline();
    private volatile int mClip;
    private volatile GlTarget mGlTarget;
    /** The picture size of the first clip. */
    private volatile int mWidth;
    private volatile int mHeight;
    private boolean mPrepared;

    @Implementation
    protected void nativeSetDataSource(final INSPreviewer.MediaItem[] items) {
        synchronized (this) {
            mPrepared = false;
            mClock.reset(0);
        }
        PlaybackClock.execute(new Runnable() {
            @Override
            public void run() {
                Timeline timeline = new Timeline();
                try {
                    for (int i = 0; i < items.length; i++) {
                        long[] range = Timeline.range(items[i].fileUrl, items[i].startTime, items[i].endTime);
                        timeline.add(i, range[0], range[1], 1);
                        if (i == 0) {
                            mWidth = (int) range[2];
                            mHeight = (int) range[3];
                        }
                    }
                } catch (IOException e) {
                    sendEvent(EVENT_ERROR, ERROR_IO);
                    return;
                }
                synchronized (ShadowINSPreviewer.this) {
                    mTimeline = timeline;
                    mClip = 0;
                    mClock.reset(timeline.getDuration());
                    mPrepared = true;
                }
                sendEvent(EVENT_PREPARED, 0);
                renderFrame(0);
            }
        });
    }

    @Implementation
    protected synchronized void nativeStart() {
        if (mPrepared) {
            mClock.start();
            postEvent(EVENT_PLAYING, 0);
        }
    }

    @Implementation
    protected void nativeResume() {
        nativeStart();
    }

    @Implementation
    protected synchronized void nativePause() {
        if (mPrepared) {
            mClock.pause();
            postEvent(EVENT_PAUSED, 0);
        }
    }

    @Implementation
    protected synchronized void nativeStop() {
        mClock.pause();
        mClock.seekTo(0);
    }

    @Implementation
    protected void nativeRelease() {
        nativeStop();
    }

    @Implementation
    protected synchronized void nativeSeekTo(long position) {
        if (mPrepared) {
            mClock.seekTo(position);
            final long at = mClock.getPosition();
            PlaybackClock.execute(new Runnable() {
                @Override
                public void run() {
                    sendEvent(EVENT_SEEK_COMPLETE, at);
                    renderFrame(at);
                }
            });
        }
    }

    @Implementation
    protected long nativeGetDuration() {
        return mClock.getDuration();
    }

    @Implementation
    protected long nativeGetCurrentPosition() {
        return mClock.getPosition();
    }

    @Implementation
    protected void nativeSetPlaybackSpeed(double speed) {
        mClock.setSpeed(speed);
    }

    @Implementation
    protected void nativeSetGLTarget(GlTarget target) {
        mGlTarget = target;
    }

    @Implementation
    protected void nativeSetSurface(Surface surface) {
        // nothing is drawn into a Surface
    }

    @Implementation
    protected void nativeSetBGM(INSBGMControler bgm) {
        // no sound is mixed
    }

    @Implementation
    protected void nativeGetFrameInfo(INSPreviewer.FrameInfo info) {
        info.rawPts = mTimeline.toSrc(mClock.getPosition());
    }

    private void renderFrame(long positionMs) {
        GlTarget target = mGlTarget;
        if (target != null) {
            ShadowGlTarget.putPicture(target, mWidth, mHeight, mTimeline.toSrc(positionMs) * 1000);
        }
    }

    private void postEvent(final int what, final long arg) {
        PlaybackClock.execute(new Runnable() {
            @Override
            public void run() {
                sendEvent(what, arg);
            }
        });
    }

    /** On the stand-ins' thread only. */
    private void sendEvent(int what, long arg) {
        NativeBridge.call(mPreviewer, INSPreviewer.class, "onNativeEvent", new Class<?>[]{int.class, long.class}, what, arg);
    }
}
