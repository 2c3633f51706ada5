package com.melsatra.arcompose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melsatra.arplayer.shadows.Mp4Probe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaComposeTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void composeRunsEachFrameThroughTheFilterIntoTheOutput() throws Exception {
        File input = TestMedia.mp4(mFolder.newFile("in.mp4"), 640, 320, 1000);
        File output = new File(mFolder.getRoot(), "out.mp4");
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        ARCompose compose = new ARCompose(Looper.getMainLooper());
        compose.setDataSource(input.getPath(), null);
        compose.setOption("FFMuxer:OutputFormat=mp4");
        compose.setOption("ARCompose:TargetWidth=320");
        compose.setOption("ARCompose:TargetHeight=160");
        compose.setTextureFilter(new DirectTextureFilter() {
            @Override
            public int init(int width, int height, TextureType type, int exportFb, boolean flipped) {
                events.add("init " + width + "x" + height + " " + type + " " + flipped);
                return 0;
            }

            @Override
            public int filterToCurrentFb(int texId, long frameTimestamp) {
                events.add("filter");
                return 0;
            }

            @Override
            public void deInit() {
                events.add("deInit");
            }
        }, true);
        final int[] progress = {0};
        final boolean[] complete = {false};
        compose.setOnProgressListener(new ARCompose.OnProgressListener() {
            @Override
            public void onProgress(int value) {
                progress[0] = value;
            }
        });
        compose.setOnCompleteListener(new ARCompose.OnCompleteListener() {
            @Override
            public void onComplete() {
                complete[0] = true;
            }
        });
        compose.setOutput(output.getPath());
        compose.open();
        assertEquals(0, compose.waitEnd());
        TestMedia.waitFor(flag(complete));
        compose.release();

        assertEquals("init 640x320 GL2_OES true", events.get(0));
        assertEquals(30, Collections.frequency(events, "filter"));
        assertEquals("deInit", events.get(events.size() - 1));
        assertEquals(100, progress[0]);
        Mp4Probe probe = Mp4Probe.probe(output.getPath());
        assertEquals(320, probe.width);
        assertEquals(1000, probe.durationMs);

        ARCompose missing = new ARCompose(Looper.getMainLooper());
        final int[] error = {0};
        missing.setOnErrorListener(new ARCompose.OnErrorListener() {
            @Override
            public void onError(int value) {
                error[0] = value;
            }
        });
        missing.setDataSource(new File(mFolder.getRoot(), "none.mp4").getPath(), null);
        missing.setOutput(output.getPath() + "2");
        missing.open();
        assertEquals(-2, missing.waitEnd());
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error[0] == -2;
            }
        });
        missing.release();
    }

    @Test
    public void mediaProcessorCompletesTasksBeyondItsWorkerLimit() throws Exception {
        MediaProcessor processor = new MediaProcessor(RuntimeEnvironment.getApplication());
        final List<byte[]> results = Collections.synchronizedList(new ArrayList<byte[]>());
        final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
        // three sizes: no task fits another's worker, and at most two workers live
        for (int i = 1; i <= 3; i++) {
            File image = TestMedia.jpeg(mFolder.newFile(i + ".jpg"), 40 * i, 20 * i);
            processor.submit(new ScaleTask(image.getPath(), results, errors));
        }
        processor.submit(new ScaleTask(new File(mFolder.getRoot(), "none.jpg").getPath(), results, errors));
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return errors.size() == 4;
            }
        });
        processor.release();

        assertEquals(Integer.valueOf(-2), errors.get(0));
        assertEquals(Collections.nCopies(3, 0), errors.subList(1, 4));
        List<Integer> widths = new ArrayList<>();
        for (byte[] jpeg : results) {
            widths.add(ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
        }
        Collections.sort(widths);
        assertEquals(java.util.Arrays.asList(20, 40, 60), widths);
    }

    /**
     * Halves the image; its filter must be called for the task before it completes.
     */
    private static class ScaleTask extends BatchTask {
        private final List<byte[]> mResults;
        private final List<Integer> mErrors;
        private boolean mFiltered;

        ScaleTask(String path, List<byte[]> results, List<Integer> errors) {
            super(path);
            mResults = results;
            mErrors = errors;
        }

        @Override
        public int onInit() {
            setTargetSize(srcWidth / 2, srcHeight / 2);
            return 0;
        }

        @Override
        public BatchImageFilter onCreateNewImageFilter() {
            return new BatchImageFilter() {
                @Override
                public int init(BatchTask initTask, BatchPipelineInfo pipelineInfo) {
                    return 0;
                }

                @Override
                public void deInit(BatchTask initTask, BatchPipelineInfo pipelineInfo) {
                }

                @Override
                public int filter(BatchTask initTask, BatchPipelineInfo pipelineInfo, BatchData data) {
                    ((ScaleTask) data.task).mFiltered = true;
                    return 0;
                }
            };
        }

        @Override
        public boolean onIsCompatibleWithTask(BatchTask task2) {
            return true;
        }

        @Override
        public void onTaskComplete(int error, byte[] jpegData) {
            if (error == 0 && mFiltered) {
                mResults.add(jpegData);
            }
            mErrors.add(error);
        }
    }

    @Test
    public void muxingWritesEveryPacketQueuedBeforeStop() throws Exception {
        HostAudio.install();
        File output = new File(mFolder.getRoot(), "mux.mp4");
        final boolean[] complete = {false};
        Muxing muxing = new Muxing(new Muxing.Callbacks() {
            @Override
            public void onError(int error) {
            }

            @Override
            public void onMuxComplete() {
                complete[0] = true;
            }
        }, new Handler(Looper.getMainLooper()));
        muxing.setOutput(output.getPath());
        muxing.setVideoInfo(30, 320, 160, new byte[]{0, 0, 0, 1, 0x67}, 5);
        muxing.setRecordAudioParam(1, 44100, 64000);
        muxing.start();
        byte[] frame = new byte[1000];
        long start = SystemClock.uptimeNanos();
        for (int i = 0; i < 30; i++) {
            muxing.postFrame(frame, 0, frame.length, start + i * 33000000L);
            // the last ten frames come at once, ahead of the audio: still queued at the stop
            if (i < 20) {
                TestMedia.tick(33);
            }
        }
        muxing.requestStop();
        TestMedia.waitFor(flag(complete));
        muxing.release();

        // the last frame is at 957 ms; the audio recorded with it adds to the video's bytes
        Mp4Probe probe = Mp4Probe.probe(output.getPath());
        assertEquals(320, probe.width);
        assertTrue(probe.durationMs >= 957);
        assertTrue(output.length() > 16 + 8 + 30 * 1000 + 216);
    }

    @Test
    public void textureEncoderRecordsPostedFramesAndAudio() throws Exception {
        HostAudio.install();
        File output = new File(mFolder.getRoot(), "enc.mp4");
        final List<Integer> infos = Collections.synchronizedList(new ArrayList<Integer>());
        final boolean[] complete = {false};
        TextureEncoder encoder = new TextureEncoder(new TextureEncoder.Callbacks() {
            @Override
            public void onInfo(int what, int arg1, Object obj) {
                infos.add(what);
            }

            @Override
            public void onComplete() {
                complete[0] = true;
            }

            @Override
            public void onError(int error) {
                infos.add(error);
            }
        }, new Handler(Looper.getMainLooper()));
        encoder.setInput("", false, GyroType.One2);
        encoder.setOutput(30, 320, 160, 4000000, "mp4", RenderWay.PlanarKeep, output.getPath(), false);
        encoder.setAudioRecordParam(1, 44100, 64000);
        encoder.start(true);
        long start = SystemClock.uptimeNanos();
        for (int i = 0; i < 60; i++) {
            encoder.postFrame(new ARTexture(1, ARTexture.Type.GLES2_2D, ARTexture.IDENTITY_MATRIX, null,
                    null, 0, start + i * 33333333L));
        }
        encoder.stop();
        TestMedia.waitFor(flag(complete));
        encoder.release();

        // recording start (3), then file updates (4) each second of video
        assertEquals(Integer.valueOf(3), infos.get(0));
        assertEquals(Collections.nCopies(2, 4), infos.subList(1, infos.size()));
        Mp4Probe probe = Mp4Probe.probe(output.getPath());
        assertEquals(160, probe.height);
        assertEquals(2000, probe.durationMs);
    }

    @Test
    public void reMuxerCopiesTheStreamsAndReportsItsEnd() throws Exception {
        File input = TestMedia.mp4(mFolder.newFile("in.mp4"), 64, 32, 500);
        File output = new File(mFolder.getRoot(), "remux.mp4");
        final int[] state = {-1};
        ReMuxer reMuxer = new ReMuxer();
        reMuxer.setInputFile(input.getPath());
        reMuxer.setOutputFile(output.getPath());
        reMuxer.setOutputSphericalProjection(ReMuxer.STEREO_TYPE_EQUIRECTANGULAR);
        reMuxer.setStateCallbackHandler(new Handler(Looper.getMainLooper()));
        reMuxer.setStateCallback(new ReMuxer.StateCallback() {
            @Override
            public void onState(int value, int errorCode, int param) {
                state[0] = value;
            }
        });
        assertEquals(0, reMuxer.remuxAsync());
        ReMuxer.WaitResult result = reMuxer.await(5000);
        assertEquals(ReMuxer.StateEos, result.state);
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state[0] == ReMuxer.StateEos;
            }
        });
        assertEquals(1.0, reMuxer.progress(), 0);
        assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(output.toPath()));
        reMuxer.release();

        ReMuxer missing = new ReMuxer();
        missing.setInputFile(new File(mFolder.getRoot(), "none.mp4").getPath());
        File none = new File(mFolder.getRoot(), "none-remux.mp4");
        missing.setOutputFile(none.getPath());
        assertEquals(-2, missing.remux());
        assertFalse(none.exists());
        missing.release();
    }

    static Callable<Boolean> flag(final boolean[] flag) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flag[0];
            }
        };
    }
}
