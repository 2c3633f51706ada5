/*
 * Robolectric tests that feed the stream players and the image pipeline with made-up H.264 packets
 * and check what reaches their render targets. Each test builds packets with packet(i) and puts
 * them at 33 ms steps through TestMedia.tick, which moves the main looper's clock. It then uses
 * TestMedia.waitFor until a render or capture callback has seen the expected frame, and releases
 * players before asserting. The packet index travels in each packet's gyro matrix and timestamp,
 * so the callbacks can tell exactly which frames came through.
 */
package com.melsatra.arcompose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.melsatra.arcompose.Utils.DualStreamUtil;
import com.melsatra.arplayer.DualStreamTarget;
import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.ShadowTexture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {

    /**
     * A fresh directory for each test, removed afterwards; the capture test writes its JPEG here.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** SPS (baseline, 1440x720) and PPS */
    private static final byte[] CSD = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x68, 0x16,
            (byte) 0xe4, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /**
     * Packet i of a stream: a key frame every tenth, at i ms, with i in its gyro matrix. The tests
     * put packets at the camera's pace, 30 a second.
     */
    private static ImageData packet(int i) {
        ImageData packet = new ImageData();
        // Start code, then a fifth byte chosen by the key-frame test, then (byte) i so no two
        // packets of a run are alike; for example, i = 10 takes the key-frame byte and i = 11 does
        // not.
        packet.data = new byte[]{0, 0, 0, 1, (byte) (i % 10 == 0 ? 0x65 : 0x41), (byte) i, 0x10, 0x20};
        packet.data_size = packet.data.length;
        // The flag agrees with the NAL byte, so packets 0, 10, 20 and so on are the only key
        // frames a decoder can start from.
        packet.flags = i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        // A one-element matrix holding only i, which the render callbacks read back as a float to
        // name the frame.
        packet.gyroMatrix = new float[]{i};
        // Milliseconds to nanoseconds: i = 19 gives 19000000, the value checked after the first
        // test.
        packet.timestampNs = i * 1000000L;
        packet.csd = CSD;
        return packet;
    }

    /**
     * Starts an InstaPlayer on the target and puts packets 0 to 19; each rendered frame's gyro
     * value goes into gyro.
     */
    private static InstaPlayer startInstaPlayer(GlTarget target, final List<Float> gyro) throws InterruptedException {
        // Runs once per rendered frame; callers pass a synchronized list because waitFor reads it
        // while frames are still arriving.
        target.setOnFrameRenderCallback(new GlTarget.OnFrameRenderCallback() {
            @Override
            public void onFrameRender(GlTarget glTarget, ShadowTexture texture) {
                gyro.add(texture.getOpaqueObject().getFloatArray("gyroMatrix")[0]);
            }
        });
        // Bound to the main looper, which only moves when TestMedia.tick idles it, so the player's
        // work is driven by the test's steps.
        InstaPlayer player = new InstaPlayer(Looper.getMainLooper());
        player.setPreviewSurface(SurfaceLike.createNullableObject(target));
        player.setVideoSize(1440, 720);
        player.setFormat("h264");
        player.setSourceStreamFPS(30);
        // The player is started before any put.
        player.start();
        // Twenty packets 33 ms apart, close to the 30 fps set above; each tick lets the player's
        // threads run before the next packet.
        for (int i = 0; i < 20; i++) {
            player.put(packet(i));
            TestMedia.tick(33);
        }
        return player;
    }

    @Test
    public void instaPlayerRendersDecodedFramesIntoItsGlTarget() throws Exception {
        final List<Float> gyro = Collections.synchronizedList(new ArrayList<Float>());
        GlTarget target = new GlTarget();
        InstaPlayer player = startInstaPlayer(target, gyro);
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly five frames; together with the drop of the first fifteen, this expects
                // frames 15 to 19.
                return gyro.size() == 5;
            }
        });
        player.release();
        target.release();

        // the first 15 decoded frames are dropped
        assertEquals(List.of(15f, 16f, 17f, 18f, 19f), gyro);
        // The image info keeps the last rendered frame's timestamp, 19 ms in nanoseconds.
        assertEquals(19000000L, player.getImageInfo().timestampNs);
    }

    @Test
    public void playersPlayAgainAfterARestart() throws Exception {
        final List<Float> gyro = Collections.synchronizedList(new ArrayList<Float>());
        GlTarget target = new GlTarget();
        InstaPlayer player = startInstaPlayer(target, gyro);
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the first run's last frame so the stop comes after everything put so
                // far has been shown.
                return gyro.contains(19f);
            }
        });
        player.stop();
        player.start();
        // The second run starts at packet 20, a key frame since 20 % 10 == 0, so the restarted
        // decoder can begin at once.
        for (int i = 20; i < 30; i++) {
            player.put(packet(i));
            TestMedia.tick(33);
        }
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gyro.contains(29f);
            }
        });
        player.release();
        target.release();

        // Every callback is empty; this part checks only that start and stop can alternate and
        // then release.
        final SingleStreamPlayer single = new SingleStreamPlayer("left", new SingleStreamPlayer.RenderAvailableCallback() {
            @Override
            public void onError(SingleStreamPlayer p, int error) {
            }

            @Override
            public void onDropFrame(LinkedList<ImageData> recentlyData) {
            }

            @Override
            public void onForceRender() {
            }

            @Override
            public void onInput(long timeNs, DualStreamUtil.RenderInfo frame) {
            }
        });
        TestMedia.waitFor(MediaComposeTest.ended(new Runnable() {
            @Override
            public void run() {
                // Two full start/stop cycles inside one Runnable, handed to waitFor through
                // MediaComposeTest.ended.
                single.start();
                single.stop();
                single.start();
                single.stop();
            }
        }));
        single.release();
    }

    @Test
    public void dualStreamPlayerRendersTheTwoStreamsInPairs() throws Exception {
        final List<Long> rendered = Collections.synchronizedList(new ArrayList<Long>());
        final List<Float> gyro = Collections.synchronizedList(new ArrayList<Float>());
        DualStreamTarget target = new DualStreamTarget(new DualStreamTarget.OnDualStreamFrameRenderCallback() {
            @Override
            public void onDualStreamFrameRender(DualStreamTarget t, DualStreamTarget.DualShadowObj obj) {
            }

            @Override
            public void onDualStreamSurfaceRender(DualStreamTarget t, DualStreamTarget.DualExtra extra) {
                // Origin pts in nanoseconds divided by a million gives back the packet index, for
                // example 7000000 gives 7.
                rendered.add(extra.getOriginPts() / 1000000);
                gyro.add(extra.getGyroMatrix()[0]);
            }
        }, new Surface(new SurfaceTexture(1)), new Surface(new SurfaceTexture(2)));
        DualStreamPlayer player = new DualStreamPlayer(Looper.getMainLooper());
        player.setPreviewSurface(SurfaceLike.createNullableObject(target), null, 1440, 720);
        player.setFormat("h264");
        player.setSourceStreamFPS(30);
        player.start();
        for (int i = 0; i < 12; i++) {
            player.putLeftData(packet(i));
            // the right stream loses frame 3: the left one is not shown alone
            if (i != 3) {
                player.putRightData(packet(i));
            }
            TestMedia.tick(33);
        }
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rendered.contains(11L);
            }
        });
        player.release();

        // (the host's clock stands still while a decoder takes in packets that came at once, so
        // the first ones may share a time and be lost)
        assertFalse(rendered.contains(3L));
        // indexOf(4L) begins the comparison at the first pair after the gap, so every pair from 4
        // to 11 must come once and in order.
        assertEquals(List.of(4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L),
                rendered.subList(rendered.indexOf(4L), rendered.size()));
        // A delta of 0 demands the last pair's gyro value be exactly 11.
        assertEquals(11f, gyro.get(gyro.size() - 1), 0);
        // The last pair's timestamp, 11 ms in nanoseconds.
        assertEquals(11000000L, player.getImageInfo().timestampNs);
    }
    @Test
    public void imagePipelineCapturesAnImageOfTheStream() throws Exception {
        final String[] captured = {null};
        ImagePipeline pipeline = new ImagePipeline(RuntimeEnvironment.getApplication(), PlayerBackend.MediaCodecPlayer,
                new ImagePipeline.Callbacks() {
                    @Override
                    public void onPipelineError(ImagePipeline p, int errType, int errCode, String errAtOperate) {
                    }

                    @Override
                    public void onPipelineRecordComplete(ImagePipeline p) {
                    }

                    @Override
                    public void onPipelineRecordError(ImagePipeline p, int errCode) {
                    }

                    @Override
                    public void onPipelineInfo(int what, int extra, Object data) {
                    }

                    @Override
                    public void onPipelineImageCaptured(ImagePipeline p, int width, int height, int quality,
                                                        String path) {
                        captured[0] = width + "x" + height + " " + path;
                    }
                }, new Handler(Looper.getMainLooper()));
        pipeline.setInputFormat("h264");
        pipeline.setInputFps(30);
        pipeline.setInputWideoResolution(1440, 720);
        pipeline.setSurface(new Surface(new SurfaceTexture(3)));
        pipeline.open(null, RenderWay.PlanarKeep);
        File image = mFolder.newFile("capture.jpg");
        // The capture is asked for before any packet is put, at 320x160 with quality 90; the
        // callback builds the string checked at the end.
        pipeline.captureImage(320, 160, 90, image.getPath());
        // At most twenty packets, stopping early once the capture callback has filled captured[0].
        for (int i = 0; i < 20 && captured[0] == null; i++) {
            pipeline.putImage(packet(i));
            TestMedia.tick(33);
        }
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return captured[0] != null;
            }
        });
        // Read before release, while the pipeline still holds the latest frame's gyro matrix.
        float[] gyro = pipeline.getCurrentGyroMatrix();
        pipeline.release();

        assertEquals("320x160 " + image.getPath(), captured[0]);
        // Reads the written file back to check it is a real image of the asked width.
        assertEquals(320, ImageIO.read(image).getWidth());
        // The gyro value is a packet index, expected at 15 or later, like the first rendered frame
        // in the InstaPlayer test.
        assertTrue(gyro[0] >= 15);
    }
}
