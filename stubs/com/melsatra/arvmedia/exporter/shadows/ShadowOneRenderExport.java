// Stand-in for the native part of com.melsatra.arvmedia.exporter.OneRenderExport (a Robolectric
// shadow), the exporter that decodes clips, renders each frame through the Java texture filter
// and encodes an MP4. Nothing is decoded or encoded: start() runs a thread that makes a GL context
// current and calls the filter's init, filter for each output frame (at ExportInfo's fps, over
// each clip's range, its time scales stretching it) and deinit, writing a PlainMp4 of the output
// size and duration whose frames are plain grey pictures. The end comes through OneExport's
// onNativeStateNotify: 2 complete, 1 canceled (the file is removed), 0 error (-2 for a clip that
// cannot be read, -5 for an output that cannot be written, else the filter's own code).
package com.melsatra.arvmedia.exporter.shadows;

import com.melsatra.arcompose.shadows.MediaInput;
import com.melsatra.arcompose.shadows.OffscreenGl;
import com.melsatra.arcompose.shadows.PlainMp4;
import com.melsatra.arvmedia.exporter.ExportInfo;
import com.melsatra.arvmedia.exporter.FileClip;
import com.melsatra.arvmedia.exporter.OneRenderExport;
import com.melsatra.arvmedia.exporter.TextureFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * One export per instance.
 */
@Implements(OneRenderExport.class)
public class ShadowOneRenderExport {
    private static final String DOMAIN = "OneRenderExport";

    @RealObject
    private OneRenderExport mExport;
    private FileClip[] mClips;
    private ExportInfo mInfo;
    private TextureFilter mFilter;
    private final ExportWork mWork = new ExportWork(DOMAIN);
    private volatile double mProgress;

    @Implementation
    protected void nativeCreate(FileClip[] clips, FileClip[] audio, double bgmWeight, ExportInfo exportInfo,
                                TextureFilter filter) {
        mClips = clips;
        mInfo = exportInfo;
        mFilter = filter;
    }

    @Implementation
    protected synchronized void nativeStart() {
        mWork.start(new Runnable() {
            @Override
            public void run() {
                export();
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

    private void export() {
        MediaInput[] inputs = new MediaInput[mClips.length];
        long totalMs = 0;
        for (int i = 0; i < mClips.length; i++) {
            try {
                inputs[i] = MediaInput.open(mClips[i].getmUrl()[0]);
            } catch (IOException e) {
                ExportWork.notify(mExport, 0, MediaInput.ERROR_INPUT, DOMAIN, e.getMessage());
                return;
            }
            totalMs += outputLengthMs(mClips[i], inputs[i]);
        }
        int fps = mInfo.getFps() > 0 ? mInfo.getFps() : 30;
        double intervalMs = 1000.0 / fps;
        int width = mInfo.getWidth();
        int height = mInfo.getHeight();
        OffscreenGl gl = new OffscreenGl(width, height);
        PlainMp4 mp4 = null;
        int error = mFilter.init(mInfo.getSrcWidth(), mInfo.getSrcHeight(), width, height, true, gl.framebuffer(),
                false);
        if (error != 0) {
            gl.release();
            ExportWork.notify(mExport, 0, error, DOMAIN, "filter init failed");
            return;
        }
        boolean canceled = false;
        try {
            byte[] picture = MediaInput.encode(MediaInput.grey(width, height), "jpeg", 90);
            mp4 = new PlainMp4(mInfo.getUrl(), width, height);
            TextureFilter.Frame frame = new TextureFilter.Frame();
            frame.textureId = gl.newTexture();
            frame.renderTarget = true;
            double outMs = 0;
            for (int i = 0; i < mClips.length && !mWork.isCanceled() && error == 0; i++) {
                FileClip clip = mClips[i];
                frame.secTextureId = clip.getmUrl().length > 1 ? gl.newTexture() : 0;
                long end = clip.getmStartMs() + rangeMs(clip, inputs[i]);
                double raw = clip.getmStartMs();
                for (; raw < end && !mWork.isCanceled() && error == 0; raw = next(clip, raw, intervalMs)) {
                    frame.rawPtsMs = (long) raw;
                    gl.bind();
                    error = mFilter.filter(frame);
                    if (error == 0) {
                        mp4.writeSample(picture, 0, picture.length, (long) (outMs * 1000));
                        outMs += intervalMs;
                        mProgress = Math.min(1, outMs / Math.max(1, totalMs));
                    }
                }
            }
            canceled = mWork.isCanceled();
            if (error == 0 && !canceled) {
                mp4.finish(totalMs);
                mp4 = null;
                mProgress = 1;
            }
        } catch (IOException e) {
            error = MediaInput.ERROR_OUTPUT;
        } finally {
            mFilter.deinit();
            if (mp4 != null) {
                mp4.abort();
            }
            gl.release();
        }
        if (error != 0) {
            ExportWork.notify(mExport, 0, error, DOMAIN, "export failed");
        } else {
            ExportWork.notify(mExport, canceled ? 1 : 2, 0, null, null);
        }
    }

    /**
     * The clip's range within its file; an image counts as one frame.
     */
    private static long rangeMs(FileClip clip, MediaInput input) {
        long end = input.durationMs > 0 ? Math.min(clip.getmEndMs(), input.durationMs) : clip.getmStartMs() + 1;
        return Math.max(0, end - clip.getmStartMs());
    }

    private static long outputLengthMs(FileClip clip, MediaInput input) {
        double length = rangeMs(clip, input);
        FileClip.TimeScale[] scales = clip.getmTimeScales();
        for (int i = 0; scales != null && i < scales.length; i++) {
            long from = Math.max(scales[i].getStartTimeMs(), clip.getmStartMs());
            long to = Math.min(scales[i].getEndTimeMs(), clip.getmStartMs() + rangeMs(clip, input));
            if (to > from) {
                length += (to - from) * (scales[i].getFactor() - 1);
            }
        }
        return (long) length;
    }

    /**
     * The source time of the next output frame, to the microsecond.
     */
    private static double next(FileClip clip, double rawMs, double intervalMs) {
        return Math.round((rawMs + intervalMs / factorAt(clip, rawMs)) * 1000) / 1000.0;
    }

    private static double factorAt(FileClip clip, double rawMs) {
        FileClip.TimeScale[] scales = clip.getmTimeScales();
        for (int i = 0; scales != null && i < scales.length; i++) {
            if (rawMs >= scales[i].getStartTimeMs() && rawMs < scales[i].getEndTimeMs() && scales[i].getFactor() > 0) {
                return scales[i].getFactor();
            }
        }
        return 1;
    }
}
