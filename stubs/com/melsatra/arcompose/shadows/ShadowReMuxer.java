// Stand-in for the native part of com.melsatra.arcompose.ReMuxer (a Robolectric shadow), which
// copies a media file's streams into a new container tagged with its stereo and spherical
// projection. The streams are not parsed: the input's bytes are copied to the output in chunks,
// with progress; the tags are kept but not written. The end is reported through ReMuxer's onState
// (0 eos, 1 error with -2 for an unreadable input and -5 for an unwritable output, 2 canceled),
// from the remuxing thread.
package com.melsatra.arcompose.shadows;

import com.melsatra.arcompose.ReMuxer;
import com.melsatra.arplayer.shadows.NativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One remux per instance.
 */
@Implements(ReMuxer.class)
public class ShadowReMuxer {
    private static final int CHUNK = 64 * 1024;

    @RealObject
    private ReMuxer mReMuxer;
    private String mInput;
    private String mOutput;
    private Thread mWorker;
    private volatile boolean mCancel;
    private volatile double mProgress;
    private volatile int mState = ReMuxer.StateIdle;
    private volatile int mError;

    @Implementation
    protected void nativeSetInputFile(String inputFile) {
        mInput = inputFile;
    }

    @Implementation
    protected void nativeSetOutputFile(String outputFile) {
        mOutput = outputFile;
    }

    @Implementation
    protected int nativeRemux() {
        mState = ReMuxer.StateWorking;
        remux();
        return mError;
    }

    @Implementation
    protected synchronized int nativeRemuxAsync() {
        if (mState == ReMuxer.StateWorking) {
            return -16;
        }
        mState = ReMuxer.StateWorking;
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                remux();
            }
        }, "ReMuxerStandIn");
        mWorker.setDaemon(true);
        mWorker.start();
        return 0;
    }

    @Implementation
    protected void nativeWait(int timeoutMs, ReMuxer.WaitResult waitResult) {
        Thread worker;
        synchronized (this) {
            worker = mWorker;
        }
        if (worker != null) {
            try {
                worker.join(Math.max(1, timeoutMs));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        waitResult.state = mState;
        waitResult.errorCode = mError;
    }

    @Implementation
    protected double nativeProgress() {
        return mProgress;
    }

    @Implementation
    protected void nativeCancel() {
        mCancel = true;
    }

    @Implementation
    protected void nativeRelease() {
        Thread worker;
        synchronized (this) {
            mCancel = true;
            worker = mWorker;
        }
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void remux() {
        File input = new File(mInput == null ? "" : mInput);
        int state = ReMuxer.StateEos;
        int error = 0;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(input);
        } catch (FileNotFoundException e) {
            state = ReMuxer.StateError;
            error = MediaInput.ERROR_INPUT;
        }
        if (in != null) {
            try {
                out = new FileOutputStream(mOutput);
                long total = Math.max(1, input.length());
                long copied = 0;
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (mCancel) {
                        state = ReMuxer.StateCanceled;
                        break;
                    }
                    out.write(buffer, 0, n);
                    copied += n;
                    mProgress = (double) copied / total;
                }
            } catch (IOException e) {
                state = ReMuxer.StateError;
                error = MediaInput.ERROR_OUTPUT;
            } finally {
                close(in);
                close(out);
            }
            if (state != ReMuxer.StateEos && mOutput != null) {
                new File(mOutput).delete();
            }
        }
        mError = error;
        mState = state;
        NativeBridge.call(mReMuxer, ReMuxer.class, "onState", new Class<?>[]{int.class, int.class, int.class},
                state, error, 0);
    }

    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
