package com.melsatra.insta360.arutils.source;

import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.utils.DownloadFileCache;
import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.IOException;

import okio.ByteString;

/**
 * A video played over http. Until its player is prepared the renderer shows the picture at
 * {@link #getThumbUrl()}.
 */
public class RemoteVideoSource extends VideoSource {
    private static final String TAG = "RemoteVideoSource";
    private String mThumbUrl;

    public RemoteVideoSource(String url) {
        super(url);
        setQuickResponse(true);
    }

    /**
     * A local copy of the JPEG thumbnail in the file's extra data, or null when the file has
     * none (a video's thumbnail may be a video frame instead).
     */
    public synchronized String getThumbUrl() {
        if (mThumbUrl == null) {
            ARObject object = getARObject();
            if (object != null && object.hasThumbnailData()
                    && (object.getThumbnailData() != null || object.syncParseThumbnailData())) {
                ByteString thumb = object.getThumbnailData();
                if (thumb != null && thumb.size() > 2 && thumb.getByte(0) == (byte) 0xff && thumb.getByte(1) == (byte) 0xd8) {
                    try {
                        mThumbUrl = DownloadFileCache.getInstance().put(null, mUrl + ".thumb.jpg", thumb.toByteArray()).getPath();
                    } catch (IOException e) {
                        Insta360Log.e(TAG, "failed to keep the thumbnail of " + mUrl + ": " + e);
                    }
                }
            }
        }
        return mThumbUrl;
    }
}
