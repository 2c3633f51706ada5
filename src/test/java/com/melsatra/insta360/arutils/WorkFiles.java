/*
 * Builds inputs for the media tests: solid-colour pictures encoded through Android Bitmap, raw
 * files, 56-byte little-endian gyro records, a base ExtraMetadata builder, trailers appended with
 * ARObject.write, and a loopback HTTP server over a folder. Tests chain these, for example writing
 * a picture, adding a trailer, then serving the folder and reading the file by URL. OFFSET is the
 * offset the metadata carries and the value the source tests expect back.
 */
package com.melsatra.insta360.arutils;

import android.graphics.Bitmap;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work files for the tests: pictures, trailers written with ARObject, and an HTTP server over a
 * folder (GET, HEAD and Range).
 */
public final class WorkFiles {
    /**
     * Written into every trailer by metadata() and compared against what sources report.
     */
    public static final String OFFSET = "2_1520_1520_1520_0_0_0_1520_4560_1520_0_0_180_6080_3040_2";

    public static byte[] picture(int width, int height, int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 applies to JPEG. PNG is lossless, and Bitmap.compress ignores the quality
        // for it.
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    public static File write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Samples every 10 ms from 1000 ms, turning about z at rateZ rad/s.
     */
    public static byte[] gyro(int count, double rateZ) {
        // Each record is a long timestamp of 1000 + 10i then six doubles: 0, 0, 9.8, 0, 0, rateZ,
        // for 8 + 6 × 8 = 56 bytes. For example, count 10 gives timestamps 1000 to 1090.
        ByteBuffer buffer = ByteBuffer.allocate(count * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            buffer.putLong(1000 + 10 * i).putDouble(0).putDouble(0).putDouble(9.8)
                    .putDouble(0).putDouble(0).putDouble(rateZ);
        }
        return buffer.array();
    }

    public static ExtraMetadata.Builder metadata(int width, int height) {
        // total_time 10 is what the video test reads back as a duration of 10000 ms.
        return new ExtraMetadata.Builder().camera_type("Insta360 One2").offset(OFFSET).frame_rate(30)
                .first_frame_timestamp(1000L).total_time(10L)
                .dimension(new ExtraMetadata.Vector2.Builder().x(width).y(height).build());
    }

    public static File trailer(File file, ExtraMetadata.Builder metadata, byte[] gyro, byte[] thumb) {
        // Always writes an extra-data version 3 trailer. A null gyro or thumb is passed straight
        // through to ARObject.write.
        ARObject.write(file.getPath(), ExtraMetadata.ADAPTER.encode(metadata.build()), gyro, thumb, 3);
        return file;
    }

    /**
     * @param ranges counts the Range requests; may be null
     */
    public static HttpServer serve(final File folder, final AtomicInteger ranges) throws IOException {
        // Port 0 lets the system choose a free port, which tests read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request path is resolved under the served folder. Anything that is not a
                // regular file gets a 404 with no body.
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] content = Files.readAllBytes(file.toPath());
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = 0;
                int to = content.length - 1;
                if (range != null) {
                    if (ranges != null) {
                        ranges.incrementAndGet();
                    }
                    // Only "bytes=from-to" with both ends is parsed, and to is clamped to the last
                    // byte. For example, "bytes=0-99999" on a 3000-byte file sends 0-2999 with
                    // Content-Range "bytes 0-2999/3000".
                    String[] parts = range.substring("bytes=".length()).split("-");
                    from = Integer.parseInt(parts[0]);
                    to = Math.min(to, Integer.parseInt(parts[1]));
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
                }
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
                    // HEAD reports the full length in a header and sends no body, since -1 tells
                    // HttpServer there is none.
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    // A ranged GET answers 206, a plain one 200, with a body of to - from + 1
                    // bytes.
                    exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
                    OutputStream out = exchange.getResponseBody();
                    out.write(content, from, to - from + 1);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
