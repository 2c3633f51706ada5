/*
 * Stand-in for the camera device, com.melsatra.onecamera.OneCamera: the link to the dual-lens camera
 * over the USB adapter or the camera's Wi-Fi access point. A folder stands for the camera's card and
 * its files are served over HTTP on 127.0.0.1. No video frames are produced.
 */
package com.melsatra.onecamera;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.onecamera.camerarequest.DeleteFiles;
import com.melsatra.onecamera.camerarequest.GetFileExtra;
import com.melsatra.onecamera.camerarequest.GetFileList;
import com.melsatra.onecamera.camerarequest.SetFileExtra;
import com.melsatra.onecamera.cameraresponse.DeleteFilesResp;
import com.melsatra.onecamera.cameraresponse.FileInfo;
import com.melsatra.onecamera.cameraresponse.GetFileExtraResp;
import com.melsatra.onecamera.cameraresponse.GetFileInfoListResp;
import com.melsatra.onecamera.cameraresponse.GetFileListResp;
import com.melsatra.onecamera.cameraresponse.GetOptionsResp;
import com.melsatra.onecamera.cameraresponse.SetFileExtraResp;
import com.melsatra.onecamera.cameraresponse.SetOptionsResp;
import com.melsatra.onecamera.cameraresponse.StartStreamResp;
import com.melsatra.onecamera.render.RenderMode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okio.ByteString;

/**
 * The camera. Every request returns at once and is answered later by a reply posted on the handler
 * the listener was given; replies of a link that was closed in between are dropped. Settings
 * (system properties): {@code one2.camera.dir}, the folder that stands for the card (default: the
 * app's files folder/camera); {@code one2.camera.httpPort}, the port of the file server behind the
 * USB adapter (default 8080, 0 for any free port); on the Wi-Fi access point the camera answers
 * only at a loopback {@code ip} and serves files on {@code one2.camera.wifi.httpPort} (default 80),
 * the settings the SDK reads as well. The camera's offsets and firmware version come from the
 * newest file on the card with extra data; the options set on it last while the process runs.
 */
public class OneCamera {
    private static final String TAG = "OneCamera";

    private static final String SETTING_DIR = "one2.camera.dir";
    private static final String SETTING_HTTP_PORT = "one2.camera.httpPort";
    private static final String SETTING_WIFI_HTTP_PORT = "one2.camera.wifi.httpPort";

    private static final int NOTIFY_START_STREAM = 50;
    private static final int NOTIFY_STOP_STREAM = 51;
    private static final int NOTIFY_SET_OPTIONS = 53;
    private static final int NOTIFY_GET_OPTIONS = 54;
    private static final int NOTIFY_GET_FILE_EXTRA = 57;
    private static final int NOTIFY_DELETE_FILES = 58;
    private static final int NOTIFY_GET_FILE_LIST = 59;
    private static final int NOTIFY_SET_FILE_EXTRA = 60;
    private static final int NOTIFY_ERASE_SD_CARD = 64;
    private static final int NOTIFY_GET_FILE_INFO_LIST = 76;

    private static final int ERROR_NO_SUCH_DATA = -1;
    private static final int ERROR_OPEN = -2;

    /**
     * Options the camera keeps across links, one set per card folder.
     */
    private static final Map<String, Options> sCameraOptions = new HashMap<>();

    private final OneCallbacks mCallbacks;
    private final Handler mHandler;
    private final File mRoot;
    private final Options mOptions;
    private final AtomicLong mRequestId = new AtomicLong(1);
    private final AtomicInteger mHeartBeats = new AtomicInteger();
    private volatile int mLink;

    private Handler mInfoHandler;
    private InfoUpdateListener mInfoListener;
    private HttpServer mServer;
    private ExecutorService mServerExecutor;

    private long mPreviewDeltaNs;
    private RenderMode mRenderMode;
    private String mPanoOffset;
    private AudioSource mAudioSource;
    private StartStreamingParam mStreamingParam;
    private Object mSurface;

    public OneCamera(Context context, OneCallbacks callbacks, Handler handler) {
        mCallbacks = callbacks;
        mHandler = handler;
        mRoot = new File(System.getProperty(SETTING_DIR, new File(context.getFilesDir(), "camera").getPath())).getAbsoluteFile();
        synchronized (sCameraOptions) {
            Options options = sCameraOptions.get(mRoot.getPath());
            if (options == null) {
                options = optionsFromFiles();
                sCameraOptions.put(mRoot.getPath(), options);
            }
            mOptions = options;
        }
        Log.i(TAG, "camera card: " + mRoot);
    }

