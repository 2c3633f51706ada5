/*
 * Runs SDKApi's thumbnail, export and generate calls, and One2ExportManager directly, against
 * photos and videos built in a temp folder with a camera-style trailer. Every callback appends to
 * one ordered result list, which waitForResults() polls. Before each check, any ExportService
 * start the SDK asked for is handed to a single Robolectric-built service, since Robolectric only
 * records such starts. tearDown() clears the managers' static instances, so each test's managers
 * use that test's application. Results are compared as whole lists, so their order is part of each
 * test.
 */
package insta360.melsatra.com.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.melsatra.algorithm.Offset;
import com.melsatra.arcompose.TestMedia;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.Euler;
import com.melsatra.extradata.Gyro;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.WorkFiles;
import com.melsatra.insta360.export.services.ExportService;
import com.melsatra.insta360.sdk.hdr.HdrResult;

import insta360.melsatra.com.sdk.support.export.ExportParams;
import insta360.melsatra.com.sdk.support.export.One2ExportManager;
import insta360.melsatra.com.sdk.support.thumbnail.ThumbnailGenerator;
import insta360.melsatra.com.sdk.support.work.LocalWork;
import insta360.melsatra.com.sdk.support.work.OneWork;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * SDKApi's thumbnail, export and generate jobs on work files made here. The test plays the host's
 * part of starting ExportService.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKApiTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * SDKApi's shared instance; unlike the two managers, it is not reset in tearDown.
     */
    private final SDKApi mApi = SDKApi.getInstance();
    /**
     * Results from every callback in arrival order: 0 or an error code from IOperationResult, and
     * strings from the export and generate listeners.
     */
    private final List<Object> mResults = new CopyOnWriteArrayList<>();
    /**
     * Built on the first service start and reused for every later one.
     */
    private ServiceController<ExportService> mService;
    /**
     * Start id passed to each startCommand, counting up from 1.
     */
    private int mStartId;

    /**
     * The SDK's managers live as long as the process and keep the application they were first
     * given; each test here runs in a new application.
     */
    @After
    public void tearDown() throws Exception {
        // Every field of each class whose type is the class itself is set to null as a static, so
        // the next getInstance call builds a new manager with the current application.
        for (Class<?> type : new Class<?>[]{One2ExportManager.class, ThumbnailGenerator.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @Test
    public void generatesThumbnailsOfAPhotoInTurnAndCancelsAQueuedOne() throws Exception {
        IWork work = work(photo("IMG_20190101_120000_00_001.insp", ExtraMetadata.SubMediaType.SUB_MEDIA_TYPE_NORMAL));
        File first = new File(mFolder.getRoot(), "out/first.jpg");
        // The 40 and 20 set the output size; this first request is awaited alone before the others
        // are sent.
        mApi.generateThumbnail(mApp, work, first.getPath(), SDKApi.ThumbnailMode.PANORAMA, 40, 20, 0, 0, result());
        waitForResults(1);
        assertSize(first, 40, 20);

        // The work's thumbnail is cached now, so both requests queue at once; the second waits.
        File second = new File(mFolder.getRoot(), "out/second.jpg");
        File third = new File(mFolder.getRoot(), "out/third.jpg");
        mApi.generateThumbnail(mApp, work, second.getPath(), SDKApi.ThumbnailMode.FISHEYE, 32, 32, 0, 0, result());
        mApi.generateThumbnail(mApp, work, third.getPath(), SDKApi.ThumbnailMode.PANORAMA, 40, 20, 0, 0, result());
        // Cancelled by its target path right after queuing, while the second request is still
        // ahead of it.
        ThumbnailGenerator.getInstance(mApp).cancelGenerateThumbnail(third.getPath());
        waitForResults(3);
        // The cancelled request reports -100002 through onFail, and that result arrives before the
        // second request's success.
        assertEquals(Arrays.<Object>asList(0, -100002, 0), mResults);
        assertSize(second, 32, 32);
        assertFalse(third.exists());
    }

    @Test
    public void generatesAThumbnailOfAVideo() throws Exception {
        // The video's trailer holds no saved view angles.
        IWork work = work(video("VID_20190101_120100_00_002.insv"));
        File target = new File(mFolder.getRoot(), "out/video.jpg");
        mApi.generateThumbnail(mApp, work, target.getPath(), SDKApi.ThumbnailMode.PANORAMA, 40, 20, 0, 0, result());
        waitForResults(1);
        assertEquals(0, mResults.get(0));
        assertSize(target, 40, 20);
    }

    @Test
    public void exportsAPhotoAndAVideoFrame() throws Exception {
        File photo = new File(mFolder.getRoot(), "out/photo.jpg");
        mApi.export(mApp, work(photo("IMG_20190101_120000_00_001.insp", ExtraMetadata.SubMediaType.SUB_MEDIA_TYPE_NORMAL)),
                photo.getPath(), 64, 32, result());
        waitForResults(1);
        File frame = new File(mFolder.getRoot(), "out/frame.jpg");
        // Started after the photo's result arrives, so mResults holds the photo's result first;
        // the video export yields one frame as a JPEG.
        mApi.export(mApp, work(video("VID_20190101_120100_00_002.insv")), frame.getPath(), 48, 24, result());
        waitForResults(2);
        assertEquals(Arrays.<Object>asList(0, 0), mResults);
        assertSize(photo, 64, 32);
        assertSize(frame, 48, 24);
    }

    @Test
    public void exportsAPanoramicVideoThroughExport2() throws Exception {
        ExportParams params = new ExportParams();
        params.mExportType = ExportParams.ExportType.CAPTURE_PANO_VIDEO;
        params.mSourcePath = new String[]{video("VID_20190101_120100_00_002.insv").getPath()};
        params.mTargetPath = new File(mFolder.getRoot(), "out/pano.mp4").getPath();
        params.mWidth = 64;
        params.mHeight = 32;
        params.mFps = 30;
        params.mBitrate = 1000000;
        params.mOriginDuration = 2000;
        // Event id 7 is the key for isExporting, stopExport and every listener call.
        One2ExportManager.getInstance(mApp).startExport(7, params, exportListener());
        // The export counts as running as soon as startExport returns, before any service start
        // has been delivered.
        assertTrue(One2ExportManager.getInstance(mApp).isExporting(7));
        waitForResults(1);
        assertEquals(Arrays.<Object>asList("7 " + params.mTargetPath), mResults);
        assertTrue(new File(params.mTargetPath).length() > 0);
        // Once the export is complete, the id no longer counts as exporting.
        assertFalse(One2ExportManager.getInstance(mApp).isExporting(7));
    }

    @Test
    public void stopsAVideoThumbnailExportByItsEventId() throws Exception {
        ExportParams params = new ExportParams();
        params.mExportType = ExportParams.ExportType.VIDEO_THUMB;
        params.mSourcePath = new String[]{video("VID_20190101_120100_00_002.insv").getPath()};
        params.mTargetPath = new File(mFolder.getRoot(), "out/thumb.jpg").getPath();
        params.mWidth = 40;
        params.mHeight = 20;
        One2ExportManager.getInstance(mApp).startExport(8, params, exportListener());
        // Stopped straight after starting, before waitForResults delivers any service start; the
        // listener reports a cancel and no thumbnail is written.
        One2ExportManager.getInstance(mApp).stopExport(8);
        waitForResults(1);
        assertEquals(Arrays.<Object>asList("8 cancel"), mResults);
        assertFalse(new File(params.mTargetPath).exists());
    }

    @Test
    public void generatesHdrFromThreeExposures() throws Exception {
        OneWork work = hdrWork();
        // HDR with seamless false; the exposures are the work's three PHOTO_HDR files.
        mApi.generate(mApp, work, SDKApi.HDRType.HDR, false, generateResult());
        waitForResults(1);
        // Plain HDR succeeds with a null HdrResult; the work then has HDR on, and its HDR file
        // becomes the first URL to play.
        assertEquals(Arrays.<Object>asList("success null"), mResults);
        assertTrue(work.isHDROn());
        assertSize(new File(work.getHDRUrl()), 64, 32);
        assertEquals(work.getHDRUrl(), work.getUrlsForPlay()[0]);
    }

    @Test
    public void rgbHdrAfterAnHdrFileSucceedsAndKeepsThatFile() throws Exception {
        OneWork work = hdrWork();
        mApi.generate(mApp, work, SDKApi.HDRType.HDR, false, generateResult());
        waitForResults(1);
        String hdrUrl = work.getHDRUrl();
        // HDR_RGB on a work that already has an HDR file; its success must carry a non-null
        // HdrResult.
        mApi.generate(mApp, work, SDKApi.HDRType.HDR_RGB, false, generateResult());
        waitForResults(2);
        String rgb = String.valueOf(mResults.get(1));
        assertTrue(rgb, rgb.startsWith("success ") && !rgb.equals("success null"));
        // The earlier HDR file stays both the work's HDR URL and on disk.
        assertEquals(hdrUrl, work.getHDRUrl());
        assertTrue(new File(hdrUrl).exists());
    }

    @Test
    public void generatesASeamlessPhoto() throws Exception {
        IWork work = work(photo("IMG_20190101_120000_00_001.insp", ExtraMetadata.SubMediaType.SUB_MEDIA_TYPE_NORMAL));
        // HDRType NONE with seamless true makes a 64x32 blended photo.
        mApi.generate(mApp, work, SDKApi.HDRType.NONE, true, generateResult());
        waitForResults(1);
        assertEquals(Arrays.<Object>asList("success null"), mResults);
        assertTrue(work.isSeamlessOn());
        assertSize(new File(work.getSeamlessUrl()), 64, 32);
        // the blended picture is stitched already: its trailer keeps no offset
        ARObject object = ARObject.create(work.getSeamlessUrl());
        object.syncParse();
        assertNull(object.getOffset());
    }

    @Test
    public void givesOneLensParameterSetPerLens() {
        // Two lens sizes of 3040x3040 each; one parameter set must come back for each lens.
        Offset.OffsetLenParam[] params = mApi.getOffsetLenParam(WorkFiles.OFFSET, new int[]{3040, 3040}, new int[]{3040, 3040});
        assertEquals(2, params.length);
    }

    private OneWork hdrWork() throws Exception {
        // A single work over three photo files, each marked PHOTO_HDR.
        OneWork work = new OneWork();
        work.setLocalWork(new LocalWork(new String[]{
                photo("IMG_20190101_120000_00_001.insp", ExtraMetadata.SubMediaType.PHOTO_HDR).getPath(),
                photo("IMG_20190101_120000_00_002.insp", ExtraMetadata.SubMediaType.PHOTO_HDR).getPath(),
                photo("IMG_20190101_120000_00_003.insp", ExtraMetadata.SubMediaType.PHOTO_HDR).getPath()}));
        return work;
    }

    private static IWork work(File file) {
        OneWork work = new OneWork();
        work.setLocalWork(new LocalWork(file.getPath()));
        return work;
    }

    private File photo(String name, ExtraMetadata.SubMediaType type) throws Exception {
        // A 64x32 red JPEG; its trailer holds the sub-type in the file group info, gyro data and a
        // 32x16 blue JPEG thumbnail.
        File file = WorkFiles.write(mFolder.newFile(name), WorkFiles.picture(64, 32, Color.RED, Bitmap.CompressFormat.JPEG));
        return WorkFiles.trailer(file, metadata(64, 32).file_group_info(new ExtraMetadata.FileGroupInfo.Builder()
                .type(type).build()), WorkFiles.gyro(20, 0), WorkFiles.picture(32, 16, Color.BLUE, Bitmap.CompressFormat.JPEG));
    }

    private File video(String name) throws Exception {
        // A 64x32, 2000 ms MP4, which the trailer then extends in the same way as a photo.
        File file = TestMedia.mp4(mFolder.newFile(name), 64, 32, 2000);
        // without saved view angles
        return WorkFiles.trailer(file, metadata(64, 32).user_options(null), WorkFiles.gyro(200, 0),
                WorkFiles.picture(32, 16, Color.BLUE, Bitmap.CompressFormat.JPEG));
    }

    /**
     * As a camera writes it: with its firmware, the gyro of the thumbnail and the user's view
     * angles.
     */
    public static ExtraMetadata.Builder metadata(int width, int height) {
        // Adds a firmware version, one gyro reading and zero Euler view angles to WorkFiles' base
        // metadata; video() then replaces the user options with null.
        return WorkFiles.metadata(width, height).fw_version("v1.2.3")
                .gyro(new Gyro(new float[]{0, 0, 9.8f, 0, 0, 0}, Gyro.GyroType.ONEX).toByteString()).user_options(new ExtraMetadata.ExtraUserOptions.Builder()
                .euler(new Euler(0, 0, 0).toByteString()).build());
    }

    private static void assertSize(File file, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // Sizes are compared as "WxH" strings, so a failure shows both dimensions at once.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private SDKApi.IOperationResult result() {
        return new SDKApi.IOperationResult() {
            @Override
            public void onSuccess() {
                // Success is recorded as 0 and a failure as its error code, in the same list.
                mResults.add(0);
            }

            @Override
            public void onFail(int errorCode) {
                mResults.add(errorCode);
            }
        };
    }

    private One2ExportManager.ExportListener exportListener() {
        // Each event becomes a string starting with its event id; progress and file-size reports
        // are not recorded.
        return new One2ExportManager.ExportListener() {
            @Override
            public void onComplete(int eventId, String targetPath) {
                mResults.add(eventId + " " + targetPath);
            }

            @Override
            public void onCancel(int eventId) {
                mResults.add(eventId + " cancel");
            }

            @Override
            public void onError(int eventId, int errorCode) {
                mResults.add(eventId + " error " + errorCode);
            }

            @Override
            public void onProgress(int eventId, int progress) {
            }

            @Override
            public void onFileSizeChanged(int eventId, String filePath, long fileSize) {
            }
        };
    }

    private SDKApi.IGenerateResult generateResult() {
        return new SDKApi.IGenerateResult() {
            @Override
            public void onSuccess(HdrResult hdrResult) {
                // The HdrResult is recorded by its string form, so a null one reads "success
                // null".
                mResults.add("success " + hdrResult);
            }

            @Override
            public void onFail(int errorCode) {
                mResults.add(errorCode);
            }
        };
    }

    private void waitForResults(final int count) throws Exception {
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Pending service starts are delivered before each check, so the work the SDK
                // hands to ExportService runs while the test waits.
                startServices();
                return mResults.size() >= count;
            }
        });
    }

    /**
     * The host's part: each start of ExportService the SDK asked for reaches the one service.
     */
    private void startServices() {
        Intent intent;
        // getNextStartedService takes each recorded start in order and returns null once none is
        // left.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (mService == null) {
                // The service, never destroyed here, would stay the process's exception handler.
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                mService = Robolectric.buildService(ExportService.class).create();
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
            // Each intent goes to the same service instance with the next start id.
            mService.withIntent(intent).startCommand(0, ++mStartId);
        }
    }
}
