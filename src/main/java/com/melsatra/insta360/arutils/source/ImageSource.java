package com.melsatra.insta360.arutils.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.utils.ACallback;
import com.melsatra.insta360.arutils.utils.DownloadFileCache;
import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture: a local file (.jpg, .png, or .insp, a JPEG with an extra data trailer), an app asset
 * ("asset://name") or an http url, fetched into the {@link DownloadFileCache} before decoding.
 */
public class ImageSource extends Source {
    private static final String TAG = "ImageSource";
    private String mComment;
    private boolean mCommentRead;

    public ImageSource(String path) {
        super(path, SOURCE_TYPE.IMAGE);
    }

    private boolean isRemote() {
        return mUrl != null && mUrl.toLowerCase().startsWith("http");
    }

    private boolean isAsset() {
        return mUrl != null && mUrl.toLowerCase().startsWith("asset");
    }

    /**
     * The picture as a file on this device: the path itself, or the cached copy of a remote one,
     * fetched first when fetch is true. Null for assets and for a remote picture not cached.
     */
    private File getLocalFile(Context context, boolean fetch) throws IOException {
        if (TextUtils.isEmpty(mUrl) || isAsset()) {
            return null;
        } else if (isRemote()) {
            File cached = DownloadFileCache.getInstance().getCacheFile(context, mUrl);
            if (cached.exists()) {
                return cached;
            }
            return fetch ? DownloadFileCache.getInstance().getFile(context, mUrl) : null;
        }
        return new File(mUrl);
    }

    private InputStream open(Context context) throws IOException {
        if (isAsset()) {
            if (context == null) {
                throw new IOException("no context to open " + mUrl);
            }
            return context.getAssets().open(mUrl.replaceFirst("(?i)^assets?:?/*", ""));
        }
        File file = getLocalFile(context, true);
        if (file == null) {
            throw new IOException("no picture at " + mUrl);
        }
        return new FileInputStream(file);
    }

    /**
     * Decodes the whole picture; throws when it cannot be read or decoded.
     */
    public Bitmap getBitmapByUrl(Context context) throws SourceException {
        Bitmap bitmap = null;
        try {
            InputStream in = open(context);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Insta360Log.e(TAG, "failed to read " + mUrl + ": " + e);
        }
        if (bitmap == null) {
            throw new SourceException(104, this);
        }
        return bitmap;
    }

    /**
     * Calls back once the picture can be decoded locally: at once for local files and assets, after
     * the fetch (done or failed) for a remote picture not cached yet.
     */
    public void checkLocalFile(Context context, ACallback callback) {
        if (isRemote() && !DownloadFileCache.getInstance().getCacheFile(context, mUrl).exists()) {
            DownloadFileCache.getInstance().fetch(context, mUrl, callback);
        } else if (callback != null) {
            callback.callback();
        }
    }

    @Override
    protected int[] readSize() {
        try {
            File file = getLocalFile(null, false);
            if (file != null && file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                return new int[]{options.outWidth, options.outHeight};
            }
        } catch (IOException e) {
            Insta360Log.e(TAG, "failed to read the size of " + mUrl + ": " + e);
        }
        return null;
    }

    @Override
    public synchronized String getComment() {
        if (!mCommentRead) {
            mCommentRead = true;
            try {
                File file = getLocalFile(null, false);
                if (file != null && file.exists()) {
                    ExifInterface exif = new ExifInterface(file.getPath());
                    mComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                    if (TextUtils.isEmpty(mComment)) {
                        mComment = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
                    }
                }
            } catch (IOException e) {
                Insta360Log.e(TAG, "failed to read the exif of " + mUrl + ": " + e);
            }
        }
        return mComment;
    }
}
