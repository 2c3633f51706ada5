package com.melsatra.arcompose;

import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import com.melsatra.arcompose.Utils.DualStreamUtil;
import com.melsatra.arplayer.DualStreamTarget;
import com.melsatra.nativeutils.Log;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Plays the two lens streams of a camera, each with its own {@link SingleStreamPlayer}. A decoded
 * frame is held until the other stream has decoded the frame with the same timestamp; then both
 * are rendered together. A frame whose partner can no longer come is released unrendered.
 */
public class DualStreamPlayer implements SurfaceClient {
    private static final String TAG = "DualStreamPlayer";

    /**
     * Frames held per stream while waiting for the other one; more are released oldest first, so
     * the decoders never run out of output buffers.
     */
    private static final int MAX_PENDING_FRAMES = 4;
    private static final int MAX_GYRO_ENTRIES = 120;

    public interface OnErrorListener {
        void onError(DualStreamPlayer player, int errorType);
    }

    private final Handler mEventHandler;
    private final Object mLock = new Object();
    private final StreamSide mLeft = new StreamSide();
    private final StreamSide mRight = new StreamSide();
    private final LongSparseArray<float[]> mGyroMatrices = new LongSparseArray<>();
    private DualStreamTarget mDualStreamTarget;
    private OnErrorListener mErrorListener;
    private int mError;
    private volatile ImageInfo mFrameInfo;

    public DualStreamPlayer(Looper eventLooper) {
        mEventHandler = new Handler(eventLooper);
        mLeft.mOther = mRight;
        mRight.mOther = mLeft;
        mLeft.mPlayer = new SingleStreamPlayer("left", mLeft);
        mRight.mPlayer = new SingleStreamPlayer("right", mRight);
    }

    /**
     * A DualStreamTarget of surfaces gives its first surface to the left stream and its second to
     * the right one; otherwise surface goes left and secSurface right.
     */
    public void setPreviewSurface(SurfaceLike surface, SurfaceLike secSurface, int videoWidth, int videoHeight) {
        mLeft.mPlayer.setVideoSize(videoWidth, videoHeight);
        mRight.mPlayer.setVideoSize(videoWidth, videoHeight);
        mDualStreamTarget = null;
        if (surface != null && surface.isDualStreamTarget()) {
            DualStreamTarget target = surface.asDualStreamTarget();
            if (!target.isSurface()) {
                throw new RuntimeException("DualStreamPlayer: only a DualStreamTarget of surfaces is supported");
            }
            mDualStreamTarget = target;
            mLeft.mPlayer.setPreviewSurface(target.getSurface());
            mRight.mPlayer.setPreviewSurface(target.getSecSurface());
        } else {
            mLeft.mPlayer.setPreviewSurface(surface);
            mRight.mPlayer.setPreviewSurface(secSurface);
        }
    }

    public void setFormat(String format) {
        mLeft.mPlayer.setFormat(format);
        mRight.mPlayer.setFormat(format);
    }

