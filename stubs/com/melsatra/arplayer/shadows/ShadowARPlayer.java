// Stand-in for the native part of com.melsatra.arplayer.ARPlayer (a Robolectric shadow), the
// library's FFmpeg-based player. Nothing is decoded: preparing reads the duration and picture size
// from the file (Mp4Probe) or, for a live address ("private://http://... live=yes"), connects to
// the stream and reads it until it ends. A PlaybackClock stands for the playback; frames go into
// the GlTarget, if one is set, at the stream's fps (30 when not given). Every event comes later
// through ARPlayer's postEventFromNative, never inside the call.
package com.melsatra.arplayer.shadows;

import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import com.melsatra.arplayer.ARPlayer;
import com.melsatra.arplayer.GlTarget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Events as ARPlayer's native part sends them: prepared, completion, seek complete, error
 * (1, -1004 for a source that cannot be read).
 */
@Implements(ARPlayer.class)
public class ShadowARPlayer {

    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final String LIVE_PREFIX = "private://";

    @RealObject
    private ARPlayer mPlayer;
    private PlaybackClock mClock;
    private String mPath;
    private Mp4Probe mFdProbe;
    private IOException mSourceError;
    private boolean mLive;
    private int mWidth;
    private int mHeight;
    private boolean mPrepared;
    private boolean mReleased;
    /** Bumped when a prepare in progress stops being wanted (stop, release, a new source). */
    private int mGeneration;
    private HttpURLConnection mLiveConnection;
    private volatile GlTarget mGlTarget;

    @Implementation
    protected void nativeCreate() {
        mClock = new PlaybackClock(new PlaybackClock.Listener() {
            @Override
            public void onFrame(long positionMs) {
                renderFrame(positionMs);
            }

            @Override
            public void onEnd() {
                postEvent(MEDIA_PLAYBACK_COMPLETE, 0, 0);
            }
        });
    }

    @Implementation
    protected synchronized void nativeSetDataSource(String path) {
        closeSource();
        mFdProbe = null;
        mSourceError = null;
        mPath = path;
        mLive = path.startsWith(LIVE_PREFIX);
        if (mLive) {
            // "private://http://127.0.0.1:12300/ live=yes format=h264 fps=30"
            String[] parts = path.substring(LIVE_PREFIX.length()).split(" ");
            mPath = parts[0];
            for (String part : parts) {
                if (part.startsWith("fps=")) {
                    mClock.setFps(Double.parseDouble(part.substring(4)));
                }
            }
        }
    }

    @Implementation
    protected synchronized void nativeSetDataSourceFd(FileDescriptor fd, long offset, long length) {
        closeSource();
        mPath = null;
        mLive = false;
        mFdProbe = null;
        mSourceError = null;
        try {
            mFdProbe = Mp4Probe.probe(fd, offset, length);
        } catch (IOException e) {
            mSourceError = e;
        }
    }

    @Implementation
    protected synchronized void nativePrepareAsync() {
        final int generation = mGeneration;
        final String path = mPath;
        final boolean live = mLive;
        PlaybackClock.execute(new Runnable() {
            @Override
            public void run() {
                prepare(generation, path, live);
            }
        });
    }

    private void prepare(int generation, String path, boolean live) {
        Mp4Probe probe;
        HttpURLConnection connection = null;
        try {
            synchronized (this) {
                if (mSourceError != null) {
                    throw mSourceError;
                }
                probe = mFdProbe;
            }
            if (live) {
                connection = (HttpURLConnection) new URL(path).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
                }
            } else if (path != null) {
                probe = Mp4Probe.probe(path);
            }
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            postEvent(MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            return;
        }
        synchronized (this) {
            if (generation != mGeneration) {
                if (connection != null) {
                    connection.disconnect();
                }
                return;
            }
            mPrepared = true;
            mWidth = probe != null ? probe.width : 0;
            mHeight = probe != null ? probe.height : 0;
            mClock.reset(probe != null ? probe.durationMs : 0);
            if (connection != null) {
                mLiveConnection = connection;
                readLive(connection, generation);
            }
        }
        postEvent(MEDIA_PREPARED, 0, 0);
        // The first picture is shown once the player is prepared, after the event.
        ((Handler) NativeBridge.get(mPlayer, ARPlayer.class, "mEventHandler")).post(new Runnable() {
            @Override
            public void run() {
                renderFrame(mClock.getPosition());
            }
        });
    }

