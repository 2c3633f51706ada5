package com.melsatra.extradata;

import java.io.IOException;

/**
 * A random access handle on the bytes of one source (a file, a content uri, an asset or an http
 * url). Reads and writes happen at the position set by seek and move it on. Sources that cannot
 * be written keep the methods here, which throw.
 */
public abstract class ExtraDataFile {
    protected long mPosition;

    /**
     * @param mode "r" or "rw"
     */
    public abstract void open(String mode) throws IOException;

    public abstract void close() throws IOException;

    public abstract long length() throws IOException;

    /**
     * Fills buffer from the bytes at position; fails if the source ends before.
     */
    protected abstract void read(long position, byte[] buffer) throws IOException;

    protected void write(long position, byte[] buffer) throws IOException {
        throw new IOException("read-only source");
    }

    public void setLength(long length) throws IOException {
        throw new IOException("read-only source");
    }

    public void seek(long position) throws IOException {
        mPosition = position;
    }

    public void readFully(byte[] buffer) throws IOException {
        read(mPosition, buffer);
        mPosition += buffer.length;
    }

    public void write(byte[] buffer) throws IOException {
        write(mPosition, buffer);
        mPosition += buffer.length;
    }

    public void writeByte(int value) throws IOException {
        write(new byte[]{(byte) value});
    }

    /**
     * Writes one byte per char (see Utils.Bytes2HexString).
     */
    public void writeHex(String content) throws IOException {
        write(content.getBytes(Utils.ISO_8859_1));
    }
}
