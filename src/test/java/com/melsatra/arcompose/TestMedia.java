package com.melsatra.arcompose;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melsatra.arcompose.shadows.PlainMp4;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Inputs for the media tests, and waiting on the host's clock.
 */
public final class TestMedia {

    private TestMedia() {
    }

    public static File jpeg(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            image.setRGB(x, height / 2, 0xff0000);
        }
        ImageIO.write(image, "jpeg", file);
        return file;
    }

    /**
     * A video of the size and duration with one sample a frame at 30 fps.
     */
    public static File mp4(File file, int width, int height, long durationMs) throws IOException {
        PlainMp4 mp4 = new PlainMp4(file.getPath(), width, height);
        byte[] sample = new byte[64];
        for (long t = 0; t < durationMs; t += 33) {
            mp4.writeSample(sample, 0, sample.length, t * 1000);
        }
        mp4.finish(durationMs);
        return file;
    }

    /**
     * Lets ms pass, on the host's clock and in real time, a millisecond at a time: what the
     * project's threads do within one step happens at one time on the host's clock.
     */
    public static void tick(long ms) throws InterruptedException {
        for (int i = 0; i < ms; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(1);
        }
    }

    /**
     * Runs the main looper and moves the host's clock on (background loopers and delayed work wait
     * on it) until the condition holds; fails after about 10 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (condition.call()) {
                return;
            }
            tick(5);
        }
        fail("timed out");
    }
}
