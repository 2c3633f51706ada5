/*
 * Gathers a video's duration, bitrate, frame rate and size lazily, through one synchronized
 * readInfo that runs at most once per instance. Every getter, and the readSize that Source calls
 * for width and height, goes through it. It asks MediaMetadataRetriever about a local file first,
 * then fills each value still zero from the extra data. A live stream skips both steps, so its
 * values stay zero and readSize returns null.
 */
package com.melsatra.insta360.arutils.source;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.File;
import java.io.IOException;

/**
 * A video file (.mp4, .insv), or a live stream. Duration, bitrate, frame rate and size come from
 * the media's own headers, and where those cannot be read from the file's extra data.
 */
public class VideoSource extends Source {
    private static final String TAG = "VideoSource";
    private boolean mInfoRead;
    private long mDurationMs;
    private int mBitrate;
    private double mFps;
    private int[] mSize;

    public VideoSource(String url) {
        this(url, SOURCE_TYPE.VIDEO);
    }

    protected VideoSource(String url, SOURCE_TYPE type) {
        super(url, type);
    }

    public int getBitrate() {
        readInfo();
        return mBitrate;
    }

    /**
     * Milliseconds.
     */
    public long getDuration() {
        readInfo();
        return mDurationMs;
    }

    public double getFps() {
        readInfo();
        return mFps;
    }

    @Override
    protected int[] readSize() {
        readInfo();
        return mSize;
    }

    private synchronized void readInfo() {
        if (mInfoRead || getType() != SOURCE_TYPE.VIDEO) {
            return;
        }
        // Set before reading, so a failed or partial read is never retried.
        mInfoRead = true;
        File file = TextUtils.isEmpty(mUrl) ? null : new File(mUrl);
        // Only a path naming an existing regular file is probed, so an http url goes straight to
        // the extra data.
        if (file != null && file.isFile()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mUrl);
                mDurationMs = toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                mBitrate = (int) toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                long frames = toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
                // Frame count over duration: 900 frames in 30000 ms gives 30.0. An unknown
                // duration gives 0 rather than a division by zero.
                mFps = mDurationMs > 0 ? frames * 1000.0 / mDurationMs : 0;
                mSize = new int[]{(int) toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                        (int) toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))};
            } catch (RuntimeException e) {
                // The fields not yet read stay zero, or null for the size, and are filled from the
                // extra data below where it has them.
                Insta360Log.e(TAG, "failed to read the headers of " + mUrl + ": " + e);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    Insta360Log.e(TAG, "release: " + e);
                }
            }
        }
        ARObject object = getARObject();
        if (object != null) {
            if (mDurationMs <= 0) {
                // Multiplied by 1000, so the extra data's total time is taken as seconds.
                mDurationMs = object.getTotalTime() * 1000;
            }
            if (mFps <= 0) {
                mFps = object.getFrameRate();
            }
            if (mBitrate <= 0 && mDurationMs > 0) {
                long size = file != null && file.isFile() ? file.length() : object.getFileSize();
                // For example, 30,000,000 bytes over 60000 ms gives 30,000,000 × 8 × 1000 / 60000
                // = 4,000,000. Since size is a long, the product is worked out in long arithmetic.
                mBitrate = (int) (size * 8 * 1000 / mDurationMs);
            }
        }
        Insta360Log.i(TAG, this + ": " + mDurationMs + " ms, " + mBitrate + " bps, " + mFps + " fps");
    }

    private static long toLong(String value) {
        try {
            // Missing or non-numeric metadata yields 0, which readInfo treats as unknown.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
