// Stand-in for the native part of com.melsatra.arvmedia.exporter.OneTrimExport (a Robolectric
// shadow), which copies the range from startTime to endTime (ms) of each input into its output
// without re-encoding. The streams are not parsed: each output is a PlainMp4 of its input's
// picture size and of the range's duration, holding plain grey frames at 30 fps. The end comes
// through OneExport's onNativeStateNotify: 2 complete, 1 canceled, 0 error (-2 for an input that
// cannot be read, -5 for an output that cannot be written).
package com.melsatra.arvmedia.exporter.shadows;

import com.melsatra.arcompose.shadows.MediaInput;
import com.melsatra.arcompose.shadows.PlainMp4;
import com.melsatra.arvmedia.exporter.OneTrimExport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * The first timestamp of each output is its range's start, clamped to the input.
 */
@Implements(OneTrimExport.class)
public class ShadowOneTrimExport {
    private static final String DOMAIN = "OneTrimExport";
    private static final int FPS = 30;

    @RealObject
    private OneTrimExport mExport;
    private String[] mInputs;
    private String[] mOutputs;
    private long mStartMs;
    private long mEndMs;
    private long[] mFirstTimestampsMs;
    private final ExportWork mWork = new ExportWork(DOMAIN);
    private volatile double mProgress;

    @Implementation
    protected void nativeCreate(String[] inputUrl, String[] outputUrl, long startTime, long endTime) {
        mInputs = inputUrl;
        mOutputs = outputUrl;
        mStartMs = startTime;
        mEndMs = endTime;
    }

    @Implementation
    protected synchronized void nativeStart() {
        mWork.start(new Runnable() {
            @Override
            public void run() {
                trim();
            }
        });
    }

    @Implementation
    protected void nativeCancel() {
        mWork.cancel();
    }

    @Implementation
    protected void nativeRelease() {
        mWork.release();
    }

    @Implementation
    protected double nativeGetProgress() {
        return mProgress;
    }

    @Implementation
    protected synchronized long[] nativeGetFirstTimestampsMs() {
        return mFirstTimestampsMs;
    }

    private void trim() {
        long[] first = new long[mInputs.length];
        for (int i = 0; i < mInputs.length; i++) {
            MediaInput input;
            try {
                input = MediaInput.open(mInputs[i]);
            } catch (IOException e) {
                ExportWork.notify(mExport, 0, MediaInput.ERROR_INPUT, DOMAIN, e.getMessage());
                return;
            }
            long start = Math.min(Math.max(0, mStartMs), input.durationMs);
            long end = Math.min(mEndMs, input.durationMs);
            first[i] = start;
            PlainMp4 mp4 = null;
            try {
                byte[] picture = MediaInput.encode(MediaInput.grey(input.width, input.height), "jpeg", 90);
                mp4 = new PlainMp4(mOutputs[i], input.width, input.height);
                for (long t = start; t < end && !mWork.isCanceled(); t += 1000 / FPS) {
                    mp4.writeSample(picture, 0, picture.length, (t - start) * 1000);
                    mProgress = (i + (double) (t - start) / (end - start)) / mInputs.length;
                }
                if (mWork.isCanceled()) {
                    ExportWork.notify(mExport, 1, 0, null, null);
                    return;
                }
                mp4.finish(Math.max(0, end - start));
                mp4 = null;
            } catch (IOException e) {
                ExportWork.notify(mExport, 0, MediaInput.ERROR_OUTPUT, DOMAIN, e.getMessage());
                return;
            } finally {
                if (mp4 != null) {
                    mp4.abort();
                }
            }
        }
        synchronized (this) {
            mFirstTimestampsMs = first;
        }
        mProgress = 1;
        ExportWork.notify(mExport, 2, 0, null, null);
    }
}
