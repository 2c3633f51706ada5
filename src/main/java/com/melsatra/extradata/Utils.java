package com.melsatra.extradata;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Byte helpers for the extra data trailer. Integers are 4 bytes little-endian. Despite its name,
 * Bytes2HexString maps each byte to one char (ISO-8859-1), the form ExtraDataFile.writeHex writes
 * back byte for byte, so markers and lengths can be joined to the json in one string.
 */
public class Utils {
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String Bytes2HexString(byte[] b) {
        return new String(b, ISO_8859_1);
    }

    public static byte[] IntToByteArray(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Little-endian value of len (1 to 4) bytes from off.
     */
    public static int toInteger(byte[] b, int off, int len) {
        int value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = (value << 8) | (b[off + i] & 0xff);
        }
        return value;
    }

    public static byte[] readByte(ExtraDataFile file, long position, int length) throws IOException {
        byte[] buffer = new byte[length];
        file.seek(position);
        file.readFully(buffer);
        return buffer;
    }

    public static String readString(ExtraDataFile file, long position, int length) throws IOException {
        return new String(readByte(file, position, length), UTF_8);
    }
}
