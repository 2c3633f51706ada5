// Part of the media composition stand-ins (encoder, muxer, composer, exporters, editor): the file
// they write in place of a real MP4. It is an ISO media file with an ftyp box, the samples in one
// mdat box, and a moov box that holds only the movie's duration (mvhd) and the video track's
// picture size (tkhd); samples are not indexed, so no player decodes it.
package com.melsatra.arcompose.shadows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes samples as they come; finish() adds the moov box.
 */
public final class PlainMp4 {

    private final String mPath;
    private final RandomAccessFile mFile;
    private final long mMdatStart;
    private final int mWidth;
    private final int mHeight;
    private long mLastPtsUs = -1;

    /**
     * Creates or truncates the file; throws when it cannot be written.
     */
    public PlainMp4(String path, int width, int height) throws IOException {
        mPath = path;
        mWidth = width;
        mHeight = height;
        mFile = new RandomAccessFile(path, "rw");
        mFile.setLength(0);
        mFile.writeInt(16);
        mFile.writeBytes("ftypisom");
        mFile.writeInt(0x200);
        mMdatStart = mFile.getFilePointer();
        mFile.writeInt(8);
        mFile.writeBytes("mdat");
    }

    public synchronized void writeSample(byte[] data, int offset, int size, long ptsUs) throws IOException {
        mFile.write(data, offset, size);
        mLastPtsUs = Math.max(mLastPtsUs, ptsUs);
    }

    /**
     * Ends the file.
     *
     * @param durationMs the movie's duration; below 0, the last sample's time
     */
    public synchronized void finish(long durationMs) throws IOException {
        long mdatSize = mFile.getFilePointer() - mMdatStart;
        if (durationMs < 0) {
            durationMs = Math.max(0, mLastPtsUs / 1000);
        }
        mFile.seek(mMdatStart);
        mFile.writeInt((int) mdatSize);
        mFile.seek(mMdatStart + mdatSize);
        mFile.writeInt(8 + 108 + 8 + 92);
        mFile.writeBytes("moov");
        // mvhd version 0: times, timescale 1000, duration, rate, volume, matrix, next track id
        mFile.writeInt(108);
        mFile.writeBytes("mvhd");
        mFile.writeInt(0);
        mFile.writeInt(0);
        mFile.writeInt(0);
        mFile.writeInt(1000);
        mFile.writeInt((int) durationMs);
        mFile.writeInt(0x10000);
        mFile.writeShort(0x100);
        mFile.write(new byte[10]);
        writeMatrix();
        mFile.write(new byte[24]);
        mFile.writeInt(2);
        mFile.writeInt(8 + 92);
        mFile.writeBytes("trak");
        // tkhd version 0, flags enabled: times, track id 1, duration, layer, matrix, size (16.16)
        mFile.writeInt(92);
        mFile.writeBytes("tkhd");
        mFile.writeInt(1);
        mFile.writeInt(0);
        mFile.writeInt(0);
        mFile.writeInt(1);
        mFile.writeInt(0);
        mFile.writeInt((int) durationMs);
        mFile.write(new byte[16]);
        writeMatrix();
        mFile.writeInt(mWidth << 16);
        mFile.writeInt(mHeight << 16);
        mFile.close();
    }

    private void writeMatrix() throws IOException {
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        for (int value : matrix) {
            mFile.writeInt(value);
        }
    }

    /**
     * Closes and deletes the unfinished file.
     */
    public synchronized void abort() {
        try {
            mFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        new File(mPath).delete();
    }
}
