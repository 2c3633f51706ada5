package com.melsatra.insta360.arutils.source;

import android.os.Looper;
import android.text.TextUtils;

import com.melsatra.extradata.ARObject;

/**
 * Base of every source. Size and offset are read once, when first asked for (a remote file's
 * offset once its extra data was read); the offset comes from the file's extra data unless one
 * was given.
 */
public abstract class Source implements ISource {
    protected final String mUrl;
    private final SOURCE_TYPE mType;
    private int[] mSize;
    private String mOffset;
    private boolean mOffsetRead;
    private boolean mQuickResponse;

    protected Source(String url, SOURCE_TYPE type) {
        mUrl = url;
        mType = type;
    }

    @Override
    public Object getData() {
        return mUrl;
    }

    @Override
    public SOURCE_TYPE getType() {
        return mType;
    }

    @Override
    public int getWidth() {
        return getSize()[0];
    }

    @Override
    public int getHeight() {
        return getSize()[1];
    }

    private synchronized int[] getSize() {
        if (mSize == null) {
            mSize = readSize();
            if (mSize == null || mSize[0] <= 0 || mSize[1] <= 0) {
                ARObject object = getARObject();
                int[] dimension = object == null ? null : object.getDimension();
                mSize = dimension != null && dimension.length == 2 ? dimension : new int[]{0, 0};
            }
        }
        return mSize;
    }

    /**
     * {width, height} read from the media itself, or null when it cannot be read; the extra
     * data's dimension is used then.
     */
    protected abstract int[] readSize();

    @Override
    public synchronized String getOffset() {
        if (!mOffsetRead) {
            ARObject object = getARObject();
            mOffset = object == null ? null : object.getOffset();
            mOffsetRead = object == null || object.isLocalFile() || !object.isFreshFile()
                    || Looper.myLooper() != Looper.getMainLooper();
        }
        return mOffset;
    }

    @Override
    public boolean hasOffset() {
        return !TextUtils.isEmpty(getOffset());
    }

    @Override
    public synchronized void updateOffset(String offset) {
        mOffset = offset;
        mOffsetRead = true;
    }

    /**
     * Only a stitched picture has a spherical layout, told by its aspect ratio.
     */
    @Override
    public MODEL_TYPE getModelType() {
        if (hasOffset() || getHeight() <= 0) {
            return MODEL_TYPE.NORMAL;
        }
        int width = getWidth();
        int height = getHeight();
        if (width == height * 2) {
            return MODEL_TYPE.SPHERICAL_MONO;
        } else if (width == height) {
            return MODEL_TYPE.SPHERICAL_TOP_BOTTOM;
        } else if (width == height * 4) {
            return MODEL_TYPE.SPHERICAL_LEFT_RIGHT;
        }
        return MODEL_TYPE.NORMAL;
    }

    @Override
    public String getComment() {
        return null;
    }

    public boolean needQuickResponse() {
        return mQuickResponse;
    }

    /**
     * True makes the renderer report the source loaded as soon as its player has the data source,
     * before the first frame.
     */
    public void setQuickResponse(boolean quickResponse) {
        mQuickResponse = quickResponse;
    }

    /**
     * The file's extra data. A remote file not parsed yet is read over the network only off the
     * main thread.
     */
    protected ARObject getARObject() {
        if (TextUtils.isEmpty(mUrl)) {
            return null;
        }
        ARObject object = ARObject.create(mUrl);
        if (object != null && !object.isLocalFile() && object.isFreshFile()
                && Looper.myLooper() != Looper.getMainLooper()) {
            object.syncParse();
        }
        return object;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mType + ", " + mUrl + "}";
    }
}
