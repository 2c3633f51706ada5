/*
 * Builds photo and video files with ARObject trailers, then checks what OneWork,
 * WorkExtraDataHelper, WorkThumbnailManager and the path and file utilities read from them, write
 * back and cache. Each load answers through a listener whose result add() records as "name code
 * data" in mResults. await polls until enough answers have arrived, and tests that start several
 * loads sort before comparing, so the order of arrival does not matter. The camera-work test opens
 * One2Camera over the adapter with a temporary card and reads the same kind of file through the
 * camera's host and port.
 */
package insta360.melsatra.com.sdk.support.work;

import static com.melsatra.insta360.arutils.WorkFiles.OFFSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melsatra.arcompose.TestMedia;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.Gyro;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.onecamera.cameraresponse.FileInfo;

import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.camera.One2Camera;
import insta360.melsatra.com.sdk.support.camera.WorkUpdateEvent;
import insta360.melsatra.com.sdk.support.thumbnail.WorkExtraDataHelper;
import insta360.melsatra.com.sdk.support.thumbnail.WorkThumbnailManager;
import insta360.melsatra.com.sdk.support.utils.One2FileUtils;
import insta360.melsatra.com.sdk.support.utils.One2PathUtils;
import insta360.melsatra.com.sdk.support.utils.PanoramaFileFilter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Works made from files whose trailers were written with ARObject, read, edited, saved and
 * thumbnailed through the public API; camera works through the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Written only through add and read in await, both synchronized on this test instance.
     */
    private final List<String> mResults = new ArrayList<>();
    private final List<FileInfo> mInfos = new ArrayList<>();

    @Test
    public void localPhotoLoadsExtraDataThumbnailGyroAndExposure() throws Exception {
        OneWork work = new OneWork();
        work.setLocalWork(new LocalWork(photo(mFolder.newFolder(), "IMG_20190102_030405_678_001.insp").getPath()));
        WorkExtraDataHelper.loadExtraData(work, new WorkExtraDataHelper.ILoadExtraDataListener() {
            @Override
            public void onExtraDataLoadFinish(OneWork w, int errorCode, byte[] extraData) {
                // Records the offset decoded from the returned metadata, which must be OFFSET.
                add("extra", errorCode, decode(extraData).offset);
            }
        });
        await(1);
        assertEquals("extra 0 " + OFFSET, mResults.get(0));
        assertTrue(work.isPhoto() && work.hasExtraData());
        // Width and height come from the trailer's 6080x3040 dimension, not from the 64x32 JPEG.
        assertEquals(6080, work.getWidth());
        assertEquals(3040, work.getHeight());
        assertNotEquals(0, work.getGyroAutoMatrix().getFloatValues()[0], 0);
        // Creation time comes from the name's date-time fields plus its 678-millisecond field,
        // read in local time. GregorianCalendar counts months from 0.
        assertEquals(new GregorianCalendar(2019, 0, 2, 3, 4, 5).getTimeInMillis() + 678, work.getCreationTime());

        mResults.clear();
        loadAll(work);
        await(4);
        Collections.sort(mResults);
        // A gyro length of 168 is 3 samples × 56 bytes from gyro().
        assertEquals(Arrays.asList("expo 0 EXPO", "ext 0 EXT", "gyro 0 168", "thumb 0 THUMB"), mResults);
    }

    @Test
    public void localVideoTakesItsDurationFromTheTrailerAndLacksGyro() throws Exception {
        File file = TestMedia.mp4(mFolder.newFile("VID_20190102_030405_678_002.insv"), 64, 32, 500);
        // This trailer holds total_time 12 and frame_rate 30, no gyro, and "VTHUMB" as its
        // thumbnail.
        ARObject.write(file.getPath(), metadata().total_time(12L).frame_rate(30).build().encode(), null, "VTHUMB".getBytes(), 3);
        OneWork work = new OneWork();
        work.setLocalWork(new LocalWork(file.getPath()));
        work.loadExtraData(extraDataListener());
        await(1);
        assertEquals("extra 0", mResults.get(0));
        assertTrue(work.isVideo() && !work.isDualStream());
        // Duration comes from the trailer's 12 seconds, not from the 500 ms MP4. Bitrate is length
        // × 8 / 12, so a 6000-byte file gives 4000.
        assertEquals(12000, work.getDurationInMs());
        assertEquals(12, work.getDurationInS());
        assertEquals(file.length() * 8 / 12, work.getBitrate());
        assertEquals(30, work.getFps());

        mResults.clear();
        loadAll(work);
        await(4);
        Collections.sort(mResults);
        // Each missing block is answered with its own negative code and no data, while the
        // thumbnail still loads.
        assertEquals(Arrays.asList("expo -18003", "ext -18001", "gyro -18002", "thumb 0 VTHUMB"), mResults);
    }

    @Test
    public void editedLocalWorkIsSavedIntoItsFile() throws Exception {
        File file = photo(mFolder.newFolder(), "IMG_1.insp");
        OneWork work = new OneWork();
        work.setLocalWork(new LocalWork(file.getPath()));
        work.setLogoEnabled(true).setSerial("SN42").setCreationTime(1234L).setMediaOffset("1_2_3").setGyroAutoEnabled(true);
        // save writes the edits into the file's trailer, and a fresh OneWork then reads them back.
        work.save();

        assertTrue(file.setLastModified(1000));
        OneWork read = new OneWork();
        read.setLocalWork(new LocalWork(file.getPath()));
        assertTrue(read.isLogoEnabled() && read.isGyroAutoEnabled());
        assertEquals("SN42", read.getSerial());
        assertEquals(1234L, read.getCreationTime());
        assertEquals("1_2_3", read.getMediaOffset());
        // Only the media offset was changed, so the original offset read back is still OFFSET.
        assertEquals(OFFSET, read.getOriginalOffset());
        read.loadThumbnail(thumbnailListener());
        await(1);
        assertEquals("thumb 0 THUMB", mResults.get(0));
    }

    @Test
    public void cameraWorkIsReadAndSavedThroughTheStandInCamera() throws Exception {
        File card = mFolder.newFolder("card");
        // Places the photo under DCIM/Camera01 on the card, so its URL path matches the one
        // asserted below.
        File file = photo(new File(card, "DCIM/Camera01"), "IMG_20190102_030405_678_001.insp");
        System.setProperty("one2.camera.dir", card.getPath());
        System.setProperty("one2.camera.httpPort", "0");
        final One2Camera camera = One2Camera.getInstance();
        camera.init(RuntimeEnvironment.getApplication(), One2Camera.ConnectMethod.ADAPTER);
        camera.openCamera();
        // Polls isReady rather than draining the looper.
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isReady();
            }
        });
        EventBus.getDefault().register(this);
        try {
            camera.getFileInfoList(new FileCallback());
            await(1);
            FileInfo info = mInfos.get(0);
            OneWork work = new OneWork();
            // The camera work is built from the listed file's URL and its extra data.
            work.setCameraWork(new CameraWork(new String[]{info.mUrl}, info.extraData));
            mResults.clear();
            work.loadExtraData(extraDataListener());
            loadAll(work);
            // Five answers are expected: extra data plus the four loads.
            await(5);
            Collections.sort(mResults);
            assertEquals(Arrays.asList("expo 0 EXPO", "ext 0 EXT", "extra 0", "gyro 0 168", "thumb 0 THUMB"), mResults);
            assertEquals(6080, work.getWidth());
            // The work's URL is host + port + the file's path relative to the card.
            assertEquals(camera.getCameraHost() + camera.getPort() + "/DCIM/Camera01/" + file.getName(), work.getUrls()[0]);

            mResults.clear();
            // The creation time changes on the work at once. A WorkUpdateEvent with id -110
            // follows, and the card file's trailer then holds the new serial and time.
            work.setSerial("CAM7").setCreationTime(1234L).save();
            assertEquals(1234L, work.getCreationTime());
            await(1);
            assertEquals("update -110", mResults.get(0));
            assertTrue(file.setLastModified(1000));
            assertEquals("CAM7", ARObject.create(file.getPath()).getSerialNumber());
            assertEquals(1234L, ARObject.create(file.getPath()).getCreationTime());
        } finally {
            EventBus.getDefault().unregister(this);
            camera.destroyCamera(One2Camera.ConnectMethod.ADAPTER);
        }
    }

    @Subscribe
    public void onEvent(WorkUpdateEvent event) {
        add("update", event.getEventId(), null);
    }

    @Test
    public void workThumbnailIsCachedWithTrailer() throws Exception {
        final OneWork work = new OneWork();
        work.setLocalWork(new LocalWork(photo(mFolder.newFolder(), "IMG_2.insp").getPath()));
        WorkThumbnailManager.getInstance().loadWorkThumbnail(work, thumbnailCallback());
        await(1);
        assertEquals("success 0", mResults.get(0));
        // The cached thumbnail sits under the cache folder's workThumb/local directory, named by
        // 32 hex digits. It starts with the thumbnail block's bytes and carries a trailer with
        // OFFSET.
        File thumb = new File(work.getThumbnailPath());
        assertTrue(thumb.getPath().matches(".*/OneXDemo/workThumb/local/[0-9a-f]{32}\\.jpg"));
        assertEquals("THUMB", new String(Files.readAllBytes(thumb.toPath()), 0, 5, StandardCharsets.ISO_8859_1));
        assertEquals(OFFSET, ARObject.create(thumb.getPath()).getOffset());

        // saving the work rewrites the cached thumbnail's trailer too
        work.setMediaOffset("9_9_9").save();
        assertTrue(thumb.setLastModified(1000));
        assertEquals("9_9_9", ARObject.create(thumb.getPath()).getMediaOffset());
    }

    @Test
    public void dualStreamBulletTimeThumbnailIsStitchedWithGyro() throws Exception {
        // These bytes are written as the thumbnail and ext-thumbnail blocks of the first stream.
        byte[] frame = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0xf4, 5, (byte) 0xa0, (byte) 0xb7, 0x20, 0, 0, 1, 0x65, (byte) 0x88};
        File a = TestMedia.mp4(mFolder.newFile("VID_1_00.insv"), 64, 32, 100);
        // Only the first stream carries a trailer, with bullet-time group info. Two paths make the
        // work dual-stream.
        ARObject.write(a.getPath(), metadata().file_group_info(new ExtraMetadata.FileGroupInfo.Builder()
                .type(ExtraMetadata.SubMediaType.VIDEO_BULLETTIME).build()).build().encode(), gyro(), frame, null, frame, 3);
        OneWork work = new OneWork();
        work.setLocalWork(new LocalWork(new String[]{a.getPath(), TestMedia.mp4(mFolder.newFile("VID_1_10.insv"), 64, 32, 100).getPath()}));
        assertTrue(work.isDualStream() && work.isBulletTime());
        WorkThumbnailManager.getInstance().loadWorkThumbnail(work, thumbnailCallback());
        await(1);
        assertEquals("success 0", mResults.get(0));
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new File(work.getThumbnailPath()));
        // The stitched thumbnail is 1440x720, unrelated to the 64x32 frames.
        assertEquals(1440, image.getWidth());
        assertEquals(720, image.getHeight());
        ARObject cached = ARObject.create(work.getThumbnailPath());
        assertTrue(cached.syncParseVideoGyroData());
        // The cached thumbnail carries gyro data of size 3 × 56, the size of what gyro() wrote.
        assertEquals(3 * 56, cached.getVideoGyroData().size());
    }

    @Test
    public void pathsAndPanoramaFilter() throws Exception {
        PanoramaFileFilter filter = new PanoramaFileFilter();
        // A trailer-bearing .insp and a 64x32 JPEG are accepted. A 64x48 JPEG is rejected, so
        // image size matters, and a name starting with a dot is rejected too.
        assertTrue(filter.accept(photo(mFolder.getRoot(), "a.insp")));
        assertTrue(filter.accept(TestMedia.jpeg(mFolder.newFile("b.jpg"), 64, 32)));
        assertFalse(filter.accept(TestMedia.jpeg(mFolder.newFile("c.jpg"), 64, 48)));
        assertFalse(filter.accept(photo(mFolder.getRoot(), ".d.insp")));

        // The cache folder is set to /X/ for these checks and put back to /OneXDemo/, the folder
        // the thumbnail test's path pattern expects.
        One2PathUtils.setCacheFolder("/X/");
        assertTrue(One2PathUtils.getWorkThumbnailPath("local/", "abc").endsWith("/X/workThumb/local/900150983cd24fb0d6963f7d28e17f72.jpg"));
        // The folder name is the first argument with ".insp" removed, and the call creates that
        // folder.
        String hdr = One2PathUtils.getHDRUsingPath("5~1-3#IMG_1.insp", "IMG_1_hdr.jpg");
        assertTrue(hdr.endsWith("/X/app/hdr/using/5~1-3#IMG_1/IMG_1_hdr.jpg"));
        assertTrue(new File(hdr).getParentFile().isDirectory());
        // getOriginalFileName undoes the prefixing done by getFileName and returns the plain name.
        assertEquals("IMG_1.insp", One2FileUtils.getOriginalFileName(One2FileUtils.getFileName("/a/IMG_1.insp", "5~1-3")));
        One2PathUtils.setCacheFolder("/OneXDemo/");
    }

    /**
     * Wraps IOException in an AssertionError so listeners can decode without a checked exception.
     */
    private static ExtraMetadata decode(byte[] data) {
        try {
            return ExtraMetadata.ADAPTER.decode(data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets dimension 6080x3040 and first-frame timestamp 1000, and encodes a Gyro of type ONEX
     * into the gyro field.
     */
    private static ExtraMetadata.Builder metadata() {
        return new ExtraMetadata.Builder().camera_type("Insta360 One2").offset(OFFSET).original_offset(OFFSET)
                .fw_version("v1.14.5").first_frame_timestamp(1000L)
                .dimension(new ExtraMetadata.Vector2.Builder().x(6080).y(3040).build())
                .gyro(new Gyro(new float[]{0, 0, -1, 0, 0, 0}, Gyro.GyroType.ONEX).toByteString());
    }

    /**
     * Makes a 64x32 JPEG and appends a trailer with metadata, gyro(), and THUMB, EXPO and EXT
     * blocks. The write call takes them in the order thumb, exposure, ext.
     */
    private static File photo(File folder, String name) throws IOException {
        folder.mkdirs();
        File file = TestMedia.jpeg(new File(folder, name), 64, 32);
        ARObject.write(file.getPath(), metadata().build().encode(), gyro(), "THUMB".getBytes(), "EXPO".getBytes(), "EXT".getBytes(), 3);
        return file;
    }

    private static byte[] gyro() {
        // Three 56-byte little-endian samples, each a long timestamp (1000, 1010, 1020) followed
        // by six doubles, the last of which is 0.5 × i.
        ByteBuffer gyro = ByteBuffer.allocate(3 * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 3; i++) {
            gyro.putLong(1000 + 10 * i).putDouble(0).putDouble(0).putDouble(9.8).putDouble(0.1).putDouble(0).putDouble(0.5 * i);
        }
        return gyro.array();
    }

    /**
     * Starts four loads, each of which answers once, so callers await four results.
     */
    private void loadAll(IWork work) {
        work.loadThumbnail(thumbnailListener());
        work.loadExtThumbnail(new IWork.ILoadExtThumbnailListener() {
            @Override
            public void onExtThumbnailLoadFinish(int code, byte[] data) {
                add("ext", code, data);
            }
        });
        work.loadExposureTime(new IWork.ILoadExposureTimeListener() {
            @Override
            public void onLoadExposureTimeFinish(int code, byte[] data) {
                add("expo", code, data);
            }
        });
        work.loadGyro(new IWork.ILoadGyroListener() {
            @Override
            public void onGyroLoadFinish(int code, byte[] data) {
                // Records the gyro's byte count rather than its bytes.
                add("gyro", code, data == null ? null : data.length);
            }
        });
    }

    private WorkThumbnailManager.ILoadThumbnailCallback thumbnailCallback() {
        return new WorkThumbnailManager.ILoadThumbnailCallback() {
            @Override
            public void onSuccess(IWork w) {
                add("success", 0, null);
            }

            @Override
            public void onError(IWork w) {
                add("error", 0, null);
            }
        };
    }

    private IWork.ILoadExtraDataListener extraDataListener() {
        return new IWork.ILoadExtraDataListener() {
            @Override
            public void onExtraDataLoadFinish(int code, byte[] data) {
                add("extra", code, null);
            }
        };
    }

    private IWork.ILoadThumbnailListener thumbnailListener() {
        return new IWork.ILoadThumbnailListener() {
            @Override
            public void onThumbnailLoadFinish(int code, byte[] data) {
                add("thumb", code, data);
            }
        };
    }

    private synchronized void add(String what, int code, Object data) {
        // Byte data is shown as ISO-8859-1 text and other data through string concatenation. Null
        // data adds nothing after the code.
        mResults.add(what + " " + code + (data == null ? "" : " " + (data instanceof byte[] ? new String((byte[]) data, StandardCharsets.ISO_8859_1) : data)));
    }

    private void await(final int count) throws Exception {
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Synchronizing on the instance lets the poll see add's writes made on other
                // threads.
                synchronized (WorkTest.this) {
                    return mResults.size() >= count;
                }
            }
        });
    }

    /**
     * Only file-info answers are recorded. The other callbacks do nothing.
     */
    private class FileCallback implements One2Camera.IOne2CameraFileOperationResultCallback {
        @Override
        public void onOne2CameraGetFiles(int errorCode, List<String> files) {
        }

        @Override
        public void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> infos) {
            mInfos.addAll(infos);
            add("infos", errorCode, null);
        }

        @Override
        public void onOne2CameraDeleteFiles(int errorCode) {
        }

        @Override
        public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
        }

        @Override
        public void onOne2CameraSetFileExtra(int errorCode) {
        }
    }
}
