// Stand-in for the native part of com.melsatra.arvmedia.previewer.MediaPreviewer (a Robolectric
// shadow), the timeline previewer. Nothing is decoded: preparing reads each clip's file duration
// (Mp4Probe) and lays the clips out, with their speed sections, as a Timeline; a PlaybackClock
// stands for the playback, and each frame is reported to the VideoTexture. Every callback comes
// later from the stand-ins' thread, through MediaPreviewer's onNative* methods, never inside the
// call.
package com.melsatra.arplayer.shadows;

import com.melsatra.arvmedia.MediaItem;
import com.melsatra.arvmedia.MediaSpeedSection;
import com.melsatra.arvmedia.previewer.MediaPreviewer;
import com.melsatra.arvmedia.previewer.PlayPosition;
import com.melsatra.arvmedia.previewer.VideoTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * An error is -1004 for a clip that cannot be read. Only the first url of a dual-stream clip is
 * read; the music items are not played.
 */
@Implements(MediaPreviewer.class)
public class ShadowMediaPreviewer {

    private static final int ERROR_IO = -1004;

    @RealObject
    private MediaPreviewer mPreviewer;
    private final PlaybackClock mClock = new PlaybackClock(new PlaybackClock.Listener() {
        @Override
        public void onFrame(long positionMs) {
            notifyTextureRender();
        }

        @Override
        public void onEnd() {
            callBack("onNativeCompletion", new Class<?>[0]);
        }
    });
    private MediaItem[] mItems;
    private volatile Timeline mTimeline = new Timeline();
    private volatile VideoTexture mVideoTexture;
    private double mVolume = 1;
    private boolean mPrepared;

    @Implementation
    protected synchronized void nativeSetDataSource(MediaItem[] stream, MediaItem[] bgm, float weight, boolean useStreamAudio) {
        mItems = stream;
    }

    @Implementation
    protected synchronized void nativePrepare(final long msec) {
        final MediaItem[] items = mItems;
        mPrepared = false;
        mClock.reset(0);
        PlaybackClock.execute(new Runnable() {
            @Override
            public void run() {
                Timeline timeline = new Timeline();
                try {
                    for (int i = 0; items != null && i < items.length; i++) {
                        addClip(timeline, i, items[i]);
                    }
                } catch (IOException e) {
                    callBack("onNativeError", new Class<?>[]{int.class}, ERROR_IO);
                    return;
                }
                synchronized (ShadowMediaPreviewer.this) {
                    mTimeline = timeline;
                    mClock.reset(timeline.getDuration());
                    mClock.seekTo(msec);
                    mPrepared = true;
                }
                callBack("onNativePrepared", new Class<?>[0]);
                notifyTextureRender();
            }
        });
    }

    /** The clip's range, its speed sections (in order, in file time) at their speed. */
    private static void addClip(Timeline timeline, int clip, MediaItem item) throws IOException {
        long[] range = Timeline.range(item.fileUrl[0], item.startTime, item.endTime);
        long position = range[0];
        if (item.speedSections != null) {
            for (MediaSpeedSection section : item.speedSections) {
                long start = Math.max(position, Math.min(section.startTime, range[1]));
                long end = Math.max(start, Math.min(section.endTime, range[1]));
                timeline.add(clip, position, start, 1);
                timeline.add(clip, start, end, section.speed);
                position = end;
            }
        }
        timeline.add(clip, position, range[1], 1);
    }

    @Implementation
    protected synchronized void nativeStart() {
        if (mPrepared) {
            mClock.start();
        }
    }

    @Implementation
    protected synchronized void nativeSeekTo(long msec) {
        if (mPrepared) {
            mClock.seekTo(msec);
            final long at = mClock.getPosition();
            PlaybackClock.execute(new Runnable() {
                @Override
                public void run() {
                    callBack("onNativeSeekComplete", new Class<?>[]{long.class}, at);
                    notifyTextureRender();
                }
            });
        }
    }

    @Implementation
    protected void nativePause() {
        mClock.pause();
    }

    @Implementation
    protected void nativeStop() {
        mClock.pause();
    }

    @Implementation
    protected void nativeRelease() {
        mClock.pause();
    }

    @Implementation
    protected long nativeGetDuration() {
        return mClock.getDuration();
    }

    @Implementation
    protected synchronized PlayPosition nativeGetCurrentPos() {
        return mPrepared ? new PlayPosition(mClock.getPosition()) : null;
    }

    @Implementation
    protected void nativeSetPlaySpeed(double speed) {
        mClock.setSpeed(speed);
    }

    @Implementation
    protected synchronized void nativeSetVolume(double volume) {
        mVolume = volume;
    }

    @Implementation
    protected synchronized double nativeGetVolume() {
        return mVolume;
    }

    @Implementation
    protected void nativeSetVideoTexture(VideoTexture texture) {
        mVideoTexture = texture;
    }

    @Implementation
    protected long nativeConvertMediaTimeToSrcTime(long pos) {
        return mTimeline.toSrc(pos);
    }

    @Implementation
    protected long nativeConvertSrcTimeToMediaTime(long pos) {
        return mTimeline.toMedia(pos);
    }

    private void notifyTextureRender() {
        VideoTexture texture = mVideoTexture;
        if (texture != null) {
            NativeBridge.call(texture, VideoTexture.class, "notifyTextureRender", new Class<?>[0]);
        }
    }

    /** On the stand-ins' thread only. */
    private void callBack(String name, Class<?>[] parameterTypes, Object... args) {
        NativeBridge.call(mPreviewer, MediaPreviewer.class, name, parameterTypes, args);
    }
}
