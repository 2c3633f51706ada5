// Stand-in for the native part of com.melsatra.arcompose.ARCompose (a Robolectric shadow), the
// composer that decodes a file, runs each frame through the Java texture filter and encodes the
// result. Nothing is decoded or encoded: open() starts a thread that makes a GL context current,
// calls the filter's init, filter for each frame (at 30 fps over the input's duration; one frame
// for an image output, at ARCompose:SeekPos) and deInit, as the native part does, and writes the
// output: a JPEG of ARCompose:TargetWidth x TargetHeight made from the input (image2), else a
// PlainMp4 of that size and the input's duration. Events go through ARCompose's notifyEvent, so
// they come later on its looper: progress (3), output file update (5), then complete (2) or error
// (1, with -2 for an input that cannot be read, -5 for an output that cannot be written, or the
// filter's own code).
package com.melsatra.arcompose.shadows;

import com.melsatra.arcompose.ARCompose;
import com.melsatra.arcompose.TextureFilterWrapper;
import com.melsatra.arplayer.shadows.NativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One compose job per instance.
 */
@Implements(ARCompose.class)
public class ShadowARCompose {
    private static final int ERROR_CANCELED = -125;
    private static final int FPS = 30;

    @RealObject
    private ARCompose mCompose;
    private String mInput;
    private String mOutput;
    private final Map<String, String> mOptions = new HashMap<>();
    private TextureFilterWrapper mFilter;
    private boolean mRotated;
    private Thread mWorker;
    private volatile boolean mStop;
    private volatile int mResult;

    @Implementation
    protected void nativeSetDataSource(String mp4, String raw, String param) {
        mInput = mp4;
    }

    @Implementation
    protected void nativeSetOutput(String path) {
        mOutput = path;
    }

    @Implementation
    protected void nativeSetOption(String option) {
        int at = option.indexOf('=');
        if (at > 0) {
            mOptions.put(option.substring(0, at), option.substring(at + 1));
        }
    }

    @Implementation
    protected void nativeSetTextureFilter(TextureFilterWrapper filter, boolean rotated) {
        mFilter = filter;
        mRotated = rotated;
    }

    @Implementation
    protected synchronized void nativeOpen() {
        mStop = false;
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                mResult = compose();
                if (mResult == 0) {
                    notifyEvent(5, 0);
                    notifyEvent(2, 0);
                } else if (mResult != ERROR_CANCELED) {
                    notifyEvent(1, mResult);
                }
            }
        }, "ARComposeStandIn");
        mWorker.setDaemon(true);
        mWorker.start();
    }

    @Implementation
    protected int nativeWait() {
        Thread worker;
        synchronized (this) {
            worker = mWorker;
        }
        join(worker);
        return mResult;
    }

    @Implementation
    protected void nativeReset() {
        stop();
    }

    @Implementation
    protected void nativeRelease() {
        stop();
    }

    private void stop() {
        Thread worker;
        synchronized (this) {
            mStop = true;
            worker = mWorker;
            mWorker = null;
        }
        join(worker);
    }

    private static void join(Thread worker) {
        if (worker == null || worker == Thread.currentThread()) {
            return;
        }
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private int option(String key, int fallback) {
        String value = mOptions.get(key);
        try {
            return value != null ? (int) Double.parseDouble(value) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private int compose() {
        MediaInput input;
        try {
            input = MediaInput.open(mInput);
        } catch (IOException e) {
            return MediaInput.ERROR_INPUT;
        }
        int width = option("ARCompose:TargetWidth", 0);
        int height = option("ARCompose:TargetHeight", 0);
        if (width <= 0 && height <= 0) {
            width = input.width;
            height = input.height;
        } else if (width <= 0) {
            width = height * input.width / Math.max(1, input.height);
        } else if (height <= 0) {
            height = width * input.height / Math.max(1, input.width);
        }
        boolean image = "image2".equals(mOptions.get("FFMuxer:OutputFormat"));
        double seekPos = mOptions.containsKey("ARCompose:SeekPos")
                ? Double.parseDouble(mOptions.get("ARCompose:SeekPos")) : 0;
        int frames = image ? 1 : (int) Math.max(1, input.durationMs * FPS / 1000);

        OffscreenGl gl = new OffscreenGl(width, height);
        PlainMp4 mp4 = null;
        try {
            int texture = gl.newTexture();
            if (mFilter != null) {
                // images come as 2D textures (1), video frames as OES textures (0)
                int error = (Integer) NativeBridge.call(mFilter, TextureFilterWrapper.class, "init",
                        new Class<?>[]{int.class, int.class, int.class, int.class, boolean.class},
                        input.width, input.height, input.image != null ? 1 : 0, gl.framebuffer(), mRotated);
                if (error != 0) {
                    return error;
                }
            }
            byte[] picture = MediaInput.encode(input.picture(width, height), "jpeg",
                    option("FFEncoder:JpegTurboEncodingQuality", 90));
            if (!image) {
                mp4 = new PlainMp4(mOutput, width, height);
            }
            int progress = -1;
            for (int i = 0; i < frames; i++) {
                if (mStop) {
                    break;
                }
                long ptsUs = image ? (long) (seekPos * input.durationMs * 1000) : i * 1000000L / FPS;
                gl.bind();
                if (mFilter != null) {
                    int error = (Integer) NativeBridge.call(mFilter, TextureFilterWrapper.class, "filter",
                            new Class<?>[]{int.class, long.class}, texture, ptsUs);
                    if (error != 0) {
                        deInit();
                        return error;
                    }
                }
                if (mp4 != null) {
                    mp4.writeSample(picture, 0, picture.length, ptsUs);
                }
                if ((i + 1) * 100 / frames != progress) {
                    progress = (i + 1) * 100 / frames;
                    notifyEvent(3, progress);
                }
            }
            deInit();
            if (mStop) {
                return ERROR_CANCELED;
            }
            if (mp4 != null) {
                mp4.finish(input.durationMs);
                mp4 = null;
            } else {
                MediaInput.write(mOutput, picture);
            }
            return 0;
        } catch (IOException e) {
            return MediaInput.ERROR_OUTPUT;
        } finally {
            if (mp4 != null) {
                mp4.abort();
            }
            if (mStop && mOutput != null) {
                new File(mOutput).delete();
            }
            gl.release();
        }
    }

    private void deInit() {
        if (mFilter != null) {
            NativeBridge.call(mFilter, TextureFilterWrapper.class, "deInit", new Class<?>[0]);
        }
    }

    private void notifyEvent(int what, int arg1) {
        NativeBridge.call(mCompose, ARCompose.class, "notifyEvent",
                new Class<?>[]{int.class, int.class, int.class}, what, arg1, 0);
    }
}
