/*
 * Tests LiveHttpSource as a loopback HTTP server. One test pushes bytes both before and after a
 * client connects, ends the stream with putEOS, and checks that the body is exactly the pushed
 * ranges in order. The other test opens five raw socket clients and checks that a sixth is closed
 * without a response. Each test takes the port from the address string the source reports, and
 * calls stop at the end.
 */
package com.melsatra.arplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LiveHttpSourceTest {

    @Test
    public void servesPushedBytesOnLoopbackUntilEos() throws Exception {
        LiveHttpSource source = new LiveHttpSource();
        source.setFormat("h264");
        source.setFps(30);
        String address = source.getAddress();
        assertTrue(address, address.matches("private://http://127\\.0\\.0\\.1:\\d+/ live=yes format=h264 fps=30\\.0"));

        // Offset 1 and length 3 send only 1, 2, 3 out of {9, 1, 2, 3, 9}, so neither 9 may appear
        // in the body.
        source.put(new byte[]{9, 1, 2, 3, 9}, 1, 3);
        HttpURLConnection connection = (HttpURLConnection) new URL(address.substring(10, address.indexOf(' '))).openConnection();
        // getResponseCode sends the request and waits for the status line, so the client is
        // connected before the second put. Bytes pushed before it connected must still arrive
        // first.
        assertEquals(200, connection.getResponseCode());
        source.put(new byte[]{4, 5}, 0, 2);
        source.putEOS();

        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int b;
        // The loop ends only when the server ends the body, which putEOS is expected to cause.
        while ((b = in.read()) >= 0) {
            body.write(b);
        }
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, body.toByteArray());
        source.stop();
    }

    @Test
    public void aClientBeyondTheFiveServedIsClosed() throws Exception {
        LiveHttpSource source = new LiveHttpSource();
        String address = source.getAddress();
        int port = new URL(address.substring(10, address.indexOf(' '))).getPort();
        Socket[] served = new Socket[5];
        for (int i = 0; i < served.length; i++) {
            served[i] = request(port);
            // each of the five then waits for data after its status line
            assertEquals('H', served[i].getInputStream().read());
        }
        // A sixth client gets -1 on its first read, meaning the server closed the socket without
        // sending a status line.
        assertEquals(-1, request(port).getInputStream().read());
        source.stop();
    }

    private static Socket request(int port) throws Exception {
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
        // The 5 s read timeout makes a read throw instead of hanging if the server neither answers
        // nor closes.
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        out.write("GET /live.ts HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
        out.flush();
        return socket;
    }
}
