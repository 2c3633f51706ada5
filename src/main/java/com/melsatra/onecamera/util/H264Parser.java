/*
 * Splits an H.264 Annex B byte stream into NAL units and frames. Callers queue buffers with
 * feedData and then call readFrame or readNalu repeatedly. readNalu scans the oldest queued
 * payload for start codes, returns one unit by reference and advances that payload past it.
 * readFrame stores SPS and PPS units as CSD data, prepends that CSD to IDR slices and skips SEI
 * and delimiter units. The queue, SPS, PPS and CSD are per-instance state that reset clears, while
 * the bit reader's position is static and shared by all instances.
 */
package com.melsatra.onecamera.util;

import android.util.Log;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Class H264Parser provides parser ability for h.264 stream
 * to process h.264 stream with SPS(sequence parameter set) and PPS
 * (picture parameter set) frames
 */
public class H264Parser {
    private static final String TAG = "OneH264Parser";

    /**
     * Reads SPS fields bit by bit, most significant bit first. The static startBit remembers where
     * the last ue call stopped, so it is shared by every caller and every parser instance.
     */
    public static class H264SPSPaser
    {
        private static int startBit = 0;
        /**
         * Returns count bits starting at bit position StartBit as an unsigned number, where bit 0
         * is the top bit of src[0]; e.g. src[0]=0xA0 (10100000), count 3, StartBit 0 gives 101 =
         * 5. A short holds positive results of at most 15 bits.
         */
        public static short u(byte[] src,int count,int StartBit){

            short ret = 0;
            int start = StartBit;
            for (int i = 0; i < count; i++){
                ret = (short) (ret << 1);
                // start / 8 picks the byte, and 0x80 >> (start % 8) masks the wanted bit inside
                // it.
                int temp = src[start / 8] &( 0x80 >> (start % 8));
                if(temp != 0){
                    ret ++;
                }
                start++;
            }

            return ret;
        }
        /**
         * Decodes an unsigned Exp-Golomb value: it counts n leading zero bits, then reads n more
         * bits and adds 2^n - 1. Passing -1 continues from where the previous ue call stopped.
         */
        public static short ue(byte[] src,int StartBit){
            if(StartBit == -1){
                StartBit = startBit;
            }
            // i ends as the number of leading zero bits
            int i=-1;
            int b=0;
            int temp1 = StartBit;
            // After the loop, temp1 is one bit past the first 1 bit and i holds the count of zeros
            // before it.
            while(b==0)
            {
                temp1 += 1;
                b=H264SPSPaser.u(src,1, temp1-1);
                i += 1;
            }
            Log.d(TAG, "ue leadingZeroBits = " + i + ",Math.pow(2, leadingZeroBits) = " + Math.pow(2, i) + ",tempStartBit = " + temp1);
            // e.g. bits 00111 from StartBit 0: i=2, temp1=3, the suffix bits 11 give 3, and 3 + 4
            // - 1 = 6.
            short ret = (short) (H264SPSPaser.u(src,i,temp1) + Math.pow(2,i) -1);
            // Moving startBit past the suffix lets a following ue(src, -1) read the next field.
            startBit = temp1 + i;
            Log.d(TAG, "ue startBit = " + startBit);
            return ret;
        }
        /**
         * Maps codeNum k to a signed value: odd k gives +ceil(k/2), even k gives -k/2, so 0, 1, 2,
         * 3 become 0, 1, -1, 2.
         */
        public static int se(byte[] src, int StartBit) {

            short codeNum = ue(src, StartBit);
            int value = (int) (Math.pow(-1,codeNum + 1)*Math.ceil(codeNum / 2.0));
            return value;
        }
    }

    /**
     * One NAL unit as a slice of buf. offset points at its start code, and size runs up to the
     * byte before the next boundary.
     */
    public static class Nalu {
        public byte[] buf;
        public int offset;
        public int size;
        public NaluType type;
    }

    /**
     * data may be a new array (CSD plus IDR) or the fed buffer itself, so offset and size must be
     * used when reading it.
     */
    public static class H264Frame {
        public byte[] data;
        public int offset;
        public int size;
        public FrameType type;

        public boolean isIDR() {
            return type == FrameType.IDR;
        }
    }

    /**
     * A fed buffer range still to be parsed; offset and size shrink as units are taken from the
     * front. oneNaluFound only decides whether dropping the payload logs a warning.
     */
    public static class Payload {
        byte[] buf;
        int offset;
        int size;
        boolean oneNaluFound;
    }

    private static class NalPos {
        int start;
        int end;
    }

    /**
     * Payloads in feed order. readNalu removes those with no start code left before moving to the
     * next one.
     */
    private LinkedList<Payload> mParseBufQueue = new LinkedList<Payload>();
    private byte[] mSps;
    private byte[] mPps;
    /**
     * SPS bytes followed by PPS bytes, built by readFrame once both are seen, or set directly
     * through setOriginalCSD.
     */
    private byte[] mCsd;

