// Stand-in for the native part of com.melsatra.arcompose.TextureEncoder (a Robolectric shadow),
// the encoder that reads posted GL textures and muxes them, with posted audio, into a file or a
// live stream. Nothing is encoded: each posted frame is written as a plain grey JPEG of the output
// size into a PlainMp4 at the frame's time, each audio packet as it is; stop() ends the file. Live
// outputs (flv, rtmp/rtsp addresses) write nothing. Events go through TextureEncoder's
// notifyEvent, which posts them on its handler: live started (4) when asked for, output file
// update (5) each second of video, complete (2), or error (1, -5 for an output that cannot be
// written).
package com.melsatra.arcompose.shadows;

import com.melsatra.arcompose.TextureEncoder;
import com.melsatra.arplayer.shadows.NativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * One output per instance.
 */
@Implements(TextureEncoder.class)
public class ShadowTextureEncoder {

    @RealObject
    private TextureEncoder mEncoder;
    private int mFps;
    private int mWidth;
    private int mHeight;
    private String mFormat;
    private String mPath;
    private boolean mFeedbackLiveStarted;
    private PlainMp4 mMp4;
    private byte[] mFrame;
    private long mFrames;

    @Implementation
    protected void nativeSetOutput(int outputFps, int w, int h, int avgBitrate, String format, int renderWay,
                                   String path, boolean needFeedbackLiveStreamStarted) {
        mFps = outputFps > 0 ? outputFps : 30;
        mWidth = w;
        mHeight = h;
        mFormat = format;
        mPath = path;
        mFeedbackLiveStarted = needFeedbackLiveStreamStarted;
    }

    private boolean isLive() {
        String path = mPath.toLowerCase();
        return "flv".equals(mFormat) || path.startsWith("rtmp") || path.startsWith("rtsp");
    }

    @Implementation
    protected synchronized int nativePrepare() {
        if (mPath == null) {
            return MediaInput.ERROR_OUTPUT;
        }
        if (isLive()) {
            return 0;
        }
        try {
            mFrame = MediaInput.encode(MediaInput.grey(Math.max(1, mWidth), Math.max(1, mHeight)), "jpeg", 90);
            mMp4 = new PlainMp4(mPath, mWidth, mHeight);
            return 0;
        } catch (IOException e) {
            return MediaInput.ERROR_OUTPUT;
        }
    }

    @Implementation
    protected void nativeStart() {
        if (isLive() && mFeedbackLiveStarted) {
            notifyEvent(4, 0);
        }
    }

    @Implementation
    protected synchronized void nativePostFrame(int textureId, boolean isExternalOes, long nativeEglContext,
                                                long timestampUs, float[] matrix, float[] gyroMatrix) {
        if (mMp4 == null) {
            return;
        }
        try {
            mMp4.writeSample(mFrame, 0, mFrame.length, timestampUs);
            if (++mFrames % mFps == 0) {
                notifyEvent(5, 0);
            }
        } catch (IOException e) {
            fail();
        }
    }

    @Implementation
    protected synchronized void nativePostAudioPacket(byte[] buffer, int offset, int length, long timestampUs) {
        if (mMp4 == null) {
            return;
        }
        try {
            mMp4.writeSample(buffer, offset, length, timestampUs);
        } catch (IOException e) {
            fail();
        }
    }

    @Implementation
    protected synchronized void nativeStop() {
        if (mMp4 != null) {
            try {
                mMp4.finish(mFrames * 1000 / mFps);
            } catch (IOException e) {
                fail();
                return;
            }
            mMp4 = null;
        }
        notifyEvent(2, 0);
    }

    @Implementation
    protected synchronized void nativeRelease() {
        if (mMp4 != null) {
            mMp4.abort();
            mMp4 = null;
        }
    }

    private void fail() {
        mMp4.abort();
        mMp4 = null;
        notifyEvent(1, MediaInput.ERROR_OUTPUT);
    }

    private void notifyEvent(int what, int arg1) {
        NativeBridge.call(mEncoder, TextureEncoder.class, "notifyEvent",
                new Class<?>[]{int.class, int.class, int.class}, what, arg1, 0);
    }
}
