/*
 * Writes a line-oriented text log to a file, stamping the current date and time when it is opened
 * and again when it is released. It also offers helpers that render bytes as hexadecimal text. I/O
 * errors are rethrown unchecked.
 */
package com.melsatra.arcompose;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TraceFile {
    private FileOutputStream mFile;

    TraceFile(String filePath) {
        try {
            mFile = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        writeDate();
    }

    void release() {
        writeDate();

        try {
            mFile.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    void write(String str) {
        try {
            // getBytes uses the platform default charset, and every call ends its text with its
            // own newline.
            mFile.write(str.getBytes());
            mFile.write('\n');
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String strDate = sdf.format(date);
        write(strDate);
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String byteBufferToHex(ByteBuffer bb) {
        // The array takes every remaining byte. The mark and reset around get restore the
        // position, so the caller's buffer is left unread.
        byte[] bytes = new byte[bb.remaining()];
        ((Buffer) bb).mark();
        bb.get(bytes);
        ((Buffer) bb).reset();
        return bytesToHex(bytes);
    }
    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }
    public static String bytesToHex(byte[] bytes, int bytes_offset, int size) {
        // Each byte takes three chars, plus one newline after every 16 bytes, so four chars per
        // byte is always enough. For example, 16 bytes fill 49 chars, and the string is cut to
        // length k.
        char[] hexChars = new char[size * 4];
        int k = 0;
        for (int j = bytes_offset; j < bytes_offset + size; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[k++] = hexArray[v >>> 4];
            hexChars[k++] = hexArray[v & 0x0F];
            hexChars[k++] = ' ';
            if (((j - bytes_offset) & 0x0F) == 0x0F) {
                // per 16 bytes end with line-feed
                hexChars[k++] = '\n';
            }
        }
        return new String(hexChars, 0, k);
    }
}