    /**
     * Set CSD data to parser.
     *
     * @param data CSD data
     */
    public void setOriginalCSD(byte[] data) {
        mCsd = data;
    }

    public byte[] getCsdData() {
        return mCsd;
    }

    /**
     * Pass the stream data to parser for processing
     *
     * @param buf    data buffer
     * @param offset offset of data buffer
     * @param size   size of valid data
     */
    public void feedData(byte[] buf, int offset, int size) {
        // Only a reference to buf is stored, and returned units point into it, so the caller must
        // not change the buffer until its units have been read.
        Payload payload = new Payload();
        payload.buf = buf;
        payload.offset = offset;
        payload.size = size;
        payload.oneNaluFound = false;
        mParseBufQueue.add(payload);
    }

    private static byte[] dupBytes(byte[] src, int offset, int size) {
        byte[] d = new byte[size];
        System.arraycopy(src, offset, d, 0, size);
        return d;
    }

    /**
     * Reads width from a fixed bit offset of 34 in the SPS, then continues with -1 for the height.
     * Each value is (ue + 1) * 16, e.g. 119 gives 1920, and the results are only logged.
     */
    private void getWAndH()
    {
        if(mSps != null && mSps.length > 0)
        {
            Log.i(TAG," mSps len " + mSps.length);
            int w = (H264SPSPaser.ue(mSps, 34) + 1) * 16;
            int h = (H264SPSPaser.ue(mSps, -1) + 1)* 16;
            Log.d(TAG, " w " + w + " h " + h);
        }
    }
    /**
     * Get the next H.264 frame from the fed stream data.
     *
     * SPS and PPS units are collected into the CSD data, which is prepended
     * to IDR slices when available.
     *
     * @param h264Frame
     *          H264Frame to contain frame data
     *
     * @return boolean
     *          if a frame has been read, return true else return false.
     */
    public boolean readFrame(H264Frame h264Frame) {
        Nalu nalu = new Nalu();
        // Each readNalu call consumes one unit. SPS, PPS, SEI and delimiter units keep the loop
        // going; any other unit ends the call with a frame.
        while (readNalu(nalu)) {
            if (nalu.type == NaluType.SPS || nalu.type == NaluType.PPS) {
                if (nalu.type == NaluType.SPS) {
                    mSps = dupBytes(nalu.buf, nalu.offset, nalu.size);
                    }
                else if (nalu.type == NaluType.PPS) {
                    mPps = dupBytes(nalu.buf, nalu.offset, nalu.size);
                }

                // The CSD is rebuilt whenever a parameter set arrives while both exist, so a newer
                // SPS or PPS replaces its part. e.g. a 10-byte SPS and a 5-byte PPS give 15 bytes,
                // with the PPS at offset 10.
                if (mSps != null && mPps != null) {
                    byte[] csd = new byte[mSps.length + mPps.length];
                    System.arraycopy(mSps, 0, csd, 0, mSps.length);
                    System.arraycopy(mPps, 0, csd, mSps.length, mPps.length);
                    mCsd = csd;
                }
            } else if (nalu.type == NaluType.CODED_IDR_SLICE) {
                // With CSD, a new array holds the CSD followed by the IDR unit, so this frame does
                // not point into the fed buffer.
                if (mCsd != null) {
                    h264Frame.data = new byte[mCsd.length + nalu.size];
                    System.arraycopy(mCsd, 0, h264Frame.data, 0, mCsd.length);
                    System.arraycopy(nalu.buf, nalu.offset, h264Frame.data, mCsd.length, nalu.size);
                    h264Frame.offset = 0;
                    h264Frame.size = mCsd.length + nalu.size;
                    h264Frame.type = FrameType.IDR;
                } else {
                    // fall back to use IFrame
                    h264Frame.data = nalu.buf;
                    // Without CSD, the frame points into the fed buffer.
                    h264Frame.offset = nalu.offset;
                    h264Frame.size = nalu.size;
                    h264Frame.type = FrameType.IFrame;
                }
                return true;
            } else {
                //skip SEI and delimiter data
                if (nalu.type == NaluType.DELIMITER || nalu.type == NaluType.SEI) {
                    continue;
                }

                // Non-IDR slices and unknown types are returned as Other, pointing into the fed
                // buffer.
                h264Frame.data = nalu.buf;
                h264Frame.offset = nalu.offset;
                h264Frame.size = nalu.size;
                h264Frame.type = FrameType.Other;
                return true;
            }
        }
        // Reached once no queued payload holds another unit.
        return false;
    }