    public void setPreviewDeltaNs(long previewDeltaNs) {
        mPreviewDeltaNs = previewDeltaNs;
    }

    public void setInfoUpdateListener(Handler handler, InfoUpdateListener listener) {
        mInfoHandler = handler;
        mInfoListener = listener;
    }

    /**
     * Opens the link over the USB adapter.
     */
    public void open(Object device) {
        openLink(Integer.getInteger(SETTING_HTTP_PORT, 8080));
    }

    /**
     * Opens the link over the camera's Wi-Fi access point at ip. A camera that is not at a loopback
     * address is out of reach here and never answers.
     */
    public void openWifi(Object network, int timeoutMs, String ip, int port) {
        boolean reachable;
        try {
            reachable = InetAddress.getByName(ip).isLoopbackAddress();
        } catch (IOException e) {
            reachable = false;
        }
        if (!reachable) {
            Log.w(TAG, "no camera answers at " + ip + ":" + port);
            return;
        }
        openLink(Integer.getInteger(SETTING_WIFI_HTTP_PORT, 80));
    }

    private void openLink(int httpPort) {
        final int link = ++mLink;
        try {
            startServer(httpPort);
        } catch (IOException e) {
            Log.e(TAG, "file server failed on port " + httpPort + ": " + e);
            final String description = e.toString();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (link == mLink) {
                        mCallbacks.onError(ERROR_OPEN, 0, description);
                    }
                }
            });
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (link == mLink) {
                    mCallbacks.onOpenComplete();
                    mCallbacks.onUsbState(0, 0);
                }
            }
        });
    }

    /**
     * Ends the link: the stream stops and replies still on their way are dropped.
     */
    public void close(Object device) {
        mLink++;
        mStreamingParam = null;
    }

    public void release() {
        close(null);
        if (mServer != null) {
            mServer.stop(0);
            mServerExecutor.shutdownNow();
            mServer = null;
        }
    }

    public void sendHeartBeat() {
        Log.d(TAG, "heartbeat " + mHeartBeats.incrementAndGet());
    }

    /**
     * Port of the file server on 127.0.0.1, or -1 before the link is open.
     */
    public int getTunelPort() {
        HttpServer server = mServer;
        return server == null ? -1 : server.getAddress().getPort();
    }

    public long getAllOptionsAsync() {
        GetOptionsResp resp = new GetOptionsResp();
        resp.requestID = mRequestId.getAndIncrement();
        Options options = new Options();
        synchronized (mOptions) {
            options.mMediaOffset = mOptions.mMediaOffset;
            options.mOriginOffset = mOptions.mOriginOffset;
            options.mFWVersion = mOptions.mFWVersion;
            options.mLocalTime = mOptions.mLocalTime;
            options.mTimezoneSecondFromGMT = mOptions.mTimezoneSecondFromGMT;
            options.mAdoptionSystem = mOptions.mAdoptionSystem;
        }
        options.mStorageCardState = mRoot.isDirectory() ? 0 : 1;
        options.mStorageTotalSpace = mRoot.getTotalSpace();
        options.mStorageFreeSpace = mRoot.getUsableSpace();
        resp.result = options;
        reply(NOTIFY_GET_OPTIONS, 0, resp);
        return resp.requestID;
    }

    /**
     * Applies the fields that were set in options.
     */
    public long setOptionsAsync(Options options) {
        synchronized (mOptions) {
            if (options.mMediaOffset != null) {
                mOptions.mMediaOffset = options.mMediaOffset;
            }
            if (options.mOriginOffset != null) {
                mOptions.mOriginOffset = options.mOriginOffset;
            }
            if (options.mLocalTime != null) {
                mOptions.mLocalTime = options.mLocalTime;
            }
            if (options.mTimezoneSecondFromGMT != null) {
                mOptions.mTimezoneSecondFromGMT = options.mTimezoneSecondFromGMT;
            }
            if (options.mAdoptionSystem != null) {
                mOptions.mAdoptionSystem = options.mAdoptionSystem;
            }
        }
        SetOptionsResp resp = new SetOptionsResp();
        resp.requestID = mRequestId.getAndIncrement();
        resp.result = 0;
        reply(NOTIFY_SET_OPTIONS, 0, resp);
        return resp.requestID;
    }

    public void switchRenderMode(RenderMode renderMode) {
        mRenderMode = renderMode;
    }

    public void updatePanoOffset(String offset) {
        mPanoOffset = offset;
    }

    public void setAudioSource(AudioSource audioSource) {
        mAudioSource = audioSource;
    }

    public void suggestApplyGyroStabilizer(boolean apply, boolean withoutYawRotation) {
    }

    public long startStreaming(StartStreamingParam param) {
        mStreamingParam = param;
        StartStreamResp resp = new StartStreamResp();
        resp.requestID = mRequestId.getAndIncrement();
        reply(NOTIFY_START_STREAM, 0, resp);
        return resp.requestID;
    }

    public void stopStreaming(Object param) {
        mStreamingParam = null;
        reply(NOTIFY_STOP_STREAM, 0, null);
    }

    public void setSurface(Object surface) {
        mSurface = surface;
    }

    public void setSurface(Object surface, Object secSurface) {
        mSurface = surface;
    }

    /**
     * No frames are produced, so there is no IDR frame to hand out.
     */
    public OneLatestIDR getLatestIDRFrame() {
        return null;
    }

    /**
     * The camera stands still: the identity.
     */
    public float[] getCurrentGyroMatrix() {
        float[] matrix = new float[16];
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1f;
        return matrix;
    }

    /**
     * Deletes every file on the card.
     */
    public void eraseSDCard() {
        File[] files = mRoot.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
        reply(NOTIFY_ERASE_SD_CARD, 0, null);
    }

    /**
     * media_type 1 lists photos, 2 videos, any other value both; paths are sorted.
     */
    public long getFileList(GetFileList request) {
        List<String> uris = listWorks(request.media_type);
        int from = Math.min(request.start, uris.size());
        int to = (int) Math.min((long) from + request.limit, uris.size());
        GetFileListResp resp = new GetFileListResp();
        resp.requestID = mRequestId.getAndIncrement();
        resp.mUriList = new ArrayList<>(uris.subList(from, to));
        reply(NOTIFY_GET_FILE_LIST, 0, resp);
        return resp.requestID;
    }

    public long getFileInfoList() {
        List<FileInfo> infos = new ArrayList<>();
        for (String uri : listWorks(0)) {
            FileInfo info = new FileInfo();
            info.mUrl = uri;
            info.extraData = readExtra(uri, 1);
            infos.add(info);
        }
        GetFileInfoListResp resp = new GetFileInfoListResp();
        resp.requestID = mRequestId.getAndIncrement();
        resp.mFileInfoList = infos;
        reply(NOTIFY_GET_FILE_INFO_LIST, 0, resp);
        return resp.requestID;
    }

    public long deleteFileList(DeleteFiles request) {
        int error = 0;
        for (String uri : request.mDeleteUris) {
            File file = fileOf(uri);
            if (file == null || !file.isFile() || !file.delete()) {
                error = ERROR_NO_SUCH_DATA;
            }
        }
        DeleteFilesResp resp = new DeleteFilesResp();
        resp.requestID = mRequestId.getAndIncrement();
        reply(NOTIFY_DELETE_FILES, error, resp);
        return resp.requestID;
    }

    /**
     * Reads one block of the file's extra-data trailer; the gyro block comes whole.
     */
    public long getFileExtra(GetFileExtra request) {
        GetFileExtraResp resp = new GetFileExtraResp();
        resp.requestID = mRequestId.getAndIncrement();
        resp.extraData = readExtra(request.uri, request.extra_type);
        reply(NOTIFY_GET_FILE_EXTRA, resp.extraData == null ? ERROR_NO_SUCH_DATA : 0, resp);
        return resp.requestID;
    }

    /**
     * Writes the file's metadata (extra_type 1) into its trailer; its other blocks stay.
     */
    public long setFileExtra(SetFileExtra request) {
        File file = fileOf(request.uri);
        int error = ERROR_NO_SUCH_DATA;
        if (file != null && file.isFile() && request.extra_type == 1 && request.data != null) {
            ARObject.write(file.getPath(), request.data, null, null, null, null, ARObject.FORMAT_ONE);
            error = 0;
        }
        SetFileExtraResp resp = new SetFileExtraResp();
        resp.requestID = mRequestId.getAndIncrement();
        reply(NOTIFY_SET_FILE_EXTRA, error, resp);
        return resp.requestID;
    }

    private void reply(final int type, final int error, final Object obj) {
        final int link = mLink;
        mInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                if (link == mLink) {
                    mInfoListener.onCameraInfoNotify(type, error, obj);
                }
            }
        });
    }

    private byte[] readExtra(String uri, int extraType) {
        File file = fileOf(uri);
        ARObject ar = file == null || !file.isFile() ? null : ARObject.create(file.getPath());
        if (ar == null) {
            return null;
        }
        ByteString data = null;
        switch (extraType) {
            case 1:
                return ar.hasExtraMetaData() ? ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(ar)) : null;
            case 2:
                ar.syncParseThumbnailData();
                data = ar.getThumbnailData();
                break;
            case 3:
                ar.syncParseVideoGyroData();
                data = ar.getVideoGyroData();
                break;
            case 4:
                ar.syncParseExposureTimeData();
                data = ar.getExposureTimeData();
                break;
            case 5:
                ar.syncParseExtThumbnailData();
                data = ar.getExtThumbnailData();
                break;
            default:
                break;
        }
        return data == null ? null : data.toByteArray();
    }

    private Options optionsFromFiles() {
        Options options = new Options();
        List<String> uris = listWorks(0);
        for (int i = uris.size() - 1; i >= 0; i--) {
            ARObject ar = ARObject.create(fileOf(uris.get(i)).getPath());
            if (ar != null && ar.hasExtraMetaData()) {
                options.mMediaOffset = ar.getMediaOffset();
                options.mOriginOffset = ar.getOriginalOffset();
                options.mFWVersion = ar.getFWVersion();
                break;
            }
        }
        return options;
    }

    private List<String> listWorks(int mediaType) {
        List<String> uris = new ArrayList<>();
        collectWorks(mRoot, mediaType, uris);
        Collections.sort(uris);
        return uris;
    }

    private void collectWorks(File dir, int mediaType, List<String> uris) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            boolean photo = name.endsWith(".insp") || name.endsWith(".jpg") || name.endsWith(".jpeg");
            boolean video = name.endsWith(".insv") || name.endsWith(".mp4");
            if (file.isDirectory()) {
                collectWorks(file, mediaType, uris);
            } else if (mediaType == 1 ? photo : mediaType == 2 ? video : photo || video) {
                uris.add(file.getPath().substring(mRoot.getPath().length()).replace(File.separatorChar, '/'));
            }
        }
    }

    /**
     * The file at an in-camera path such as /DCIM/Camera01/IMG_1.insp; null outside the card.
     */
    private File fileOf(String uri) {
        try {
            File file = new File(mRoot, uri).getCanonicalFile();
            return file.getPath().startsWith(mRoot.getCanonicalPath() + File.separator) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private synchronized void startServer(int port) throws IOException {
        if (mServer != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServerExecutor = Executors.newCachedThreadPool();
        server.setExecutor(mServerExecutor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        mServer = server;
        Log.i(TAG, "serving " + mRoot + " on 127.0.0.1:" + getTunelPort());
    }

    /**
     * GET and HEAD of a file on the card, with one byte range when asked.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        File file = fileOf(exchange.getRequestURI().getPath());
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        Headers headers = exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Type", "application/octet-stream");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            long[] bounds = parseRange(range, length);
            if (bounds == null) {
                headers.set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            start = bounds[0];
            end = bounds[1];
            code = 206;
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        if ("HEAD".equals(method) || count == 0) {
            headers.set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, count);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            OutputStream out = exchange.getResponseBody();
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        } finally {
            in.close();
        }
    }

    /**
     * "bytes=a-b", "bytes=a-" or "bytes=-n" to {start, end}; null when it is not satisfiable.
     */
    private static long[] parseRange(String range, long length) {
        int dash = range.indexOf('-');
        if (!range.startsWith("bytes=") || dash < 0 || range.indexOf(',') >= 0) {
            return null;
        }
        try {
            String first = range.substring(6, dash).trim();
            String last = range.substring(dash + 1).trim();
            long start;
            long end = length - 1;
            if (first.isEmpty()) {
                start = Math.max(0, length - Long.parseLong(last));
            } else {
                start = Long.parseLong(first);
                if (!last.isEmpty()) {
                    end = Math.min(end, Long.parseLong(last));
                }
            }
            return start <= end ? new long[]{start, end} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
