/*
 * Builds the ExtraDataFile for a source given as a local path, a content uri, an app asset or an
 * http(s) url. create picks the class from the SourceType, and each class keeps its own handle
 * between open and close. length, read, write and setLength work only after open has succeeded.
 * Local and uri sources can be written when the mode contains "w"; the asset and url classes keep
 * ExtraDataFile's throwing write and setLength. readAll drains a stream into memory for the asset
 * kind.
 */
package com.melsatra.extradata;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Makes the ExtraDataFile for a source string of a given kind. The handle does no IO until it is
 * opened.
 */
public class DataSourceFactory {

    /**
     * Kinds of source, stored by value in an ARObject's "url_type".
     */
    public enum SourceType {
        /**
         * The ints, not the ordinals, are what gets persisted, so the constants can be reordered
         * but a value must not change or be reused, or stored sources would map to another kind.
         */
        FILE(0), URL(1), ASSERT(2), URI(3);

        private final int value;

        SourceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Null for an unknown value.
         */
        public static SourceType fromValue(int value) {
            // Linear scan over the constants: 3 gives URI, while 7 gives null, which create then
            // treats as FILE.
            for (SourceType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * @param context needed by the asset and uri kinds, may be null for the others
     * @param type    null is taken as FILE
     */
    public static ExtraDataFile create(Context context, String source, SourceType type) {
        // Compared with ==, so a null type falls through every branch to LocalDataFile; ASSERT is
        // the asset kind.
        if (type == SourceType.URL) {
            return new UrlDataFile(source);
        } else if (type == SourceType.ASSERT) {
            return new AssetDataFile(context, source);
        } else if (type == SourceType.URI) {
            // Only parses the string here; a missing context is reported later, when open is
            // called.
            return new UriDataFile(context, Uri.parse(source));
        }
        return new LocalDataFile(source);
    }

    /**
     * A local file through RandomAccessFile.
     */
    static class LocalDataFile extends ExtraDataFile {
        private final String mPath;
        /**
         * Null before open and after close; length, read, write and setLength need it set.
         */
        private RandomAccessFile mFile;

        LocalDataFile(String path) {
            mPath = path;
        }

        @Override
        public void open(String mode) throws IOException {
            // The mode goes straight to RandomAccessFile, which accepts "r" and "rw"; "rw" creates
            // the file when it does not exist.
            mFile = new RandomAccessFile(mPath, mode);
        }

        @Override
        public void close() throws IOException {
            if (mFile != null) {
                mFile.close();
                // Cleared so that a second close does nothing.
                mFile = null;
            }
        }

        @Override
        public long length() throws IOException {
            return mFile.length();
        }

        @Override
        protected void read(long position, byte[] buffer) throws IOException {
            // Seeks on every call, so the position inherited as mPosition is the only cursor that
            // matters.
            mFile.seek(position);
            mFile.readFully(buffer);
        }

        @Override
        protected void write(long position, byte[] buffer) throws IOException {
            mFile.seek(position);
            mFile.write(buffer);
        }

        @Override
        public void setLength(long length) throws IOException {
            mFile.setLength(length);
        }
    }

    /**
     * A content (or file) uri, through the ContentResolver's file descriptor.
     */
    static class UriDataFile extends ExtraDataFile {
        private final Context mContext;
        private final Uri mUri;
        /**
         * Owns the file descriptor that both channels are built on; null before open and after
         * close.
         */
        private ParcelFileDescriptor mDescriptor;
        private FileChannel mReadChannel;
        private FileChannel mWriteChannel;

        UriDataFile(Context context, Uri uri) {
            mContext = context;
            mUri = uri;
        }

        @Override
        public void open(String mode) throws IOException {
            if (mContext == null) {
                throw new IOException("no context to open " + mUri);
            }
            // The mode is passed to the ContentResolver as is, and a null result is turned into an
            // IOException so that callers only have to handle one failure path.
            mDescriptor = mContext.getContentResolver().openFileDescriptor(mUri, mode);
            if (mDescriptor == null) {
                throw new IOException("can't open " + mUri);
            }
            // The read channel is always made; the write channel is made only for modes containing
            // "w", such as "rw". Both use positional calls, which leave the channel position
            // untouched.
            mReadChannel = new FileInputStream(mDescriptor.getFileDescriptor()).getChannel();
            if (mode.contains("w")) {
                mWriteChannel = new FileOutputStream(mDescriptor.getFileDescriptor()).getChannel();
            }
        }

        @Override
        public void close() throws IOException {
            if (mDescriptor != null) {
                // Releases the descriptor that both channels use; the next open replaces the
                // channels.
                mDescriptor.close();
                mDescriptor = null;
            }
        }

        @Override
        public long length() throws IOException {
            return mReadChannel.size();
        }

        @Override
        protected void read(long position, byte[] buffer) throws IOException {
            ByteBuffer target = ByteBuffer.wrap(buffer);
            // A positional read may return fewer bytes than asked, so the loop continues at
            // position plus what is already filled. For example, with a buffer of 100, a first
            // read of 60 bytes makes the next read start at position+60 for the remaining 40; -1
            // means the source ended first.
            while (target.hasRemaining()) {
                if (mReadChannel.read(target, position + target.position()) < 0) {
                    throw new EOFException();
                }
            }
        }

        @Override
        protected void write(long position, byte[] buffer) throws IOException {
            ByteBuffer source = ByteBuffer.wrap(buffer);
            while (source.hasRemaining()) {
                // Same loop as read: each partial write continues at position plus the bytes
                // already written.
                mWriteChannel.write(source, position + source.position());
            }
        }

        @Override
        public void setLength(long length) throws IOException {
            // FileChannel.truncate leaves the file as it is when length is not smaller than its
            // current size.
            mWriteChannel.truncate(length);
        }
    }

    /**
     * An asset of the app, read whole into memory; read-only. The source names it after an
     * "asset" prefix, as in "asset://dir/name.jpg" or "assets/dir/name.jpg".
     */
    static class AssetDataFile extends ExtraDataFile {
        private final Context mContext;
        private final String mName;
        private byte[] mData;

        AssetDataFile(Context context, String source) {
            mContext = context;
            mName = source.replaceFirst("(?i)^assets?:?/*", "");
        }

        @Override
        public void open(String mode) throws IOException {
            if (mContext == null) {
                throw new IOException("no context to open asset " + mName);
            }
            // The mode is ignored; the whole asset is copied into mData, so later reads are array
            // copies.
            InputStream in = mContext.getAssets().open(mName);
            try {
                mData = readAll(in);
            } finally {
                in.close();
            }
        }

        @Override
        public void close() {
            // Drops the copy; length and read need a new open after this.
            mData = null;
        }

        @Override
        public long length() {
            return mData.length;
        }

        @Override
        protected void read(long position, byte[] buffer) throws IOException {
            // Checked in long arithmetic before the int cast. For example, with 100 bytes,
            // position 90 and a buffer of 20, the end is 110 > 100, so the read fails with
            // EOFException.
            if (position < 0 || position + buffer.length > mData.length) {
                throw new EOFException();
            }
            System.arraycopy(mData, (int) position, buffer, 0, buffer.length);
        }
    }

    /**
     * An http(s) url; read-only. The length comes from a HEAD request, and each read is one GET
     * with a "Range: bytes=a-b" header.
     */
    static class UrlDataFile extends ExtraDataFile {
        private static final int TIMEOUT_MS = 10000;
        private final String mUrl;
        /**
         * -1 means not open, either never opened or already closed.
         */
        private long mLength = -1;

        UrlDataFile(String url) {
            mUrl = url;
        }

        @Override
        public void open(String mode) throws IOException {
            // Any mode with "w" is refused before a request is made.
            if (mode.contains("w")) {
                throw new IOException("url can't be written: " + mUrl);
            }
            HttpURLConnection connection = connect("HEAD");
            try {
                // Integer division accepts any 2xx status (204 / 100 == 2), while 404 or 500 fail.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HEAD " + mUrl + ": " + connection.getResponseCode());
                }
                // getContentLengthLong gives -1 when the server sends no length, which is rejected
                // after the connection is released.
                mLength = connection.getContentLengthLong();
            } finally {
                connection.disconnect();
            }
            if (mLength < 0) {
                throw new IOException("no length for " + mUrl);
            }
        }

        @Override
        public void close() {
            mLength = -1;
        }

        @Override
        public long length() {
            return mLength;
        }

        @Override
        protected void read(long position, byte[] buffer) throws IOException {
            // An empty buffer would make a range like "bytes=10-9", so no request is sent.
            if (buffer.length == 0) {
                return;
            }
            HttpURLConnection connection = connect("GET");
            // The range end is inclusive: position 100 with a buffer of 50 asks for
            // "bytes=100-149". The header must be set before getResponseCode sends the request.
            connection.setRequestProperty("Range", "bytes=" + position + "-" + (position + buffer.length - 1));
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("GET " + mUrl + ": " + code);
                }
                InputStream in = connection.getInputStream();
                // A server that ignores the range sends the whole body.
                long skip = code == HttpURLConnection.HTTP_OK ? position : 0;
                // skip may move less than asked, so it loops. For example, a 200 response for
                // position 100 discards 100 bytes before the buffer is filled; a non-positive skip
                // means the body ended early.
                while (skip > 0) {
                    long skipped = in.skip(skip);
                    if (skipped <= 0) {
                        throw new EOFException();
                    }
                    skip -= skipped;
                }
                int offset = 0;
                // Reads until the buffer is full; -1 first means the body was shorter than the
                // range asked for.
                while (offset < buffer.length) {
                    int n = in.read(buffer, offset, buffer.length - offset);
                    if (n < 0) {
                        throw new EOFException();
                    }
                    offset += n;
                }
                in.close();
            } finally {
                connection.disconnect();
            }
        }

        private HttpURLConnection connect(String method) throws IOException {
            // Each request uses a fresh connection, with a 10 second limit for connecting and for
            // each read.
            HttpURLConnection connection = (HttpURLConnection) new java.net.URL(mUrl).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection;
        }
    }

    /**
     * Copies 8 KB chunks until read returns a non-positive count and leaves the stream open;
     * AssetDataFile.open closes it in its finally.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
