/*
 * Checks that the three gyro stabilizer decoders read gyro samples from a trailer appended to a
 * dummy file and turn them into 4x4 rotation matrices per timestamp. They also report nothing
 * usable when the trailer has no samples. Each test builds a file with the video helper and
 * constructs decoders from its path. A user option with gyro_calibrate_mode 1 makes
 * isDefaultApplyed false until forceApply(true) is called, but forceApply cannot enable a file
 * that has no samples.
 */
package com.melsatra.insta360.arutils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.WorkFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/**
 * The decoders give each frame the rotation of the file's gyro samples at its time: the video
 * below turns about z at 0.5 rad/s from its first frame.
 */
@RunWith(RobolectricTestRunner.class)
public class GyroStabilizerDecoderTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The body is 1000 zero bytes, not real media, so the decoders are exercised on the appended
     * trailer alone; a null gyro array writes no samples.
     */
    private String video(String name, ExtraMetadata.Builder metadata, byte[] gyro) throws IOException {
        File file = WorkFiles.write(mFolder.newFile(name), new byte[1000]);
        return WorkFiles.trailer(file, metadata, gyro, null).getPath();
    }

    @Test
    public void perFrameMatricesFromTheTrailer() throws IOException {
        // gyro(101, 0.5) gives 101 samples of the 0.5 rad/s turn about z that the class comment
        // describes.
        String path = video("g.insv", WorkFiles.metadata(5760, 2880), WorkFiles.gyro(101, 0.5));
        IGyroStabilizerDecoder[] decoders = {new GyroStabilizerDecoder(path), new BidirectionalGyroStabilizerDecoder(path),
                new FulldataGyroStabilizerDecoder(path)};
        for (IGyroStabilizerDecoder decoder : decoders) {
            assertTrue(decoder.isDefaultApplyed());
            // At time 0 no rotation has built up, so the cosine term in matrix[0] is 1.
            assertEquals(1, decoder.getMatrix(0, false)[0], 1e-6);
            // 500000 us is 0.5 s, and 0.5 rad/s times 0.5 s gives 0.25 rad. The upper-left block
            // should therefore hold cos(0.25) and sin(0.25); only the magnitude of the sine term
            // is checked, so its sign is left open.
            float[] matrix = decoder.getMatrix(500000, true);
            assertEquals(16, matrix.length);
            assertEquals(Math.cos(0.25), matrix[0], 1e-4);
            assertEquals(Math.sin(0.25), Math.abs(matrix[1]), 1e-4);
            // matrix[15] is the homogeneous 1 of a 4x4 rotation matrix.
            assertEquals(1, matrix[15], 0);
        }
        BidirectionalGyroStabilizerDecoder bidirectional = (BidirectionalGyroStabilizerDecoder) decoders[1];
        // A turn of theta about z has a quaternion component of sin(theta/2), so 0.25 rad gives
        // sin(0.125), which this decoder is expected to place at index 2.
        assertEquals(Math.sin(0.125), bidirectional.getQuaternion(500000, false)[2], 1e-4);
        assertEquals(1000, bidirectional.getFirstGyroTimestamp());
        // Consistent with the first stamp plus the pts in milliseconds: 1000 + 250000 / 1000 =
        // 1250.
        assertEquals(1250, bidirectional.ptsUsToGyroTimestamp(250000));
    }

    @Test
    public void noSamplesOrNotApplied() throws IOException {
        // With no gyro samples, even forceApply(true) leaves isDefaultApplyed false, and getMatrix
        // returns null.
        GyroStabilizerDecoder none = new GyroStabilizerDecoder(video("n.insv", WorkFiles.metadata(5760, 2880), null));
        none.forceApply(true);
        assertFalse(none.isDefaultApplyed());
        assertNull(none.getMatrix(0, false));
        // A path that does not exist gives a null quaternion rather than an exception.
        assertNull(new BidirectionalGyroStabilizerDecoder(new File(mFolder.getRoot(), "missing.insv").getPath()).getQuaternion(0, false));

        ExtraMetadata.Builder off = WorkFiles.metadata(5760, 2880)
                .user_options(new ExtraMetadata.ExtraUserOptions.Builder().gyro_calibrate_mode(1).build());
        // Ten samples are enough here, since only the applied flag is checked.
        GyroStabilizerDecoder decoder = new GyroStabilizerDecoder(video("o.insv", off, WorkFiles.gyro(10, 0.5)));
        assertFalse(decoder.isDefaultApplyed());
        decoder.forceApply(true);
        assertTrue(decoder.isDefaultApplyed());
    }
}
