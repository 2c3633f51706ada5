package com.melsatra.insta360.arutils.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps local copies of http files, fetched with a GET, in the app's cache folder ("download"),
 * each named after the MD5 of its url. A file appears there only once fully fetched.
 */
public class DownloadFileCache {
    private static final String TAG = "DownloadFileCache";
    private static DownloadFileCache sInstance;

    private File mDirectory;
    private ExecutorService mExecutor;

    private DownloadFileCache() {
    }

    public static synchronized DownloadFileCache getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadFileCache();
        }
        return sInstance;
    }

    /**
     * The cache folder of the first context given; without one, the temporary folder (on Android
     * the app's cache folder too).
     */
    private synchronized File getDirectory(Context context) {
        if (mDirectory == null && context != null) {
            mDirectory = new File(context.getCacheDir(), "download");
        }
        File directory = mDirectory != null ? mDirectory : new File(System.getProperty("java.io.tmpdir"), "download");
        directory.mkdirs();
        return directory;
    }

    /**
     * Where the copy of url is kept, whether it is there yet or not.
     */
    public File getCacheFile(Context context, String url) {
        String path = url.replaceFirst("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        return new File(getDirectory(context), new Md5FileNameGenerator().generate(url) + extension);
    }

    /**
     * The local copy of url, fetched now (on the calling thread) when it is not cached yet.
     */
    public File getFile(Context context, String url) throws IOException {
        File file = getCacheFile(context, url);
        if (file.exists()) {
            return file;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return keep(file, in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fetches url on the cache's worker thread, then calls back there, also when the fetch
     * failed.
     */
    public synchronized void fetch(final Context context, final String url, final ACallback callback) {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getFile(context, url);
                    Insta360Log.i(TAG, "fetched " + url + " into " + file + " (" + file.length() + " bytes)");
                } catch (IOException e) {
                    Insta360Log.e(TAG, "failed to fetch " + url + ": " + e);
                }
                if (callback != null) {
                    callback.callback();
                }
            }
        });
    }

    /**
     * Keeps data as the copy of key (a url or a name derived from one).
     */
    public File put(Context context, String key, byte[] data) throws IOException {
        return keep(getCacheFile(context, key), new ByteArrayInputStream(data));
    }

    private File keep(File file, InputStream in) throws IOException {
        File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            out.close();
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot rename " + part + " to " + file);
        }
        return file;
    }

    /**
     * Stops the worker; fetches still waiting are dropped with their callbacks. Cached files stay.
     */
    public synchronized void destroy() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }
}
