// Stand-in for the ijk player (tv.danmaku.ijk.media.player.IjkMediaPlayer, a native FFmpeg-based
// player): nothing is decoded. Preparing reads the duration from the source itself (an MP4's mvhd
// box, through Mp4Probe; 0 when it has none), the position runs in real time while started, and
// every event comes later through the looper the player was made on, never inside the call.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import com.melsatra.arplayer.shadows.Mp4Probe;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The ijk player.
 */
public final class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_STOPPED = 7;
    private static final int STATE_END = 8;
    private static final int STATE_ERROR = 9;

    private static final ScheduledExecutorService sExecutor = Executors.newScheduledThreadPool(2,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, TAG);
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final Handler mHandler;
    private int mState = STATE_IDLE;
    /** Bumped whenever pending events stop being valid (release, stop, a new prepare). */
    private int mGeneration;
    private boolean mStartOnPrepared = true;

    private String mPath;
    private Context mContext;
    private Uri mUri;
    private FileDescriptor mFd;

    private long mDurationMs;
    /** The position at mStartNanos while started, else the position. */
    private long mPositionMs;
    private long mStartNanos;
    private ScheduledFuture<?> mCompletion;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnErrorListener mOnErrorListener;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Only the player option start-on-prepared is honoured; every other option, which the ijk
     * player hands to its native FFmpeg core, is ignored here.
     */
    public void setOption(int category, String name, long value) {
        if (category == OPT_CATEGORY_PLAYER && "start-on-prepared".equals(name)) {
            mStartOnPrepared = value != 0;
        }
    }

    @Override
    public synchronized void setDataSource(String path) throws IOException {
        mPath = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        mState = STATE_INITIALIZED;
    }

    @Override
    public synchronized void setDataSource(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme) || scheme.startsWith("http")) {
            setDataSource(scheme == null || "file".equals(scheme) ? uri.getPath() : uri.toString());
            return;
        }
        mContext = context;
        mUri = uri;
        mState = STATE_INITIALIZED;
    }

    @Override
    public synchronized void setDataSource(FileDescriptor fd) throws IOException {
        mFd = fd;
        mState = STATE_INITIALIZED;
    }

    @Override
    public synchronized void prepareAsync() throws IllegalStateException {
        if (mState != STATE_INITIALIZED && mState != STATE_STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = STATE_PREPARING;
        final int generation = ++mGeneration;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final long duration;
                try {
                    duration = readDurationMs();
                } catch (IOException e) {
                    Log.e(TAG, "prepare failed: " + e);
                    postError(generation);
                    return;
                }
                post(generation, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (IjkMediaPlayer.this) {
                            mDurationMs = duration;
                            mPositionMs = 0;
                            mState = STATE_PREPARED;
                        }
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                        if (mStartOnPrepared) {
                            start();
                        }
                    }
                });
            }
        });
    }

    @Override
    public synchronized void start() throws IllegalStateException {
        if (mState == STATE_COMPLETED) {
            mPositionMs = 0;
        } else if (mState != STATE_PREPARED && mState != STATE_PAUSED) {
            return;
        }
        mState = STATE_STARTED;
        mStartNanos = System.nanoTime();
        scheduleCompletion();
    }

    @Override
    public synchronized void pause() throws IllegalStateException {
        if (mState == STATE_STARTED) {
            mPositionMs = getCurrentPosition();
            mState = STATE_PAUSED;
            cancelCompletion();
        }
    }

    @Override
    public synchronized void stop() throws IllegalStateException {
        if (mState == STATE_IDLE || mState == STATE_END) {
            return;
        }
        mPositionMs = getCurrentPosition();
        mState = STATE_STOPPED;
        mGeneration++;
        cancelCompletion();
    }

    @Override
    public synchronized void release() {
        mState = STATE_END;
        mGeneration++;
        cancelCompletion();
    }

    @Override
    public synchronized void seekTo(long msec) throws IllegalStateException {
        if (mState < STATE_PREPARED || mState > STATE_COMPLETED) {
            return;
        }
        // The seek takes effect at once, clamped to 0 and to the duration when one is known. For
        // example, 90000 on a 60000 ms source lands at 60000. Only the seek-complete event is
        // deferred, not the position.
        mPositionMs = Math.max(0, mDurationMs > 0 ? Math.min(msec, mDurationMs) : msec);
        if (mState == STATE_COMPLETED) {
            mState = STATE_PAUSED;
        } else if (mState == STATE_STARTED) {
            mStartNanos = System.nanoTime();
            scheduleCompletion();
        }
        post(mGeneration, new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public synchronized boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (mState != STATE_STARTED) {
            return mPositionMs;
        }
        // The position is wall-clock time since the last start or seek, not decoded frames. For
        // example, 2500 ms after starting at 1000 it reads 3500, capped at the duration when that
        // is above 0.
        long position = mPositionMs + (System.nanoTime() - mStartNanos) / 1000000L;
        return mDurationMs > 0 ? Math.min(position, mDurationMs) : position;
    }

    @Override
    public synchronized long getDuration() {
        return mDurationMs;
    }

    // Nothing is decoded, so there is no picture or sound to route.
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    // No buffering or info events are raised.
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    }

    private void scheduleCompletion() {
        cancelCompletion();
        // With a duration of 0 no completion is ever scheduled, so a started player never
        // completes and its position grows without bound, unlike a real player, which completes at
        // the end of the stream.
        if (mDurationMs <= 0) {
            return;
        }
        final int generation = mGeneration;
        mCompletion = sExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (IjkMediaPlayer.this) {
                    if (generation != mGeneration || mState != STATE_STARTED) {
                        return;
                    }
                    mPositionMs = mDurationMs;
                    mState = STATE_COMPLETED;
                }
                post(generation, new Runnable() {
                    @Override
                    public void run() {
                        if (mOnCompletionListener != null) {
                            mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }, Math.max(0, mDurationMs - mPositionMs), TimeUnit.MILLISECONDS);
    }

    private void cancelCompletion() {
        if (mCompletion != null) {
            mCompletion.cancel(false);
            mCompletion = null;
        }
    }

    /** Runs the event on the player's looper unless the player moved on since it was raised. */
    private void post(final int generation, final Runnable event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (IjkMediaPlayer.this) {
                    if (generation != mGeneration) {
                        return;
                    }
                }
                event.run();
            }
        });
    }

    private void postError(int generation) {
        post(generation, new Runnable() {
            @Override
            public void run() {
                synchronized (IjkMediaPlayer.this) {
                    mState = STATE_ERROR;
                }
                if (mOnErrorListener != null) {
                    // Any failure to open or read the source reaches the listener as this same
                    // pair, unknown with an IO extra, whatever the cause.
                    mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                }
            }
        });
    }

    private long readDurationMs() throws IOException {
        String path;
        Uri uri;
        FileDescriptor fd;
        synchronized (this) {
            path = mPath;
            uri = mUri;
            fd = mFd;
        }
        if (path != null) {
            return Mp4Probe.probe(path).durationMs;
        } else if (uri != null) {
            ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                throw new IOException("cannot open " + uri);
            }
            try {
                return Mp4Probe.probe(pfd.getFileDescriptor(), 0, -1).durationMs;
            } finally {
                pfd.close();
            }
        }
        return Mp4Probe.probe(fd, 0, -1).durationMs;
    }
}