    /**
     * Get NAU frame with EPB inside
     *
     * @param nalu
     *          NAU node
     *
     * @return boolean
     *          if a NAU frame found, return true else return false
     */
    public boolean readNalu(Nalu nalu) {
        ListIterator<Payload> itr = mParseBufQueue.listIterator();
        NalPos naluPos = new NalPos();
        while (itr.hasNext()) {
            Payload payload = itr.next();
            // A payload with no start code left, or with four bytes or fewer, is removed. The
            // warning fires only if that payload never yielded a unit.
            if (!findNalUnit(payload.buf, payload.offset, payload.size, naluPos, true)) {
                if (!payload.oneNaluFound) {
                    Log.w(TAG, "payload is not NAL unit, dropped");
                }
                itr.remove();
                continue;
            }

            nalu.buf = payload.buf;
            nalu.offset = naluPos.start;
            nalu.size = naluPos.end - naluPos.start;
            nalu.type = naluType(payload.buf, naluPos.start);
            // Advances the payload to the end of the returned unit so the next call starts at the
            // next start code; e.g. offset 0, size 100 and a unit ending at 40 become offset 40,
            // size 60.
            payload.size -= naluPos.end - payload.offset;
            payload.offset = naluPos.end;
            payload.oneNaluFound = true;
            return true;
        }
        return false;
    }

    /**
     * Reset parser to initialization state
     */
    public void reset() {
        mParseBufQueue.clear();
        mSps = null;
        mPps = null;
        mCsd = null;
    }

    /**
     * Sets segment.start at the first 3- or 4-byte start code in buf[offset, offset+size), and
     * segment.end at the next 00 00 01 or 00 00 00, or at the range end. A start code within the
     * last four bytes is not found.
     */
    private boolean findNalUnit(byte[] buf, int offset, int size,
                                NalPos segment, boolean consumePayload) {
        int p = offset;
        int end = offset + size;
        boolean midOfSC = false;
        boolean found = false;

        if (p + 4 >= end) {
            return false;
        }

        do {
            if ((buf[p] == 0x0
                    && buf[p + 1] == 0x0
                    && buf[p + 2] == 0x1) || (buf[p] == 0x0
                    && buf[p + 1] == 0x0
                    && buf[p + 2] == 0x0
                    && buf[p + 3] == 0x1)) {
                // Found NALU start code
                segment.start = p;
                // A 4-byte code needs one extra skip, so p lands on the NAL header byte before the
                // search for the next boundary begins.
                midOfSC = buf[p + 2] == 0x0;
                found = true;
                break;
            }
            p++;
        } while (p + 4 < end);

        if (!found) {
            return false;
        }

        if (midOfSC)
            p++;
        p += 3;

        NaluType type = naluType(buf, segment.start);
        // Except for delimiter, SEI, SPS and PPS, end is preset to the range end; the scan below
        // overwrites it when another boundary follows.
        if (type != NaluType.DELIMITER
                && type != NaluType.SEI
                && type != NaluType.SPS
                && type != NaluType.PPS) {
            segment.end = end;
        }

        // 00 00 00 also counts as a boundary, so a following 4-byte code ends this unit at its
        // first zero.
        while (p + 2 < end) {
            if ((buf[p] == 0x0 && buf[p + 1] == 0x0 && buf[p + 2] == 0x1)
                    || (buf[p] == 0x0 && buf[p + 1] == 0x0 && buf[p + 2] == 0x0)) {
                // Found next NALU start code
                segment.end = p;
                return true;
            }

            p++;
        }

        // With consumePayload, the last unit runs to the range end; otherwise a unit with no
        // following boundary is reported as not found.
        if (consumePayload) {
            segment.end = end;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Skips 3 or 4 start code bytes depending on whether the third byte is zero; the low five
     * header bits are the type, e.g. 00 00 00 01 67 gives 0x67 & 0x1f = 7, SPS.
     */
    private NaluType naluType(byte[] buf, int start) {
        int pseudoNaluStartCodeLen = 3;
        if (buf[start + 2] == 0x0) {
            pseudoNaluStartCodeLen++;
        }
        int type = buf[start + pseudoNaluStartCodeLen] & 0x1f;
        if (type == 0x09) {
            return NaluType.DELIMITER;
        } else if (type == 0x06) {
            return NaluType.SEI;
        } else if (type == 0x07) {
            return NaluType.SPS;
        } else if (type == 0x08) {
            return NaluType.PPS;
        } else if (type == 0x01) {
            return NaluType.CODED_NON_IDR_SLICE;
        } else if (type == 0x05) {
            return NaluType.CODED_IDR_SLICE;
        }

        return NaluType.UNKNOWN;
    }

    public enum NaluType {
        UNKNOWN,
        SPS,
        PPS,
        SEI,
        DELIMITER,
        CODED_NON_IDR_SLICE,
        CODED_IDR_SLICE,
    }

    public enum FrameType {
        IDR,
        IFrame,
        Other,
    }
}
