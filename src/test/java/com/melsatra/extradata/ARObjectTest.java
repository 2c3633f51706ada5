/*
 * Tests ARObject's extra-data trailer. Version-3 trailers (protobuf metadata plus optional gyro,
 * thumbnail, exposure and extended-thumbnail blocks) are written with ARObject.write onto a tiny
 * JPEG-like file and read back with create and the syncParse methods. A version-2 trailer is
 * committed through setters, and ExtraMetadata is converted to an object and back. A trailer is
 * also read over HTTP from WorkFiles.serve using Range requests, and blocks are checked after the
 * file is replaced post-load. gyroRecords and metadata build the shared inputs.
 */
package com.melsatra.extradata;

import static com.melsatra.insta360.arutils.WorkFiles.OFFSET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.extradata.protobuf.GyroInfo;
import com.melsatra.extradata.protobuf.PBUtils;
import com.melsatra.insta360.arutils.WorkFiles;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okio.ByteString;

/**
 * The extra data trailer of a work file written with ARObject and read back, from a file and over
 * HTTP with Range requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ARObjectTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Each record is 56 bytes, little-endian: a long timestamp of 1000 + 10i followed by six
     * doubles, the last being 0.5i. Record 2 therefore has timestamp 1020 and rotation z 1.0,
     * which is what the round-trip test checks.
     */
    static byte[] gyroRecords(int count) {
        ByteBuffer buffer = ByteBuffer.allocate(count * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            buffer.putLong(1000 + 10 * i).putDouble(0).putDouble(0).putDouble(9.8)
                    .putDouble(0).putDouble(0).putDouble(0.5 * i);
        }
        return buffer.array();
    }

    /**
     * The metadata is encoded as protobuf bytes with dimension 6080x3040, 30 fps, first frame
     * timestamp 1000 and a ONEX gyro whose third float is -1. These are the values the conversion
     * test reads back.
     */
    static byte[] metadata() {
        return ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                .camera_type("Insta360 One2").offset(OFFSET).frame_rate(30).first_frame_timestamp(1000L)
                .dimension(new ExtraMetadata.Vector2.Builder().x(6080).y(3040).build())
                .gyro(new Gyro(new float[]{0, 0, -1, 0, 0, 0}, Gyro.GyroType.ONEX).toByteString())
                .build());
    }

    private File media(String name) throws IOException {
        File file = mFolder.newFile(name);
        // The file holds only the JPEG start and end markers (0xFFD8, 0xFFD9) around three bytes,
        // giving the trailer a small body to follow.
        Files.write(file.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
        return file;
    }

    @Test
    public void version3TrailerRoundTrip() throws IOException {
        File file = media("a.insp");
        // The final argument is the extra-data version, read back as 3 below.
        ARObject.write(file.getPath(), metadata(), gyroRecords(3), "THUMB".getBytes(), "EXPO".getBytes(), "EXT".getBytes(), 3);

        ARObject o = ARObject.create(file.getPath());
        assertEquals(3, o.getExtraDataVersion());
        assertEquals("Insta360 One2", o.getCameraType());
        assertArrayEquals(new int[]{6080, 3040}, o.getDimension());
        assertEquals(OFFSET, o.getOffset());
        assertEquals(Gyro.GyroType.ONEX, o.getGyro().getGyroType());
        // create does not load the blocks. Each syncParse call reads its block and returns true on
        // success, and only then does the matching getter return it.
        assertTrue(o.syncParseThumbnailData());
        assertEquals("THUMB", o.getThumbnailData().utf8());
        assertTrue(o.syncParseExposureTimeData());
        assertEquals("EXPO", o.getExposureTimeData().utf8());
        assertTrue(o.syncParseExtThumbnailData());
        assertEquals("EXT", o.getExtThumbnailData().utf8());
        assertTrue(o.syncParseVideoGyroData());
        assertEquals(3, o.getVideoGyroCount());
        List<GyroInfo> gyro = PBUtils.toGyroInfoList(o.getVideoGyroData());
        assertEquals(1020, gyro.get(2).getTimestamp());
        assertEquals(1.0, gyro.get(2).getRotation_z(), 0);

        // a second write keeps the blocks it is not given
        long length = file.length();
        ARObject.write(file.getPath(), metadata(), null, null, null, null, 3);
        // The file length is unchanged after the rewrite with the same metadata, so the trailer is
        // replaced rather than a second one appended.
        assertEquals(length, file.length());
        o = ARObject.create(file.getPath());
        o.syncParseExposureTimeData();
        assertEquals("EXPO", o.getExposureTimeData().utf8());
        o.releaseExtThumbnailData();
        // Releasing one block leaves the metadata loaded.
        assertTrue(o.hasExtraMetaData());
    }

    @Test
    public void version3BlocksWithoutGyro() throws IOException {
        File file = media("b.insp");
        ARObject.write(file.getPath(), metadata(), null, "THUMB".getBytes(), "EXPO".getBytes(), "EXT".getBytes(), 3);
        ARObject o = ARObject.create(file.getPath());
        // With a null gyro argument there is no gyro block, while the blocks after it are still
        // found.
        assertFalse(o.hasVideoGyroData());
        o.syncParseExposureTimeData();
        o.syncParseExtThumbnailData();
        assertEquals("EXPO", o.getExposureTimeData().utf8());
        assertEquals("EXT", o.getExtThumbnailData().utf8());
    }

    @Test
    public void version2JsonTrailerRoundTrip() throws IOException {
        File file = media("c.jpg");
        ARObject o = ARObject.create(file.getPath());
        // A file without a trailer reports itself as fresh, so the setters and commit below create
        // one.
        assertTrue(o.isFreshFile());
        o.setVersion(ARObject.FORMAT_AIR);
        o.setCameraType("Insta360 Air");
        o.setMediaOffset(OFFSET);
        o.setEuler(new Euler(10, 20, 30));
        Gps gps = new Gps();
        gps.setLatitude(22.5);
        o.setGps(gps);
        o.setVideoGyroApply(true);
        o.setVideoGyroData(ByteString.of(gyroRecords(2)));
        o.setVideoGyroCount(2);
        o.commit();
        ARObject.destroy(o);

        ARObject read = ARObject.create(file.getPath());
        // setVersion(FORMAT_AIR) produces a version-2 trailer.
        assertEquals(2, read.getExtraDataVersion());
        assertEquals("Insta360 Air", read.getCameraType());
        assertEquals(OFFSET, read.getMediaOffset());
        assertEquals(20, read.getEuler().getPitch(), 0);
        assertEquals(22.5, read.getGps().getLatitude(), 0);
        // Gyro data stays null after create until syncParseVideoGyroData reads it.
        assertNull(read.getVideoGyroData());
        assertTrue(read.syncParseVideoGyroData());
        assertTrue(read.isVideoGyroApply());
        assertEquals(2, read.getVideoGyroCount());
        assertEquals(2, PBUtils.toGyroInfoList(read.getVideoGyroData()).size());
    }

    @Test
    public void extraMetadataToObjectAndBack() throws IOException {
        // A null path gives an object bound to no file, used here only for the conversions.
        ARObject o = ARObject.create((String) null);
        ARObject.readFromExtraMetadata(ExtraMetadata.ADAPTER.decode(metadata()), o);
        assertEquals(30, o.getFrameRate());
        assertEquals(1000, o.getFirstFrameTimestamp());
        assertEquals(-1f, o.getGyro().getGyro()[2], 0);

        ExtraMetadata back = ExtraMetadata.ADAPTER.decode(ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(o)));
        assertEquals("Insta360 One2", back.camera_type);
        assertEquals(OFFSET, back.offset);
        assertEquals(Integer.valueOf(3040), back.dimension.y);
        // A trigger source never set in the metadata comes back as Unknown after the round trip.
        assertEquals(ExtraMetadata.TriggerSource.Unknown, back.trigger_source);
        assertEquals(o.getGyro().toByteString(), back.gyro);
    }

    @Test
    public void readsTrailerOverHttpWithRanges() throws Exception {
        File file = media("d.insv");
        ARObject.write(file.getPath(), metadata(), gyroRecords(4), "THUMB".getBytes(), null, null, 3);
        final AtomicInteger ranges = new AtomicInteger();
        // The server counts every request carrying a Range header into ranges.
        HttpServer server = WorkFiles.serve(mFolder.getRoot(), ranges);
        try {
            ARObject o = ARObject.create("http://127.0.0.1:" + server.getAddress().getPort() + "/d.insv");
            final CountDownLatch parsed = new CountDownLatch(1);
            o.asyncParse(new AsyncCallback() {
                @Override
                public void finish() {
                    parsed.countDown();
                }
            });
            // asyncParse reports through finish. The test waits up to 10 s for it before reading
            // fields.
            assertTrue(parsed.await(10, TimeUnit.SECONDS));
            assertEquals("Insta360 One2", o.getCameraType());
            assertTrue(o.syncParseThumbnailData());
            assertEquals("THUMB", o.getThumbnailData().utf8());
            o.syncParseVideoGyroData();
            assertEquals(4, o.getVideoGyroCount());
            // A positive count shows the remote trailer was fetched with Range requests.
            assertTrue(ranges.get() > 0);
            // A file reached by URL is not writable.
            assertFalse(o.isWritableFile());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void secondCommitOnAFreshFileRewritesItsTrailer() throws IOException {
        File file = media("e.jpg");
        ARObject o = ARObject.create(file.getPath());
        o.setCameraType("Insta360 Air");
        o.commit();
        long length = file.length();
        o.commit();
        // The same length after a second commit shows that the first commit's trailer is replaced,
        // not followed by another.
        assertEquals(length, file.length());
        ARObject.destroy(o);
        assertEquals("Insta360 Air", ARObject.create(file.getPath()).getCameraType());
    }

    @Test
    public void blocksOfAFileRewrittenSinceItWasLoaded() throws IOException {
        ARObject o = loadedThenRewritten("f.insv");
        assertTrue(o.syncParseThumbnailData());
        assertEquals("LONGER THUMBNAIL", o.getThumbnailData().utf8());
        // A separate name is needed because each call creates two files, and
        // TemporaryFolder.newFile fails on a name that already exists.
        o = loadedThenRewritten("h.insv");
        assertTrue(o.syncParseVideoGyroData());
        // The blocks reflect the replacement file (5 records, the longer thumbnail), not the 3
        // records and short thumbnail present at load.
        assertEquals(5, o.getVideoGyroCount());
    }

    private ARObject loadedThenRewritten(String name) throws IOException {
        File file = media(name);
        ARObject.write(file.getPath(), metadata(), gyroRecords(3), "THUMB".getBytes(), null, null, 3);
        ARObject o = ARObject.create(file.getPath());
        File other = media("new-" + name);
        ARObject.write(other.getPath(), metadata(), gyroRecords(5), "LONGER THUMBNAIL".getBytes(), null, null, 3);
        Files.copy(other.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Moves the modification time 2000 ms past the time the object recorded at load, so the
        // file reads as changed since then.
        assertTrue(file.setLastModified(o.getFileLastModifiedTime() + 2000));
        return o;
    }
}
