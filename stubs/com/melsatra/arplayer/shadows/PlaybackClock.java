// Part of the player stand-ins (ARPlayer, INSPreviewer, MediaPreviewer): nothing is decoded, so
// a clock stands for the playback. Its position runs in real time (times the speed) while
// started and stops at the duration; frames and the end are reported, in order, from the
// stand-ins' own thread, never inside a call.
package com.melsatra.arplayer.shadows;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The playback position of a stand-in player. A started clock that reaches the duration stays
 * started, held at the end, until it is started again from 0 or sought. Not instrumented, so that
 * it keeps real time: the host's clock only moves when a test idles the looper.
 */
@DoNotInstrument
public final class PlaybackClock {

    /** Told on the stand-ins' thread. */
    public interface Listener {
        /** A frame is due, at position (ms). */
        void onFrame(long positionMs);

        /** The position reached the duration. */
        void onEnd();
    }

    private static final ScheduledExecutorService sExecutor = Executors.newScheduledThreadPool(1,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "PlayerStandIn");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final Listener mListener;
    private long mFrameIntervalMs;
    /** 0 or less: no end (a live stream). */
    private long mDurationMs;
    /** The position at mStartNanos while running and not ended, else the position. */
    private long mPositionMs;
    private long mStartNanos;
    private double mSpeed = 1;
    private boolean mRunning;
    private boolean mEnded;
    private ScheduledFuture<?> mTicker;
    /** Bumped whenever a scheduled tick stops being valid. */
    private int mGeneration;

    public PlaybackClock(Listener listener) {
        mListener = listener;
        setFps(30);
    }

    /** How often frames are due while running; from the next start. */
    public synchronized void setFps(double fps) {
        mFrameIntervalMs = Math.max(1, Math.round(1000 / fps));
    }

    /** Runs task later on the stand-ins' thread, after what was handed to it before. */
    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }

    /** Sets the duration of a newly prepared source, at position 0, stopped. */
    public synchronized void reset(long durationMs) {
        pause();
        mDurationMs = durationMs;
        mPositionMs = 0;
        mEnded = false;
    }

    public synchronized long getDuration() {
        return Math.max(0, mDurationMs);
    }

    public synchronized long getPosition() {
        if (!mRunning || mEnded) {
            return mPositionMs;
        }
        long position = mPositionMs + (long) ((System.nanoTime() - mStartNanos) / 1e6 * mSpeed);
        return mDurationMs > 0 ? Math.min(position, mDurationMs) : position;
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    /** Starts, from 0 when at the end; does nothing while running short of the end. */
    public synchronized void start() {
        if (mRunning && !mEnded) {
            return;
        }
        if (mEnded || (mDurationMs > 0 && mPositionMs >= mDurationMs)) {
            mPositionMs = 0;
        }
        mRunning = true;
        run();
    }

    public synchronized void pause() {
        if (mRunning) {
            mPositionMs = getPosition();
            mRunning = false;
            mEnded = false;
            cancel();
        }
    }

    public synchronized void seekTo(long positionMs) {
        mPositionMs = Math.max(0, mDurationMs > 0 ? Math.min(positionMs, mDurationMs) : positionMs);
        if (mRunning) {
            run();
        }
    }

    public synchronized void setSpeed(double speed) {
        if (speed <= 0) {
            return;
        }
        mPositionMs = getPosition();
        mStartNanos = System.nanoTime();
        mSpeed = speed;
    }

    private void run() {
        cancel();
        mEnded = false;
        mStartNanos = System.nanoTime();
        final int generation = mGeneration;
        mTicker = sExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick(generation);
            }
        }, mFrameIntervalMs, mFrameIntervalMs, TimeUnit.MILLISECONDS);
    }

    private void cancel() {
        mGeneration++;
        if (mTicker != null) {
            mTicker.cancel(false);
            mTicker = null;
        }
    }

    private void tick(int generation) {
        long position;
        boolean end;
        synchronized (this) {
            if (generation != mGeneration) {
                return;
            }
            position = getPosition();
            end = mDurationMs > 0 && position >= mDurationMs;
            if (end) {
                mPositionMs = mDurationMs;
                mEnded = true;
                cancel();
            }
        }
        if (end) {
            mListener.onEnd();
        } else {
            mListener.onFrame(position);
        }
    }
}
