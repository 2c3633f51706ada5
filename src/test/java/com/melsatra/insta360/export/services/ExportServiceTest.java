/*
 * Drives ExportService end to end through ExportManager. Requests are enqueued, and the Intents
 * that Robolectric records for startService are handed to one ServiceController. The listener
 * stores each id's outcome in mResults and each progress callback in mProgress. The tests cover
 * photo, composer, template and capture exports, error codes for a missing input and an unwritable
 * output, and cancellation. They also cover a request that arrives while a stop is pending, the
 * chain of uncaught-exception handlers, and output sizes under an Arabic-digit locale.
 */
package com.melsatra.insta360.export.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melsatra.arcompose.TestMedia;
import com.melsatra.arplayer.shadows.Mp4Probe;
import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.WorkFiles;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.exporter.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Requests through ExportManager.enqueue, with the test playing the host's part of starting
 * ExportService for each Intent that startService recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction so tearDown can restore whatever default handler a test or the
     * service installs.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Maps each request id to its latest outcome as text: complete, cancel, or error with its
     * code; a later outcome for the same id overwrites an earlier one.
     */
    private final Map<String, String> mResults = new ConcurrentHashMap<>();
    /**
     * Receives one id entry per progress callback; the cancel test waits on it to know the long
     * task has begun.
     */
    private final List<String> mProgress = new ArrayList<>();
    /**
     * Outcomes are stored as strings so tests can compare them directly; for example, onError(id,
     * -2) stores "error -2".
     */
    private final OnExportListener mListener = new OnExportListener() {
        @Override
        public void onComplete(String id) {
            mResults.put(id, "complete");
        }

        @Override
        public void onCancel(String id) {
            mResults.put(id, "cancel");
        }

        @Override
        public void onError(String id, int errorCode) {
            mResults.put(id, "error " + errorCode);
        }

        @Override
        public void onProgress(String id, int progress) {
            mProgress.add(id);
        }

        @Override
        public void onFileSizeChanged(String id, String path, long fileSize) {
        }
    };
    private ExportManager mManager;
    /**
     * Created on the first recorded Intent by startServices, or directly by tests that need the
     * service before any request exists.
     */
    private ServiceController<ExportService> mService;
    /**
     * Incremented before each command so every start gets a distinct, rising start id.
     */
    private int mStartId;

    @Before
    public void setUp() {
        // The manager is given a Handler on the main looper, and register is called before any
        // test enqueues.
        mManager = new ExportManager(mApp, new Handler(Looper.getMainLooper()));
        mManager.register();
    }

    @After
    public void tearDown() {
        // Destroying the service runs its teardown, which, as the handler test shows, puts back
        // the earlier default handler.
        if (mService != null) {
            mService.destroy();
        }
        // A test may set its own default handler.
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
    }

    @Test
    public void photoRequestsGiveImagesWithTrailerAtTheirQuality() throws Exception {
        File in = photo();
        File best = new File(mFolder.getRoot(), "best.jpg");
        File low = new File(mFolder.getRoot(), "low.jpg");
        // The same 400x200 input is exported at quality 100 and at quality 20; the quality-20 file
        // is later expected to be the smaller one.
        String bestId = mManager.enqueue(photoRequest(in, best, 100), mListener);
        String lowId = mManager.enqueue(photoRequest(in, low, 20), mListener);
        // An input that does not exist is expected to report error -2, and an output inside a
        // missing directory error -1.
        String missingId = mManager.enqueue(photoRequest(new File(mFolder.getRoot(), "none.insp"),
                new File(mFolder.getRoot(), "none.jpg"), 100), mListener);
        String unwritableId = mManager.enqueue(photoRequest(in, new File(mFolder.getRoot(), "no/such/dir.jpg"), 100), mListener);

        // Four requests give four outcomes, counting errors as well as successes.
        awaitResults(4);

        assertEquals("complete", mResults.get(bestId));
        assertEquals("complete", mResults.get(lowId));
        assertEquals("error -2", mResults.get(missingId));
        assertEquals("error -1", mResults.get(unwritableId));
        BufferedImage image = ImageIO.read(best);
        assertEquals(400, image.getWidth());
        assertEquals(200, image.getHeight());
        assertTrue(low.length() < best.length());
        // The exported JPEG still carries a trailer that ARObject can parse, with the stitch file
        // type and the camera type checked below.
        ARObject trailer = ARObject.create(best.getPath());
        trailer.syncParse();
        assertEquals("stitch", trailer.getFileType());
        assertEquals("Insta360 One2", trailer.getCameraType());
    }

    @Test
    public void composerRequestsGiveImageAndVideo() throws Exception {
        File image = new File(mFolder.getRoot(), "star.jpg");
        Request imageRequest = new Request(ARComposerConfig.TYPE_THUMBNAIL_LITTLESTAR);
        imageRequest.setInput(photo().getPath());
        imageRequest.setOutput(image.getPath());
        // A foreground task; after startServices, the test reads the last foreground notification
        // and expects the export content string as its text.
        imageRequest.setForegroundTask(true);
        File video = new File(mFolder.getRoot(), "video.mp4");
        Request videoRequest = new Request(ARComposerConfig.TYPE_VIDEO_STITCH);
        // A 1000 ms source with a 400x200 trailer and 100 gyro samples, built by the video helper.
        videoRequest.setInput(video(1000).getPath());
        videoRequest.setOutput(video.getPath());
        videoRequest.setBitrate(1000000);
        String imageId = mManager.enqueue(imageRequest, mListener);
        String videoId = mManager.enqueue(videoRequest, mListener);
        // Started before awaitResults so the foreground notification can be checked while the
        // tasks are still running.
        startServices();
        Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        assertEquals(mApp.getString(R.string.libs_export_content),
                notification.extras.getString(Notification.EXTRA_TEXT));

        awaitResults(2);

        assertEquals("complete", mResults.get(imageId));
        assertEquals("complete", mResults.get(videoId));
        assertEquals(400, ImageIO.read(image).getWidth());
        assertTrue(video.length() > 0);
    }

    @Test
    public void templateAndCaptureRequestsGiveVideos() throws Exception {
        File in = photo();
        // A template request turns the photo into a 1000 ms video at 10 fps; the capture request
        // below works on a 1000 ms video with one capture item.
        TemplateRequest template = new TemplateRequest(ARComposerConfig.TYPE_VIDEO_LITTLESTAR);
        template.setInput(in.getPath());
        template.setOutput(new File(mFolder.getRoot(), "template.mp4").getPath());
        template.setBitrate(1000000);
        template.setFps(10);
        template.setDuration(1000);
        String templateId = mManager.enqueue(template, mListener);
        CaptureRequest capture = captureRequest(video(1000), "capture.mp4");
        String captureId = mManager.enqueue(capture, mListener);

        awaitResults(2);

        assertEquals("complete", mResults.get(templateId));
        assertEquals("complete", mResults.get(captureId));
        assertTrue(new File(template.getOutput()).length() > 0);
        assertTrue(new File(capture.getOutput()).length() > 0);
    }

    @Test
    public void cancelStopsRunningAndQueuedTasks() throws Exception {
        final File out = new File(mFolder.getRoot(), "long.mp4");
        Request running = new Request(ARComposerConfig.TYPE_VIDEO_STITCH);
        // A 60000 ms input keeps the first task running long enough to be cancelled mid-way.
        running.setInput(video(60000).getPath());
        running.setOutput(out.getPath());
        running.setBitrate(1000000);
        final String runningId = mManager.enqueue(running, mListener);
        // Queued behind the long task; cancelling it before it starts is still expected to report
        // cancel.
        String queuedId = mManager.enqueue(captureRequest(video(1000), "queued.mp4"), mListener);
        startServices();

        mManager.cancel(queuedId);
        // Waits for the long task's first progress callback so that its cancel hits a running
        // task, not a queued one.
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mProgress.contains(runningId);
            }
        });
        mManager.cancel(runningId);
        awaitResults(2);

        assertEquals("cancel", mResults.get(runningId));
        assertEquals("cancel", mResults.get(queuedId));
        // A cancelled export is expected to leave no output file behind.
        assertFalse(out.exists());
    }

    @Test
    public void requestWhileTheServiceStopsKeepsItRunning() throws Exception {
        // The service exists before any request is queued.
        mService = Robolectric.buildService(ExportService.class).create();
        // Idling runs whatever creating the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing to cancel, the checker finds an empty map at once and posts the stop. The
        // command runs without idling the main looper, so the stop stays queued.
        mManager.cancelAll();
        // Delivers the next recorded Intent straight to the service with the next start id,
        // bypassing startServices.
        mService.get().onStartCommand(shadowOf(mApp).getNextStartedService(), 0, ++mStartId);
        // Polls until something lands on the main looper queue, for at most 10000 sleeps of 1 ms,
        // without running it.
        for (int i = 0; i < 10000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(1);
        }
        Request request = new Request(ARComposerConfig.TYPE_VIDEO_STITCH);
        request.setInput(video(60000).getPath());
        request.setOutput(new File(mFolder.getRoot(), "late.mp4").getPath());
        request.setBitrate(1000000);
        // A long request arrives while that stop is still pending.
        String id = mManager.enqueue(request, mListener);
        startServices();
        // Only now does the pending stop run; because a task has been queued since, the service is
        // expected not to stop itself.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowOf(mService.get()).isStoppedBySelf());
        // Cancelling drains the task map so awaitResults can see the service stop itself.
        mManager.cancel(id);
        awaitResults(1);
        assertEquals("cancel", mResults.get(id));
    }

    private File photo() throws Exception {
        // A 400x200 JPEG with a metadata trailer and no gyro samples. The fixed name means
        // TemporaryFolder.newFile would throw on a second call in the same test.
        File in = TestMedia.jpeg(mFolder.newFile("photo.insp"), 400, 200);
        return WorkFiles.trailer(in, WorkFiles.metadata(400, 200), null, null);
    }

    private File video(long durationMs) throws Exception {
        // newFile() with no name gives a fresh file each call, so a test can build several videos;
        // the trailer adds 100 gyro samples.
        File in = TestMedia.mp4(mFolder.newFile(), 400, 200, durationMs);
        return WorkFiles.trailer(in, WorkFiles.metadata(400, 200), WorkFiles.gyro(100, 0.5), null);
    }

    private Request photoRequest(File in, File out, int quality) {
        Request request = new Request(ARComposerConfig.TYPE_THUMBNAIL_STITCH);
        request.setInput(in.getPath());
        request.setOutput(out.getPath());
        request.setWidth(400);
        request.setHeight(200);
        request.setQuality(quality);
        request.setBatchProcesses(true);
        return request;
    }

    private CaptureRequest captureRequest(File in, String name) {
        CaptureRequest request = new CaptureRequest(ARComposerConfig.TYPE_VIDEO_CAPTURE_SPHERICAL);
        request.setInput(in.getPath());
        request.setOutput(new File(mFolder.getRoot(), name).getPath());
        request.setBitrate(1000000);
        List<CaptureRequest.CaptureItem> items = new ArrayList<>();
        // A single capture item with default fields.
        items.add(new CaptureRequest.CaptureItem());
        request.setCaptureItems(items);
        return request;
    }

    /**
     * The host's part: every Intent that startService recorded goes to the one service.
     */
    private void startServices() {
        Intent intent;
        // Drains every Intent recorded for startService. The first one creates the service, and
        // the rest go to that same instance.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (mService == null) {
                mService = Robolectric.buildService(ExportService.class).create();
            }
            // Each command carries its Intent and the next start id.
            mService.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /**
     * Waits for the results, then for the service to stop itself once its task map is empty.
     */
    private void awaitResults(final int count) throws Exception {
        // Delivers any pending start Intents first, since the service may not exist yet.
        startServices();
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold, so the test also checks that the service stops itself
                // once all work has ended, not just that the results arrived.
                return mResults.size() >= count && shadowOf(mService.get()).isStoppedBySelf();
            }
        });
    }

    @Test
    public void uncaughtExceptionsGoOnToTheEarlierHandlerThatDestroyPutsBack() {
        final List<Throwable> caught = new ArrayList<>();
        Thread.UncaughtExceptionHandler earlier = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                caught.add(throwable);
            }
        };
        // Installed before create so that the service finds it as the earlier handler.
        Thread.setDefaultUncaughtExceptionHandler(earlier);
        mService = Robolectric.buildService(ExportService.class).create();
        RuntimeException crash = new RuntimeException("crash");
        // The default handler is now the service's own; the test expects it to pass the throwable
        // on to the earlier one exactly once.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(Arrays.asList(crash), caught);
        mService.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        mService = null;
        assertSame(earlier, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void composerOutputsKeepTheirSizeInALocaleWithArabicDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // ar-EG formats numbers with Arabic-Indic digits; the test checks that both outputs keep
        // their requested sizes under such a default locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            File image = new File(mFolder.getRoot(), "small.jpg");
            Request imageRequest = new Request(ARComposerConfig.TYPE_THUMBNAIL_LITTLESTAR);
            imageRequest.setInput(photo().getPath());
            imageRequest.setOutput(image.getPath());
            imageRequest.setWidth(200);
            imageRequest.setHeight(100);
            File video = new File(mFolder.getRoot(), "square.mp4");
            Request videoRequest = new Request(ARComposerConfig.TYPE_VIDEO_STITCH);
            videoRequest.setInput(video(1000).getPath());
            videoRequest.setOutput(video.getPath());
            videoRequest.setBitrate(1000000);
            videoRequest.setWidth(200);
            // A square 200x200 video from a 400x200 input; Mp4Probe reads the written size back.
            videoRequest.setHeight(200);
            String imageId = mManager.enqueue(imageRequest, mListener);
            String videoId = mManager.enqueue(videoRequest, mListener);

            awaitResults(2);

            assertEquals("complete", mResults.get(imageId));
            assertEquals("complete", mResults.get(videoId));
            BufferedImage picture = ImageIO.read(image);
            assertEquals(200, picture.getWidth());
            assertEquals(100, picture.getHeight());
            Mp4Probe probe = Mp4Probe.probe(video.getPath());
            assertEquals(200, probe.width);
            assertEquals(200, probe.height);
        } finally {
            // Restored in finally so a failed assertion does not leave the locale changed for
            // later tests.
            Locale.setDefault(locale);
        }
    }
}
