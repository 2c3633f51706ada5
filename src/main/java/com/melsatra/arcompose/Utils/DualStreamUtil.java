package com.melsatra.arcompose.Utils;

import android.media.MediaCodec;

import com.melsatra.arcompose.ImageData;

/**
 * Helpers shared by the two decoders of a dual-stream player.
 */
public class DualStreamUtil {

    /**
     * Time since start(); a start time of 0 means not started.
     */
    public static class SystemClock {
        private long mStartTimeNs;

        public void start() {
            mStartTimeNs = System.nanoTime();
        }

        public void reset() {
            mStartTimeNs = 0;
        }

        public long getCurrentTimeUs() {
            return (System.nanoTime() - mStartTimeNs) / 1000;
        }
    }

    /**
     * Lets one thread wait until another has done a posted task.
     */
    public static class TaskWaiter extends com.melsatra.onecamera.TaskWaiter {
    }

    /**
     * A decoded output buffer waiting to be rendered or released: its decoder index, the pts it
     * was queued with and whether it was a key frame.
     */
    public static class RenderInfo {
        public int mIndex;
        public long mPts;
        public int mIFrame;

        public RenderInfo(int index, long pts, int iFrame) {
            mIndex = index;
            mPts = pts;
            mIFrame = iFrame;
        }
    }

    public static class ClockUtil {
        public static long getCurTimeNs() {
            return System.nanoTime();
        }

        public static double setNsToMs(long ns) {
            return ns / 1000000.0;
        }
    }

    public static boolean isIFrame(ImageData imageData) {
        return (imageData.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }

    /**
     * Waits on waitLock, whose monitor the caller holds, until deadlineNs (System.nanoTime()
     * base) or a notify; a deadline already passed returns at once.
     */
    public static void waitUntil(Object waitLock, long deadlineNs) {
        long timeoutNs = deadlineNs - System.nanoTime();
        if (timeoutNs <= 0) {
            return;
        }
        long timeoutMs = timeoutNs / 1000000;
        int restNs = (int) (timeoutNs - timeoutMs * 1000000);
        try {
            waitLock.wait(timeoutMs, restNs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
