package com.melsatra.extradata;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the fixed fields of the extra data trailer at the end of a source. E is the end of the
 * extra data (the file length less the bytes found after the marker):
 * <pre>
 * [E-40, E-36) json length (version 2) or total size (version 3), [E-36, E-32) version,
 * [E-32, E) marker "8db42d694ccc418790edff439fe026bf"
 * </pre>
 * A version 2 gyro block ending at J is laid out as payload, its length, 8 zero bytes and the
 * marker "9c792b1ac55c40418d36ffb0d1d16b58", so its length lies at [J-44, J-40).
 */
public class ExtraDataReader {
    static final byte[] UUID1 = "8db42d694ccc418790edff439fe026bf".getBytes(Utils.ISO_8859_1);
    static final byte[] UUID2 = "9c792b1ac55c40418d36ffb0d1d16b58".getBytes(Utils.ISO_8859_1);
    private static final int UUID_SIZE = 32;
    /**
     * How far from the end a marker followed by other bytes is looked for.
     */
    private static final int TAIL_SEARCH_SIZE = 64 * 1024;
    private static final int UUID2_SEARCH_SIZE = 1024;

    /**
     * Bytes after the trailer's marker (normally 0), or -1 when the source has no extra data.
     */
    public static int readUuid1Offset(ExtraDataFile file, long fileLength) throws IOException {
        if (fileLength < UUID_SIZE + 8) {
            return -1;
        }
        if (Arrays.equals(Utils.readByte(file, fileLength - UUID_SIZE, UUID_SIZE), UUID1)) {
            return 0;
        }
        long start = Math.max(0, fileLength - TAIL_SEARCH_SIZE);
        int index = lastIndexOf(Utils.readByte(file, start, (int) (fileLength - start)), UUID1);
        return index < 0 ? -1 : (int) (fileLength - (start + index + UUID_SIZE));
    }

    public static int readVersion(ExtraDataFile file, long end) throws IOException {
        return readInt(file, end - UUID_SIZE - 4);
    }

    public static int readJsonLength(ExtraDataFile file, long end) throws IOException {
        return readInt(file, end - UUID_SIZE - 8);
    }

    public static long getJsonPosition(long end, int jsonLength) {
        return end - UUID_SIZE - 8 - jsonLength;
    }

    public static int readTotalSize(ExtraDataFile file, long end) throws IOException {
        return readInt(file, end - UUID_SIZE - 8);
    }

    /**
     * 0 when a gyro block marker ends exactly at end, the bytes between the marker and end when it
     * ends a little earlier, -1 when there is none.
     */
    public static int readUuid2Offset(ExtraDataFile file, long end) throws IOException {
        if (end < UUID_SIZE + 12) {
            return -1;
        }
        long start = Math.max(0, end - UUID2_SEARCH_SIZE);
        int index = lastIndexOf(Utils.readByte(file, start, (int) (end - start)), UUID2);
        return index < 0 ? -1 : (int) (end - (start + index + UUID_SIZE));
    }

    public static int readData2Length(ExtraDataFile file, long end) throws IOException {
        return readInt(file, end - UUID_SIZE - 12);
    }

    public static long getData2Position(long end, int length) {
        return end - UUID_SIZE - 12 - length;
    }

    /**
     * Where the extra data begins: the json of version 2, the first block of version 3, or the
     * file length when there is no extra data.
     */
    public static long getExtraDataStart(ExtraDataFile file) throws IOException {
        long length = file.length();
        int uuid1Offset = readUuid1Offset(file, length);
        if (uuid1Offset < 0) {
            return length;
        }
        long end = length - uuid1Offset;
        int version = readVersion(file, end);
        if (version == ARObject.FORMAT_AIR) {
            return getJsonPosition(end, readJsonLength(file, end));
        } else if (version == ARObject.FORMAT_ONE) {
            return end - readTotalSize(file, end);
        }
        return length;
    }

    /**
     * The payload start of a version 2 gyro block whose marker ends at start, else 0.
     */
    public static long findGyroDataStart(ExtraDataFile file, long start) throws IOException {
        if (start < UUID_SIZE + 12
                || !Arrays.equals(Utils.readByte(file, start - UUID_SIZE, UUID_SIZE), UUID2)) {
            return 0;
        }
        long position = getData2Position(start, readData2Length(file, start));
        return position < 0 ? 0 : position;
    }

    private static int readInt(ExtraDataFile file, long position) throws IOException {
        return Utils.toInteger(Utils.readByte(file, position, 4), 0, 4);
    }

    private static int lastIndexOf(byte[] data, byte[] pattern) {
        for (int i = data.length - pattern.length; i >= 0; i--) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
