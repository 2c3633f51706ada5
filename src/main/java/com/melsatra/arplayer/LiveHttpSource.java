/*
 * Serves one live byte stream over HTTP on the loopback interface. The constructor binds a server
 * socket, starts a thread running the accept loop in run(), and hands each connection to a small
 * thread pool. put appends chunks to a shared BufferQueue, and each client walks it with its own
 * Reader, blocking for new data. putEOS lets readers drain and finish. stop aborts the queue if no
 * EOS came, closes the socket so accept fails, and shuts the pool down.
 */
package com.melsatra.arplayer;

import android.text.TextUtils;

import com.melsatra.nativeutils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LiveHttpSource implements Runnable {

    private static final String TAG = "LiveHttpSource";

    /**
     * -1 means not bound; the constructor throws if it is still -1 after both attempts.
     */
    private int mPort = -1;
    private double mFps = 0;
    private ServerSocket mServerSocket;
    private String mFormat;
    private BufferQueue mBufferQueue;
    private volatile boolean mIsRunning;
    private boolean mInputEOS;
    private ThreadPoolExecutor mExecutor;
    private volatile int mNumClients = 0;
    private volatile int mClientIndex = 0;

    public LiveHttpSource() {
        int[] listenPorts = new int[] { 12300, 0 };
        IOException error = null;
        for (int listenPort : listenPorts) {
            try {
                mServerSocket = new ServerSocket(listenPort, 1024, InetAddress.getByName("127.0.0.1"));
                mPort = mServerSocket.getLocalPort();
                break;
            } catch (IOException e) {
                error = e;
            }
        }
        // error holds the last failure, which is the one from the port 0 attempt.
        if (mPort == -1) {
            throw new RuntimeException("Failed create server socket: " + error);
        }
        mBufferQueue = new BufferQueue();
        // Up to five clients are served at once. A SynchronousQueue holds no waiting tasks, so
        // execute rejects a client that arrives while five are busy, and run() closes its socket.
        mExecutor = new ThreadPoolExecutor(1, 5, 0, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        mIsRunning = true;
        new Thread(this).start();
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public void setFps(double fps) {
        mFps = fps;
    }

    public String getAddress() {
        String address = "private://http://127.0.0.1:" + mPort + "/ live=yes";
        if (mFormat != null) {
            address += " format=" + mFormat;
        }
        if (mFps != 0) {
            address += " fps=" + mFps;
        }
        return address;
    }

    /**
     * The array is stored without a copy, so changing buf afterwards changes what clients are
     * sent.
     */
    public void put(byte[] buf, int offset, int size) {
        Buffer buffer = new Buffer();
        buffer.buf = buf;
        buffer.offset = offset;
        buffer.size = size;
        mBufferQueue.put(buffer);
    }

    public void putEOS() {
        mInputEOS = true;
        mBufferQueue.putEOS();
    }

    /**
     * The abort is needed only when no EOS arrived: after putEOS, readers end on their own once
     * drained, while abort wakes them and ends them at once. shutdown lets running client tasks
     * finish.
     */
    public void stop() {
        if (!mInputEOS) {
            Log.w(TAG, "stopping live http source, input not notified eos");
            mBufferQueue.abort();
        }
        try {
            mIsRunning = false;
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing the server socket." + e);
        }
        mExecutor.shutdown();
    }

    @Override
    protected void finalize() throws Throwable {
        if (mIsRunning) {
            stop();
        }
        super.finalize();
    }

    /**
     * The loop leaves through the IOException that accept throws once stop has closed the server
     * socket.
     */
    @Override
    public void run() {
        try {
            while (mIsRunning) {
                // 阻塞等待客户端连接
                final Socket socket = mServerSocket.accept();
                // 开启线程处理新连接
                try {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // clientIndex numbers clients from 1 for the log lines; mNumClients
                            // counts handlers still running.
                            int clientIndex = ++mClientIndex;
                            ++mNumClients;
                            Log.i(TAG, "new client: " + clientIndex + ", total: " + mNumClients);
                            // A SocketException, as when the peer drops the connection, ends the
                            // client silently; other IO errors are logged.
                            try {
                                handle(socket, clientIndex);
                                socket.close();
                            } catch (SocketException ignore) {
                                // ignore
                            } catch (IOException e) {
                                Log.e(TAG, "Web server error." + e);
                            }
                            Log.i(TAG, "client " + clientIndex + " end");
                            --mNumClients;
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // Also reached after stop has shut the pool down, since execute then rejects
                    // every task.
                    socket.close();
                }
            }
        } catch (IOException e) {
            // stop clears mIsRunning before closing the socket, so the exception caused by that
            // close is not logged as an error.
            if (mIsRunning) {
                Log.e(TAG, "accept error: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads request lines until an empty line or the first "GET /" line; for "GET /live.ts
     * HTTP/1.1" the route is "live.ts", taken from after the first slash up to the next space. No
     * Content-Length is sent, so the body ends only when the connection closes.
     */
    private void handle(Socket socket, int clientIndex) throws IOException {
        BufferedReader reader = null;
        PrintStream output = null;
        try {
            String route = null;
            // 阻塞监听socket输入
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            while (true) {
                String inputString = reader.readLine();
                // A null line, meaning the peer closed, and an empty line both end header reading.
                if (TextUtils.isEmpty(inputString)) {
                    break;
                }
                if (inputString.startsWith("GET /")) {
                    int start = inputString.indexOf('/') + 1;
                    int end = inputString.indexOf(' ', start);
                    route = inputString.substring(start, end);
                    break;
                }
            }
            output = new PrintStream(socket.getOutputStream());
            if (route == null) {
                writeServerError(output);
                return;
            }
            Log.i(TAG, "route: " + route);
            output.println("HTTP/1.0 200 OK");
            output.println("Content-Type: " + detectMimeType(route));
            output.println();
            output.flush();

            // Each client gets its own Reader, so several clients read the same queue
            // independently, each starting at the oldest chunk still held.
            BufferQueue.Reader bufReader = mBufferQueue.obtainReader();
            while (true) {
                Buffer buffer = bufReader.read();
                if (buffer == null) {
                    break;
                }
                output.write(buffer.buf, buffer.offset, buffer.size);
                output.flush();
                // PrintStream swallows IOExceptions, so checkError is how a closed peer shows up.
                // The flush before it makes sure the write was actually attempted.
                if (output.checkError()) {
                    // peer closed
                    Log.i(TAG, "client " + clientIndex + " output peer closed");
                    break;
                }
            }
            output.flush();
            Log.i(TAG, "end");
        } finally {
            if (output != null) {
                output.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }

    private void writeServerError(PrintStream output) {
        output.println("HTTP/1.0 500 Internal Server Error");
        output.flush();
    }

    /**
     * Chooses by suffix only: any unrecognised route, such as a stream name, gets
     * application/octet-stream, and an empty route gives null.
     */
    private String detectMimeType(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        } else if (filename.endsWith(".html")) {
            return "text/html";
        } else if (filename.endsWith(".js")) {
            return "application/javascript";
        } else if (filename.endsWith(".css")) {
            return "text/css";
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * Circular doubly linked list with a sentinel head, holding up to mMaxSize bytes (2 MiB by
     * default). Writers append at the tail and evict from the front; readers step forward node by
     * node. Every change runs under the queue's monitor and wakes waiting readers with notifyAll.
     */
    private static class BufferQueue {

        static class BufferItem {
            /**
             * Set on evicted nodes, whose links are also nulled, so a reader positioned at or
             * before one can tell it fell behind.
             */
            boolean removed;
            Buffer buffer;
            BufferItem next;
            BufferItem prev;

            /**
             * The sentinel links to itself, so an empty queue is head.next == head.
             */
            static BufferItem head() {
                BufferItem head = new BufferItem();
                head.next = head;
                head.prev = head;
                return head;
            }
        }

        private class Reader {
            private boolean mEnd;
            private BufferItem mCur= mQueueHead;

            /**
             * Once it returns null it keeps returning null. If the current node was evicted (its
             * next is null), reading restarts from the head, that is from the oldest kept chunk.
             */
            Buffer read() {
                if (mEnd) {
                    return null;
                } else {
                    if (mCur.next == null) {
                        mCur = mQueueHead;
                    }
                    mCur = BufferQueue.this.get(mCur);
                }
                if (mCur == null) {
                    // reach end
                    mEnd = true;
                    return null;
                } else {
                    return mCur.buffer;
                }
            }
        }

        private BufferItem mQueueHead = BufferItem.head();
        private int mMaxSize = 2 * 1024 * 1024;
        private int mNumBytes = 0;
        private boolean mEOS;
        private boolean mAbort;

        BufferQueue() {
        }

        BufferQueue(int maxSize) {
            mMaxSize = maxSize;
        }

        @Override
        protected void finalize() throws Throwable {
            abort();
            super.finalize();
        }

        synchronized void abort() {
            mAbort = true;
            notifyAll();
        }

        /**
         * Blocks until a node follows current, EOS is set or the queue is aborted. After EOS,
         * remaining nodes are still returned and null comes only at the tail. Abort returns null
         * at once, even with data left. An interrupt is logged and the wait resumes.
         */
        synchronized BufferItem get(BufferItem current) {
            if (current.next != mQueueHead && current.next.removed) {
                // 读得太慢了，下一个节点已被移除，回到队列头部重新读取
                current = mQueueHead;
                Log.i(TAG, "read too slow");
            }
            while (current.next == mQueueHead && !mEOS && !mAbort) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mAbort) {
                Log.i(TAG, "Buffer queue aborted");
                return null;
            }
            if (current.next == mQueueHead) {
                return null;
            }
            return current.next;
        }

        synchronized void put(Buffer buffer) {
            // Example: with a 2 MiB limit and 1.5 MiB held, a 1 MiB chunk evicts the oldest chunks
            // until the total plus 1 MiB fits. A chunk larger than the whole limit empties the
            // queue, stops when removeFirst returns null, and is added anyway.
            while (mNumBytes + buffer.size > mMaxSize) {
                // 超出最大容量时删除最早的数据
                BufferItem first = removeFirst();
                if (first == null) {
                    break;
                }
                first.removed = true;
                first.next = null;
                first.prev = null;
                mNumBytes -= first.buffer.size;
            }
            addLast(buffer);
            mNumBytes += buffer.size;
            notifyAll();
        }

        synchronized void putEOS() {
            mEOS = true;
            notifyAll();
        }

        Reader obtainReader() {
            return new Reader();
        }

        /**
         * Links the new node between the old tail (head.prev) and the sentinel.
         */
        private void addLast(Buffer buffer) {
            BufferItem last = new BufferItem();
            mQueueHead.prev.next = last;
            last.buffer = buffer;
            last.next = mQueueHead;
            last.prev = mQueueHead.prev;
            mQueueHead.prev = last;
        }

        /**
         * Unlinks and returns head.next, or returns null when only the sentinel is left; the
         * caller marks and detaches the node.
         */
        private BufferItem removeFirst() {
            if (mQueueHead.next == mQueueHead) {
                return null;
            }
            BufferItem first = mQueueHead.next;
            mQueueHead.next = first.next;
            first.next.prev = mQueueHead;
            return first;
        }
    }

    /**
     * One chunk: size bytes of buf starting at offset.
     */
    private static class Buffer {
        byte[] buf;
        int offset;
        int size;
    }
}
