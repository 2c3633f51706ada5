// Stand-in for the native part of com.melsatra.arcompose.Muxing (a Robolectric shadow), the muxer
// that writes encoded video frames and audio packets into a media file. The packets are written
// as they are into a PlainMp4 of the video's size, whose duration is the last packet's time.
// Errors go through Muxing's notifyEvent (1, -5 for an output that cannot be written).
package com.melsatra.arcompose.shadows;

import com.melsatra.arcompose.Muxing;
import com.melsatra.arplayer.shadows.NativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * One output per instance; the native handle is 1 while it lives.
 */
@Implements(Muxing.class)
public class ShadowMuxing {

    @RealObject
    private Muxing mMuxing;
    private String mPath;
    private int mWidth;
    private int mHeight;
    private PlainMp4 mMp4;

    @Implementation
    protected long nativeCreate() {
        return 1;
    }

    @Implementation
    protected void nativeSetOutput(long instance, String outputPath) {
        mPath = outputPath;
    }

    @Implementation
    protected void nativeSetVideoInfo(long instance, int fps, int outputWidth, int outputHeight,
                                      byte[] extradata, int extradataSize) {
        mWidth = outputWidth;
        mHeight = outputHeight;
    }

    @Implementation
    protected synchronized void nativeStart(long instance) {
        try {
            mMp4 = new PlainMp4(mPath, mWidth, mHeight);
        } catch (IOException e) {
            notifyError();
        }
    }

    @Implementation
    protected void nativePostAudioPacket(long instance, byte[] data, int offset, int size, long timeUs) {
        write(data, offset, size, timeUs);
    }

    @Implementation
    protected void nativePostFramePacket(long instance, byte[] data, int offset, int size, long timeUs) {
        write(data, offset, size, timeUs);
    }

    private synchronized void write(byte[] data, int offset, int size, long timeUs) {
        if (mMp4 == null) {
            return;
        }
        try {
            mMp4.writeSample(data, offset, size, timeUs);
        } catch (IOException e) {
            mMp4.abort();
            mMp4 = null;
            notifyError();
        }
    }

    @Implementation
    protected synchronized int nativeStop(long instance) {
        if (mMp4 == null) {
            return MediaInput.ERROR_OUTPUT;
        }
        try {
            mMp4.finish(-1);
            mMp4 = null;
            return 0;
        } catch (IOException e) {
            mMp4.abort();
            mMp4 = null;
            return MediaInput.ERROR_OUTPUT;
        }
    }

    @Implementation
    protected synchronized void nativeRelease(long instance) {
        if (mMp4 != null) {
            mMp4.abort();
            mMp4 = null;
        }
    }

    private void notifyError() {
        NativeBridge.call(mMuxing, Muxing.class, "notifyEvent",
                new Class<?>[]{int.class, int.class, int.class}, 1, MediaInput.ERROR_OUTPUT, 0);
    }
}
