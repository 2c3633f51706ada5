// Stand-in for the native part of com.melsatra.arveditor.INSEditor (a Robolectric shadow), the
// editor that decodes the input's media items, renders each frame through the strategy's Java
// texture filter and encodes the output. Nothing is decoded or encoded: start() runs a thread,
// and waits for it, that makes a GL context current and calls the filter's init, filter for each
// output frame (at ARVEditor:Fps, 30 when not given, over each item's range at its playback
// speed) and deinit, writing a PlainMp4 of ARVEditor:Width x Height (the input's size when not
// given) whose frames are plain grey pictures. The editor's callbacks come from that thread:
// progress, update 0 each second of output, then end, canceled (the file is removed) or error (-2
// for an input that cannot be read, -5 for an output that cannot be written, else the filter's
// own code).
package com.melsatra.arveditor.shadows;

import com.melsatra.arcompose.shadows.MediaInput;
import com.melsatra.arcompose.shadows.OffscreenGl;
import com.melsatra.arcompose.shadows.PlainMp4;
import com.melsatra.arplayer.shadows.NativeBridge;
import com.melsatra.arveditor.INSEditor;
import com.melsatra.arveditor.filter.TextureFilter;
import com.melsatra.arveditor.strategy.Strategy;
import com.melsatra.arveditor.strategy.StrategyExport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs export strategies.
 */
@Implements(INSEditor.class)
public class ShadowINSEditor {

    @RealObject
    private INSEditor mEditor;
    private volatile boolean mStop;

    @Implementation
    protected void nativeStart(final Strategy strategy) {
        mStop = false;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                export(strategy);
            }
        }, "INSEditorStandIn");
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected void nativeStop() {
        mStop = true;
    }

    private void export(Strategy strategy) {
        Map<String, String> options = new HashMap<>();
        for (String option : strategy.getOptions()) {
            int at = option.indexOf('=');
            if (option.startsWith("ARVEditor:") && at > 0) {
                options.put(option.substring("ARVEditor:".length(), at), option.substring(at + 1));
            }
        }
        MediaInput input;
        try {
            input = MediaInput.open(strategy.getInput());
        } catch (IOException e) {
            call("onNativeError", int.class, MediaInput.ERROR_INPUT);
            return;
        }
        int width = intOption(options, "Width", input.width);
        int height = intOption(options, "Height", input.height);
        int fps = intOption(options, "Fps", 30);
        StrategyExport.MediaItem[] items = strategy instanceof StrategyExport
                ? ((StrategyExport) strategy).getMediaItems() : new StrategyExport.MediaItem[0];
        if (items.length == 0) {
            StrategyExport.MediaItem whole = new StrategyExport.MediaItem();
            whole.endTime = Long.MAX_VALUE;
            items = new StrategyExport.MediaItem[] {whole};
        }
        double totalUs = 0;
        for (StrategyExport.MediaItem item : items) {
            totalUs += rangeMs(item, input) * 1000.0 / speed(item);
        }

        TextureFilter filter = strategy.getTextureFilter();
        OffscreenGl gl = new OffscreenGl(width, height);
        int error = filter.init(input.width, input.height, input.image == null, gl.framebuffer(), false);
        if (error != 0) {
            gl.release();
            call("onNativeError", int.class, error);
            return;
        }
        PlainMp4 mp4 = null;
        boolean canceled = false;
        try {
            byte[] picture = MediaInput.encode(MediaInput.grey(width, height), "jpeg", 90);
            mp4 = new PlainMp4(strategy.getOutput(), width, height);
            TextureFilter.Frame frame = new TextureFilter.Frame();
            frame.textureId = gl.newTexture();
            long frames = 0;
            for (int i = 0; i < items.length && !mStop && error == 0; i++) {
                long rangeMs = rangeMs(items[i], input);
                for (long n = 0; n * 1000 * speed(items[i]) < rangeMs * fps && !mStop && error == 0; n++) {
                    frame.rawPtsMs = items[i].startTime + (long) (n * 1000 * speed(items[i]) / fps);
                    frame.ptsUs = frames * 1000000L / fps;
                    gl.bind();
                    error = filter.filter(frame);
                    if (error == 0) {
                        mp4.writeSample(picture, 0, picture.length, frame.ptsUs);
                        call("onNativeProgress", double.class, Math.min(1, frame.ptsUs / Math.max(1, totalUs)));
                        if (++frames % fps == 0) {
                            call("onNativeUpdate", int.class, 0);
                        }
                    }
                }
            }
            canceled = mStop;
            if (error == 0 && !canceled) {
                mp4.finish((long) (totalUs / 1000));
                mp4 = null;
            }
        } catch (IOException e) {
            error = MediaInput.ERROR_OUTPUT;
        } finally {
            filter.deinit();
            if (mp4 != null) {
                mp4.abort();
            }
            gl.release();
        }
        if (error != 0) {
            call("onNativeError", int.class, error);
        } else if (canceled) {
            call("onNativeCanceled", null, null);
        } else {
            call("onNativeUpdate", int.class, 0);
            call("onNativeProgress", double.class, 1.0);
            call("onNativeEnd", null, null);
        }
    }

    private static int intOption(Map<String, String> options, String key, int fallback) {
        try {
            int value = Integer.parseInt(options.get(key));
            return value > 0 ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double speed(StrategyExport.MediaItem item) {
        return item.playbackSpeed > 0 ? item.playbackSpeed : 1;
    }

    /**
     * The item's range within the input; an image counts as one frame.
     */
    private static long rangeMs(StrategyExport.MediaItem item, MediaInput input) {
        long end = input.durationMs > 0 ? Math.min(item.endTime, input.durationMs) : item.startTime + 1;
        return Math.max(0, end - item.startTime);
    }

    private void call(String callback, Class<?> type, Object arg) {
        if (type == null) {
            NativeBridge.call(mEditor, INSEditor.class, callback, new Class<?>[0]);
        } else {
            NativeBridge.call(mEditor, INSEditor.class, callback, new Class<?>[]{type}, arg);
        }
    }
}