    /**
     * Paces the input of both streams; 0 (unknown) leaves them unpaced.
     */
    public void setSourceStreamFPS(int fps) {
        if (fps <= 0) {
            return;
        }
        mLeft.mPlayer.setFps(fps);
        mRight.mPlayer.setFps(fps);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void start() {
        mLeft.mPlayer.start();
        mRight.mPlayer.start();
    }

    public void release() {
        mLeft.mPlayer.release();
        mRight.mPlayer.release();
        synchronized (mLock) {
            mLeft.mPending.clear();
            mRight.mPending.clear();
            mGyroMatrices.clear();
        }
    }

    public void putLeftData(ImageData imageData) {
        synchronized (mLock) {
            mGyroMatrices.put(imageData.timestampNs, imageData.gyroMatrix);
            if (mGyroMatrices.size() > MAX_GYRO_ENTRIES) {
                mGyroMatrices.removeAt(0);
            }
        }
        mLeft.mPlayer.put(imageData);
    }

    public void putRightData(ImageData imageData) {
        mRight.mPlayer.put(imageData);
    }

    @Override
    public ImageInfo getImageInfo() {
        return mFrameInfo;
    }

    private void notifyAndSetError(final int error) {
        synchronized (mLock) {
            if (mError != 0) {
                return;
            }
            mError = error;
        }
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mErrorListener != null) {
                    mErrorListener.onError(DualStreamPlayer.this, error);
                }
            }
        });
    }

    /**
     * Called on the decoding thread of side with each decoded frame, in timestamp order.
     */
    private void onFrameDecoded(StreamSide side, long timeNs, DualStreamUtil.RenderInfo info) {
        synchronized (mLock) {
            StreamSide other = side.mOther;
            PendingFrame match = null;
            Iterator<PendingFrame> itr = other.mPending.iterator();
            while (itr.hasNext()) {
                PendingFrame frame = itr.next();
                if (frame.mTimeNs > timeNs) {
                    break;
                }
                itr.remove();
                if (frame.mTimeNs == timeNs) {
                    match = frame;
                    break;
                }
                // Older than a frame this side has already decoded: its partner was dropped.
                other.mPlayer.postRender(frame.mInfo, false, false);
            }
            if (match == null) {
                side.mPending.add(new PendingFrame(timeNs, info));
                if (side.mPending.size() > MAX_PENDING_FRAMES) {
                    side.mPlayer.postRender(side.mPending.removeFirst().mInfo, false, false);
                }
                return;
            }
            side.mPlayer.postRender(info, true, false);
            other.mPlayer.postRender(match.mInfo, true, false);

            float[] gyroMatrix = mGyroMatrices.get(timeNs);
            while (mGyroMatrices.size() > 0 && mGyroMatrices.keyAt(0) <= timeNs) {
                mGyroMatrices.removeAt(0);
            }
            ImageInfo frameInfo = new ImageInfo();
            frameInfo.gyroMatrix = gyroMatrix;
            frameInfo.timestampNs = timeNs;
            frameInfo.mIFrame = info.mIFrame;
            mFrameInfo = frameInfo;
            if (mDualStreamTarget != null) {
                DualStreamTarget.DualExtra extra = new DualStreamTarget.DualExtra();
                extra.setOriginPts(timeNs);
                extra.setGyroMatrix(gyroMatrix);
                mDualStreamTarget.notifyDualSurfaceRender(extra);
            }
        }
    }

    private static class PendingFrame {
        final long mTimeNs;
        final DualStreamUtil.RenderInfo mInfo;

        PendingFrame(long timeNs, DualStreamUtil.RenderInfo info) {
            mTimeNs = timeNs;
            mInfo = info;
        }
    }

    /**
     * One stream: its player and the decoded frames it holds.
     */
    private class StreamSide implements SingleStreamPlayer.RenderAvailableCallback {
        SingleStreamPlayer mPlayer;
        StreamSide mOther;
        final LinkedList<PendingFrame> mPending = new LinkedList<>();

        @Override
        public void onError(SingleStreamPlayer player, int error) {
            Log.e(TAG, player.TAG + " met error: " + error);
            notifyAndSetError(error);
        }

        /**
         * Runs with the player's queue locked: keeps only the key frames, so decoding goes on from
         * the next one.
         */
        @Override
        public void onDropFrame(LinkedList<ImageData> recentlyData) {
            Iterator<ImageData> itr = recentlyData.iterator();
            while (itr.hasNext()) {
                if (!DualStreamUtil.isIFrame(itr.next())) {
                    itr.remove();
                }
            }
        }

        /**
         * Runs on this side's thread before its decoder stops: every held buffer goes back.
         */
        @Override
        public void onForceRender() {
            synchronized (mLock) {
                for (PendingFrame frame : mPending) {
                    mPlayer.postRender(frame.mInfo, false, false);
                }
                mPending.clear();
            }
        }

        @Override
        public void onInput(long timeNs, DualStreamUtil.RenderInfo frame) {
            onFrameDecoded(this, timeNs, frame);
        }
    }
}
