// Stand-in for the ijk player (tv.danmaku.ijk.media.player.IjkMediaPlayer, a native FFmpeg-based
// player): nothing is decoded. Preparing reads the duration from the source itself (an MP4's mvhd
// box; 0 when it has none), the position runs in real time while started, and every event comes
// later through the looper the player was made on, never inside the call.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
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
                    mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                }
            }
        });
    }

    /** Reads length bytes at a position of the source; fewer at its end. */
    private interface ByteSource {
        int read(long position, byte[] buffer, int length) throws IOException;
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
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            final String url = path;
            return readMvhdDurationMs(new ByteSource() {
                @Override
                public int read(long position, byte[] buffer, int length) throws IOException {
                    return readHttpRange(url, position, buffer, length);
                }
            });
        } else if (path != null) {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                return readMvhdDurationMs(channelSource(file.getChannel()));
            } finally {
                file.close();
            }
        } else if (uri != null) {
            ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                throw new IOException("cannot open " + uri);
            }
            try {
                return readMvhdDurationMs(channelSource(new FileInputStream(pfd.getFileDescriptor()).getChannel()));
            } finally {
                pfd.close();
            }
        }
        // The caller owns the descriptor: it is read in place and left open.
        return readMvhdDurationMs(channelSource(new FileInputStream(fd).getChannel()));
    }

    private static ByteSource channelSource(final FileChannel channel) {
        return new ByteSource() {
            @Override
            public int read(long position, byte[] buffer, int length) throws IOException {
                ByteBuffer target = ByteBuffer.wrap(buffer, 0, length);
                while (target.hasRemaining() && channel.read(target, position + target.position()) > 0) {
                    // reads until full or at the end
                }
                return target.position();
            }
        };
    }

    private static int readHttpRange(String url, long position, byte[] buffer, int length) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Range", "bytes=" + position + "-" + (position + length - 1));
        try {
            int code = connection.getResponseCode();
            if (code == 416) {
                return 0;
            } else if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            if (code != 206) {
                long skipped = 0;
                while (skipped < position && in.read() >= 0) {
                    skipped++;
                }
            }
            int count = 0;
            int n;
            while (count < length && (n = in.read(buffer, count, length - count)) > 0) {
                count += n;
            }
            in.close();
            return count;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Walks the top-level boxes to moov and its mvhd: duration / timescale. 0 when the source is
     * no MP4 or gives no duration.
     */
    private static long readMvhdDurationMs(ByteSource source) throws IOException {
        byte[] b = new byte[32];
        long position = 0;
        long end = Long.MAX_VALUE;
        for (int boxes = 0; boxes < 1000 && position + 8 <= end; boxes++) {
            if (source.read(position, b, 8) < 8) {
                return 0;
            }
            long size = readUnsigned(b, 0, 4);
            String type = new String(b, 4, 4, "ISO-8859-1");
            int header = 8;
            if (size == 1) {
                if (source.read(position + 8, b, 8) < 8) {
                    return 0;
                }
                size = readUnsigned(b, 0, 8);
                header = 16;
            }
            if ("moov".equals(type)) {
                end = size == 0 ? Long.MAX_VALUE : position + size;
                position += header;
                continue;
            }
            if ("mvhd".equals(type)) {
                int count = source.read(position + header, b, 32);
                boolean v1 = b[0] == 1;
                if (count < (v1 ? 32 : 20)) {
                    return 0;
                }
                long timescale = readUnsigned(b, v1 ? 20 : 12, 4);
                long duration = readUnsigned(b, v1 ? 24 : 16, v1 ? 8 : 4);
                boolean unknown = duration == (v1 ? -1L : 0xFFFFFFFFL);
                return timescale > 0 && !unknown ? duration * 1000 / timescale : 0;
            }
            if (size < header) {
                return 0;
            }
            position += size;
        }
        return 0;
    }

    private static long readUnsigned(byte[] b, int offset, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (b[offset + i] & 0xFF);
        }
        return value;
    }
}
