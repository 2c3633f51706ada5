// Part of the player stand-ins (ARPlayer, INSPreviewer, MediaPreviewer and the ijk player): what
// they read of a video file in place of decoding it. The duration comes from the MP4 mvhd box,
// the picture size from the first video track's tkhd box; both are 0 when the file has none.
package com.melsatra.arplayer.shadows;

import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Duration and picture size of an MP4 file, an http url (read with Range requests) or a part of
 * a file descriptor.
 */
public final class Mp4Probe {

    public long durationMs;
    public int width;
    public int height;

    /** Reads length bytes at a position of the source; fewer at its end. */
    private interface ByteSource {
        int read(long position, byte[] buffer, int length) throws IOException;
    }

    private Mp4Probe() {
    }

    /**
     * A path, a file:// uri or an http(s) url.
     */
    public static Mp4Probe probe(String location) throws IOException {
        if (location.startsWith("http://") || location.startsWith("https://")) {
            final String url = location;
            return parse(new ByteSource() {
                @Override
                public int read(long position, byte[] buffer, int length) throws IOException {
                    return readHttpRange(url, position, buffer, length);
                }
            }, Long.MAX_VALUE);
        }
        String path = location.startsWith("file://") ? Uri.parse(location).getPath() : location;
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            return parse(channelSource(file.getChannel(), 0), file.length());
        } finally {
            file.close();
        }
    }

    /**
     * length bytes of fd from offset (to its end when length is below 0). The caller owns the
     * descriptor: it is read in place and left open.
     */
    public static Mp4Probe probe(FileDescriptor fd, long offset, long length) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        long end = length < 0 ? channel.size() - offset : length;
        return parse(channelSource(channel, offset), end);
    }

    private static ByteSource channelSource(final FileChannel channel, final long offset) {
        return new ByteSource() {
            @Override
            public int read(long position, byte[] buffer, int length) throws IOException {
                ByteBuffer target = ByteBuffer.wrap(buffer, 0, length);
                while (target.hasRemaining() && channel.read(target, offset + position + target.position()) > 0) {
                    // reads until full or at the end
                }
                return target.position();
            }
        };
    }

    private static int readHttpRange(String url, long position, byte[] buffer, int length) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Range", "bytes=" + position + "-" + (position + length - 1));
        try {
            int code = connection.getResponseCode();
            if (code == 416) {
                return 0;
            } else if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            if (code != 206) {
                long skipped = 0;
                while (skipped < position && in.read() >= 0) {
                    skipped++;
                }
            }
            int count = 0;
            int n;
            while (count < length && (n = in.read(buffer, count, length - count)) > 0) {
                count += n;
            }
            in.close();
            return count;
        } finally {
            connection.disconnect();
        }
    }

    private static Mp4Probe parse(ByteSource source, long end) throws IOException {
        Mp4Probe probe = new Mp4Probe();
        walk(source, 0, end, probe, new int[1]);
        return probe;
    }

    /**
     * Walks the boxes from start to end, into moov and trak, until the duration and a picture
     * size are known. boxes counts the boxes read, so a broken file cannot keep it going.
     */
    private static void walk(ByteSource source, long start, long end, Mp4Probe probe, int[] boxes) throws IOException {
        byte[] b = new byte[96];
        long position = start;
        while (position + 8 <= end && boxes[0]++ < 1000 && (probe.durationMs == 0 || probe.width == 0)) {
            if (source.read(position, b, 8) < 8) {
                return;
            }
            long size = readUnsigned(b, 0, 4);
            String type = new String(b, 4, 4, "ISO-8859-1");
            int header = 8;
            if (size == 1) {
                if (source.read(position + 8, b, 8) < 8) {
                    return;
                }
                size = readUnsigned(b, 0, 8);
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            if (size < header) {
                return;
            }
            if ("moov".equals(type) || "trak".equals(type)) {
                walk(source, position + header, Math.min(end, position + size), probe, boxes);
            } else if ("mvhd".equals(type)) {
                int count = source.read(position + header, b, 32);
                boolean v1 = b[0] == 1;
                if (count >= (v1 ? 32 : 20)) {
                    long timescale = readUnsigned(b, v1 ? 20 : 12, 4);
                    long duration = readUnsigned(b, v1 ? 24 : 16, v1 ? 8 : 4);
                    boolean unknown = duration == (v1 ? -1L : 0xFFFFFFFFL);
                    probe.durationMs = timescale > 0 && !unknown ? duration * 1000 / timescale : 0;
                }
            } else if ("tkhd".equals(type) && probe.width == 0) {
                int count = source.read(position + header, b, 96);
                int at = b[0] == 1 ? 88 : 76;
                if (count >= at + 8) {
                    probe.width = (int) (readUnsigned(b, at, 4) >> 16);
                    probe.height = (int) (readUnsigned(b, at + 4, 4) >> 16);
                }
            }
            position += size;
        }
    }

    private static long readUnsigned(byte[] b, int offset, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (b[offset + i] & 0xFF);
        }
        return value;
    }
}
