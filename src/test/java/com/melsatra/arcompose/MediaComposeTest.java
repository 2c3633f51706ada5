package com.melsatra.arcompose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.melsatra.arplayer.shadows.Mp4Probe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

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

    @Test
    public void mediaProcessorRunsNewTasksAfterCancellingARunningOne() throws Exception {
        MediaProcessor processor = new MediaProcessor(RuntimeEnvironment.getApplication());
        final List<byte[]> results = Collections.synchronizedList(new ArrayList<byte[]>());
        final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch filtering = new CountDownLatch(1);
        final CountDownLatch finishFilter = new CountDownLatch(1);
        // the first task is still in its worker's filter when the cancel comes
        processor.submit(new ScaleTask(TestMedia.jpeg(mFolder.newFile("1.jpg"), 40, 20).getPath(), results, errors) {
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
                        filtering.countDown();
                        try {
                            finishFilter.await();
                        } catch (InterruptedException e) {
                            return -1;
                        }
                        return 0;
                    }
                };
            }
        });
        filtering.await();
        processor.submit(new ScaleTask(TestMedia.jpeg(mFolder.newFile("2.jpg"), 80, 40).getPath(), results, errors));
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return errors.size() == 1;
            }
        });
        // the cancel and the next task are queued together, while the processor inits a task
        // that it then refuses
        final CountDownLatch initing = new CountDownLatch(1);
        final CountDownLatch finishInit = new CountDownLatch(1);
        processor.submit(new ScaleTask(TestMedia.jpeg(mFolder.newFile("3.jpg"), 120, 60).getPath(), results, errors) {
            @Override
            public int onInit() {
                initing.countDown();
                try {
                    finishInit.await();
                } catch (InterruptedException e) {
                    return -1;
                }
                return 1;
            }
        });
        initing.await();
        processor.cancelAllQueueingTasks();
        processor.submit(new ScaleTask(TestMedia.jpeg(mFolder.newFile("4.jpg"), 160, 80).getPath(), results, errors));
        finishInit.countDown();
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return errors.size() == 4;
            }
        });
        finishFilter.countDown();
        processor.release();

        // the running task is reported cancelled, and the next one runs in a new worker
        assertEquals(java.util.Arrays.asList(0, -230, -231, 0), errors);
        assertEquals(80, ImageIO.read(new ByteArrayInputStream(results.get(1))).getWidth());
    }

    @Test
    public void gpsGoesIntoExifAsRationalsInAnyLocale() {
        HashMap<String, String> exif = new HashMap<>();
        Locale locale = Locale.getDefault();
        // a place below sea level, on a device set to Arabic
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            ImageUtils.ExifDataTool.writeGps(exif, new ImageUtils.GpsData(31.5, -35.25, -430.5));
        } finally {
            Locale.setDefault(locale);
        }

        assertEquals("31/1 30/1 0/100", exif.get("Exif.GPSInfo.GPSLatitude"));
        assertEquals("35/1 15/1 0/100", exif.get("Exif.GPSInfo.GPSLongitude"));
        assertEquals("W", exif.get("Exif.GPSInfo.GPSLongitudeRef"));
        assertEquals("43050/100", exif.get("Exif.GPSInfo.GPSAltitude"));
        assertEquals("1", exif.get("Exif.GPSInfo.GPSAltitudeRef"));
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
    public void muxingRecordsVideoAloneWhenTheAudioEncoderFails() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("AAC encoder refuses the format");
                    }
                }));
        File output = new File(mFolder.getRoot(), "video-only.mp4");
        final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
        final boolean[] complete = {false};
        final Muxing muxing = new Muxing(new Muxing.Callbacks() {
            @Override
            public void onError(int error) {
                errors.add(error);
            }

            @Override
            public void onMuxComplete() {
                complete[0] = true;
            }
        }, new Handler(Looper.getMainLooper()));
        muxing.setOutput(output.getPath());
        muxing.setVideoInfo(30, 320, 160, new byte[]{0, 0, 0, 1, 0x67}, 5);
        muxing.setRecordAudioParam(1, 44100, 64000);
        TestMedia.waitFor(ended(new Runnable() {
            @Override
            public void run() {
                muxing.start();
            }
        }));
        byte[] frame = new byte[1000];
        long start = SystemClock.uptimeNanos();
        for (int i = 0; i < 30; i++) {
            muxing.postFrame(frame, 0, frame.length, start + i * 33000000L);
        }
        muxing.requestStop();
        TestMedia.waitFor(flag(complete));
        muxing.release();

        assertEquals(Collections.emptyList(), errors);
        assertEquals(957, Mp4Probe.probe(output.getPath()).durationMs);
    }

    @Test
    public void muxingStopsWithAFullVideoQueueWhileWaitingForAudio() throws Exception {
        File output = new File(mFolder.getRoot(), "full.mp4");
        final boolean[] complete = {false};
        final Muxing muxing = new Muxing(new Muxing.Callbacks() {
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
        muxing.setOutsideAudioSourceInfo(1, 44100, new byte[]{0x12, 0x08}, 0, 2);
        muxing.start();
        // no audio has come yet: the muxer waits for it while the video queue fills up
        byte[] frame = new byte[1000];
        long start = SystemClock.uptimeNanos();
        for (int i = 0; i < 100; i++) {
            muxing.postFrame(frame, 0, frame.length, start + i * 33000000L);
        }
        TestMedia.waitFor(ended(new Runnable() {
            @Override
            public void run() {
                muxing.requestStop();
            }
        }));
        TestMedia.waitFor(flag(complete));
        muxing.release();

        assertEquals(3267, Mp4Probe.probe(output.getPath()).durationMs);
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

    /**
     * Runs the step on a thread of its own; the condition holds once the step has returned.
     */
    static Callable<Boolean> ended(Runnable step) {
        final Thread thread = new Thread(step);
        thread.setDaemon(true);
        thread.start();
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !thread.isAlive();
            }
        };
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
