/*
 * Runs a render export as a native job built from video clips, audio clips, a background-music
 * weight, export settings and a texture filter. The constructor creates the native job. start,
 * cancel, getProgress and getEstimateSize forward to it directly. release frees it once, guarded
 * by the mReleased flag, and finalize calls release when that flag is still false.
 */
package com.melsatra.arvmedia.exporter;

import android.util.Log;

public class OneRenderExport extends OneExport {

    private static final String TAG = "OneRenderExport";

    static {
        // The native libraries must be loaded before the constructor's native call can work.
        NativeLibsLoader.load();
    }

    public OneRenderExport(FileClip[] clips, FileClip[] audio, double bgmWeight, ExportInfo exportInfo,
            TextureFilter filter) {

        nativeCreate(clips, audio, bgmWeight, exportInfo, filter);
    }

    @Override
    public void start() {

        nativeStart();
    }

    @Override
    public void cancel() {

        nativeCancel();
    }

    @Override
    public double getProgress() {

        return nativeGetProgress();
    }

    @Override
    public long getEstimateSize() {

        return nativeGetEstimateSize();
    }

    @Override
    public void release() {

        Log.i(TAG, "release");

        // A second release is a no-op, so native memory is never freed twice.
        if (mReleased) {

            return;
        } else {

            nativeRelease();

            mReleased = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {

        if (!mReleased) {

            this.release();
        }

        super.finalize();
    }

    private native void nativeCreate(FileClip[] clips, FileClip[] audio, double bgmWeight, ExportInfo exportInfo,
            TextureFilter filter);

    private native void nativeStart();

    private native void nativeCancel();

    private native void nativeRelease();

    private native double nativeGetProgress();

    private native long nativeGetEstimateSize();
}
