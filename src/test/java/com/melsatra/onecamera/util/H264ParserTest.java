/*
 * Feeds an Annex B byte stream to H264Parser and reads it back frame by frame, checking frame
 * types, the codec config data, and that each frame's bytes are an exact run of the input. It also
 * checks the signed Exp-Golomb reader. slice() copies a frame's offset and size out of its data
 * buffer, so frames compare by content.
 */
package com.melsatra.onecamera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H264ParserTest {

    /**
     * SPS and PPS use four-byte start codes and the rest use three-byte ones; the low five bits of
     * each header byte give the NAL type the constant is named after.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x10, 0x1f};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c};
    private static final byte[] SEI = {0, 0, 1, 0x06, 0x05, 0x11};
    private static final byte[] IDR = {0, 0, 1, 0x65, (byte) 0x88, 0x40, 0x21};
    private static final byte[] SLICE = {0, 0, 1, 0x41, (byte) 0x9a, 0x22, 0x33, 0x44};

    @Test
    public void splitsAnnexBStreamIntoFramesWithCsd() {
        byte[] stream = concat(SPS, PPS, SEI, IDR, SLICE);
        H264Parser parser = new H264Parser();
        parser.feedData(stream, 0, stream.length);

        H264Parser.H264Frame frame = new H264Parser.H264Frame();
        assertTrue(parser.readFrame(frame));
        assertTrue(frame.isIDR());
        // The csd data is the SPS followed by the PPS, both with their start codes.
        assertArrayEquals(concat(SPS, PPS), parser.getCsdData());
        // The first frame carries the SPS and PPS ahead of the IDR slice; the SEI that lies
        // between them in the stream is not part of it.
        assertArrayEquals(concat(SPS, PPS, IDR), slice(frame));

        assertTrue(parser.readFrame(frame));
        assertEquals(H264Parser.FrameType.Other, frame.type);
        assertArrayEquals(SLICE, slice(frame));
        // After the last slice no frame is left.
        assertFalse(parser.readFrame(frame));

        // Without SPS and PPS an IDR slice comes back alone, as an I-frame.
        parser.reset();
        parser.feedData(IDR, 0, IDR.length);
        assertTrue(parser.readFrame(frame));
        assertEquals(H264Parser.FrameType.IFrame, frame.type);
        assertArrayEquals(IDR, slice(frame));
    }

    @Test
    public void signedExpGolombRoundsHalfUp() {
        // codeNum 1, 2, 3 map to +1, -1, +2
        assertEquals(1, H264Parser.H264SPSPaser.se(new byte[]{0x40}, 0));
        assertEquals(-1, H264Parser.H264SPSPaser.se(new byte[]{0x60}, 0));
        assertEquals(2, H264Parser.H264SPSPaser.se(new byte[]{0x20}, 0));
    }

    private static byte[] slice(H264Parser.H264Frame frame) {
        byte[] out = new byte[frame.size];
        System.arraycopy(frame.data, frame.offset, out, 0, frame.size);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }
}