    /** Reads the live stream on a thread of its own; its end ends the playback. */
    private void readLive(final HttpURLConnection connection, final int generation) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[64 * 1024];
                try {
                    InputStream in = connection.getInputStream();
                    while (in.read(buffer) >= 0) {
                        // the stream is taken in and dropped
                    }
                } catch (IOException e) {
                    // a stop or release closed it
                }
                synchronized (ShadowARPlayer.this) {
                    if (generation != mGeneration || !mClock.isRunning()) {
                        return;
                    }
                    mClock.pause();
                }
                postEvent(MEDIA_PLAYBACK_COMPLETE, 0, 0);
            }
        }, "ARPlayerLiveStandIn");
        reader.setDaemon(true);
        reader.start();
    }

    @Implementation
    protected synchronized void nativeStart() {
        if (mPrepared) {
            mClock.start();
        }
    }

    @Implementation
    protected synchronized void nativePause() {
        mClock.pause();
    }

    /**
     * The files played here carry no per-frame gyro text: an empty buffer.
     */
    @Implementation
    protected ByteBuffer nativeGetGyro() {
        return ByteBuffer.allocate(0);
    }

    @Implementation
    protected synchronized void nativeStop() {
        mClock.pause();
        mClock.seekTo(0);
        closeSource();
    }

    @Implementation
    protected synchronized void nativeRelease() {
        nativeStop();
        mReleased = true;
    }

    @Implementation
    protected synchronized void nativeSeekTo(final long msec) {
        if (!mPrepared || mLive) {
            return;
        }
        mClock.seekTo(msec);
        PlaybackClock.execute(new Runnable() {
            @Override
            public void run() {
                postEvent(MEDIA_SEEK_COMPLETE, 0, 0);
                renderFrame(mClock.getPosition());
            }
        });
    }

    @Implementation
    protected boolean nativeIsPlaying() {
        return mClock.isRunning();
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
    protected synchronized boolean nativeCanSeekBackward() {
        return !mLive;
    }

    @Implementation
    protected boolean nativeCanPause() {
        return true;
    }

    @Implementation
    protected void nativeSetSurface(Surface surface) {
        // nothing is drawn into a Surface
    }

    @Implementation
    protected void nativeSetGlTarget(GlTarget target) {
        mGlTarget = target;
    }

    @Implementation
    protected synchronized boolean nativeGetMediaInfo(Bundle info) {
        if (!mPrepared) {
            return false;
        }
        info.putLong("originalPts", mClock.getPosition() * 1000);
        return true;
    }

    /** Drops the source's prepared state; a prepare in progress comes to nothing. */
    private void closeSource() {
        mGeneration++;
        mPrepared = false;
        if (mLiveConnection != null) {
            mLiveConnection.disconnect();
            mLiveConnection = null;
        }
    }

    private void renderFrame(long positionMs) {
        GlTarget target = mGlTarget;
        if (target != null) {
            int width;
            int height;
            synchronized (this) {
                width = mWidth;
                height = mHeight;
            }
            ShadowGlTarget.putPicture(target, width, height, positionMs * 1000);
        }
    }

    private void postEvent(int what, int arg1, int arg2) {
        synchronized (this) {
            if (mReleased) {
                return;
            }
        }
        NativeBridge.call(mPlayer, ARPlayer.class, "postEventFromNative",
                new Class<?>[]{int.class, int.class, int.class, Object.class}, what, arg1, arg2, null);
    }
}
