/*
 * Checks which ISource SourceFactory builds for a path or URL and what it reports. The cases are a
 * JPEG photo with a trailer and an EXIF comment, plain pictures typed by aspect ratio, a local
 * video described by its trailer, a live stream chosen by URL scheme, and remote video and picture
 * files served over loopback by WorkFiles.serve. Files are built with WorkFiles in a temporary
 * folder. Remote reads run on a separate executor thread or are awaited through callbacks, each
 * with a 10 s limit.
 */
package com.melsatra.insta360.arutils.source;

import static com.melsatra.insta360.arutils.WorkFiles.OFFSET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.melsatra.insta360.arutils.WorkFiles;
import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.utils.ACallback;
import com.melsatra.insta360.arutils.utils.DownloadFileCache;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import insta360.melsatra.com.sdk.support.utils.PanoramaFileFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * SourceFactory on a photo, a video, files over http and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceFactoryTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void photoWithTrailerAndExifComment() throws Exception {
        // The EXIF comment is saved before the trailer is appended, so the file is a 200x100 JPEG
        // carrying both.
        File photo = WorkFiles.write(mFolder.newFile("a.insp"), WorkFiles.picture(200, 100, Color.RED, Bitmap.CompressFormat.JPEG));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "stereo");
        exif.saveAttributes();
        WorkFiles.trailer(photo, WorkFiles.metadata(6080, 3040), null, null);

        ISource source = SourceFactory.create(photo.getPath());
        assertTrue(source instanceof ImageSource);
        assertEquals(SOURCE_TYPE.IMAGE, source.getType());
        // Width and height come from the encoded 200x100 image, not from the 6080x3040 dimension
        // in the metadata.
        assertEquals(200, source.getWidth());
        assertEquals(100, source.getHeight());
        assertEquals(OFFSET, source.getOffset());
        assertEquals(MODEL_TYPE.NORMAL, source.getModelType());
        assertEquals("stereo", source.getComment());
        assertEquals(200, ((ImageSource) source).getBitmapByUrl(mContext).getWidth());
        // updateOffset replaces the offset that was read from the trailer.
        source.updateOffset("1_2_3");
        assertEquals("1_2_3", source.getOffset());
    }

    @Test
    public void stitchedPicturesByAspectRatio() throws Exception {
        File mono = WorkFiles.write(mFolder.newFile("mono.jpg"), WorkFiles.picture(64, 32, Color.BLUE, Bitmap.CompressFormat.JPEG));
        File square = WorkFiles.write(mFolder.newFile("tb.png"), WorkFiles.picture(32, 32, Color.BLUE, Bitmap.CompressFormat.PNG));
        // The 64x32 picture (2:1) has no trailer, so it has no offset and is typed SPHERICAL_MONO.
        // The 32x32 PNG (1:1) is typed SPHERICAL_TOP_BOTTOM.
        assertFalse(SourceFactory.createSourceFromFile(mono).hasOffset());
        assertEquals(MODEL_TYPE.SPHERICAL_MONO, SourceFactory.createSourceFromFile(mono).getModelType());
        assertEquals(MODEL_TYPE.SPHERICAL_TOP_BOTTOM, SourceFactory.createSourceFromFile(square).getModelType());
        assertTrue(PanoramaFileFilter.isPanorama(mono));
        // The square picture, copied under a .jpg name, is not a panorama, whereas the 2:1 picture
        // is.
        assertFalse(PanoramaFileFilter.isPanorama(WorkFiles.write(mFolder.newFile("sq.jpg"), Files.readAllBytes(square.toPath()))));
        try {
            new ImageSource(new File(mFolder.getRoot(), "none.jpg").getPath()).getBitmapByUrl(mContext);
            fail();
        } catch (SourceException e) {
            // Error code 104 is what a path with no file produces when its bitmap is requested.
            assertEquals(104, e.getErrorCode());
        }
        // An empty path yields null rather than a source.
        assertNull(SourceFactory.create(""));
    }

    @Test
    public void videoFromItsTrailer() throws Exception {
        // The file is 4000 zero bytes followed by a trailer with 5760x2880 metadata and ten gyro
        // records at rate 0.
        File video = WorkFiles.trailer(WorkFiles.write(mFolder.newFile("v.insv"), new byte[4000]),
                WorkFiles.metadata(5760, 2880), WorkFiles.gyro(10, 0), null);
        ISource source = SourceFactory.create(video.getPath());
        assertEquals(SOURCE_TYPE.VIDEO, source.getType());
        assertFalse(source instanceof RemoteVideoSource);
        assertEquals(5760, source.getWidth());
        assertEquals(OFFSET, source.getOffset());
        VideoSource videoSource = (VideoSource) source;
        // The duration of 10000 ms comes from the trailer's total_time of 10.
        assertEquals(10000, videoSource.getDuration());
        assertEquals(30, videoSource.getFps(), 0);
        // The bitrate is the whole file length, trailer included, in bits over the 10 s duration.
        // For example, an 8000-byte file gives 8000 × 8 / 10 = 6400.
        assertEquals(video.length() * 8 / 10, videoSource.getBitrate());
        // MetaUtil reads the same trailer for its fps and the camera-type checks.
        assertEquals(30, MetaUtil.getFPS(video.getPath()));
        assertTrue(MetaUtil.isWorkOfOne2(video.getPath()));
        assertFalse(MetaUtil.isVideoOfOne(video.getPath()));
        assertFalse(MetaUtil.is120fpsVideo(video.getPath()));
    }

    @Test
    public void liveStreamByScheme() {
        ISource source = SourceFactory.create("usb://.insv", OFFSET);
        assertEquals(SOURCE_TYPE.LIVE_STREAM, source.getType());
        assertFalse(source instanceof RemoteVideoSource);
        assertTrue(((Source) source).needQuickResponse());
        assertEquals(OFFSET, source.getOffset());
        assertEquals(SOURCE_TYPE.TEXTURE, SourceFactory.createSourceFromTexture(4, 2).getType());
    }

    @Test
    public void remoteVideoAndPictureOverHttp() throws Exception {
        byte[] thumb = WorkFiles.picture(16, 8, Color.GREEN, Bitmap.CompressFormat.JPEG);
        // This trailer has a JPEG thumbnail but no gyro block.
        WorkFiles.trailer(WorkFiles.write(mFolder.newFile("r.insv"), new byte[3000]), WorkFiles.metadata(5760, 2880), null, thumb);
        byte[] picture = WorkFiles.picture(40, 20, Color.GRAY, Bitmap.CompressFormat.JPEG);
        WorkFiles.write(mFolder.newFile("p.jpg"), picture);
        HttpServer server = WorkFiles.serve(mFolder.getRoot(), null);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            final ISource video = SourceFactory.create(base + "r.insv");
            assertTrue(video instanceof RemoteVideoSource);
            // Both remote kinds, video and live stream, ask for a quick response.
            assertTrue(((Source) video).needQuickResponse());
            // the remote trailer is read off the main thread
            String thumbPath = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
                @Override
                public String call() {
                    return video.getWidth() + " " + video.getOffset() + " " + ((RemoteVideoSource) video).getThumbUrl();
                }
            }).get(10, TimeUnit.SECONDS);
            String[] parts = thumbPath.split(" ");
            assertEquals("5760", parts[0]);
            assertEquals(OFFSET, parts[1]);
            // The thumb URL is a local file path, and it decodes as the 16-pixel-wide thumbnail
            // from the trailer.
            assertEquals(16, BitmapFactory.decodeFile(parts[2]).getWidth());

            final ImageSource image = (ImageSource) SourceFactory.create(base + "p.jpg");
            // The cache path is known before any download and starts out empty.
            File cached = DownloadFileCache.getInstance().getCacheFile(mContext, base + "p.jpg");
            assertFalse(cached.exists());
            fetch(image);
            // After fetch, the cached file holds exactly the served bytes.
            assertArrayEquals(picture, Files.readAllBytes(cached.toPath()));
            assertEquals(40, image.getBitmapByUrl(mContext).getWidth());
            assertEquals(20, image.getHeight());

            // The server answers 404 for this name, so fetch completes and the later bitmap
            // request fails with 104.
            ImageSource missing = new ImageSource(base + "none.jpg");
            fetch(missing);
            try {
                missing.getBitmapByUrl(mContext);
                fail();
            } catch (SourceException e) {
                assertEquals(104, e.getErrorCode());
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Calls checkLocalFile and waits up to 10 s for its callback, failing the test if the callback
     * never arrives.
     */
    private void fetch(ImageSource image) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        image.checkLocalFile(mContext, new ACallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void remoteVideoOffsetFirstAskedOnTheMainThread() throws Exception {
        WorkFiles.trailer(WorkFiles.write(mFolder.newFile("m.insv"), new byte[3000]), WorkFiles.metadata(5760, 2880), null, null);
        HttpServer server = WorkFiles.serve(mFolder.getRoot(), null);
        try {
            final ISource video = SourceFactory.create("http://127.0.0.1:" + server.getAddress().getPort() + "/m.insv");
            // not read over the network on the main thread yet
            assertFalse(video.hasOffset());
            // The same source, asked from another thread, reads the remote trailer and returns
            // OFFSET.
            String offset = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
                @Override
                public String call() {
                    return video.getOffset();
                }
            }).get(10, TimeUnit.SECONDS);
            assertEquals(OFFSET, offset);
        } finally {
            server.stop(0);
        }
    }
}
