package com.melsatra.insta360.arutils.source;

import android.text.TextUtils;

import java.io.File;

/**
 * Makes the source for a url: a live stream by its scheme (usb, rtsp, rtmp), else a picture or a
 * video by its extension, a video over http being a {@link RemoteVideoSource}.
 */
public class SourceFactory {

    public static ISource create(String url) {
        return create(url, null);
    }

    /**
     * @param offset the stitching offset to use instead of the file's, or null
     * @return null only for an empty url
     */
    public static ISource create(String url, String offset) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String lower = url.toLowerCase();
        Source source;
        if (lower.startsWith("usb://") || lower.startsWith("rtsp://") || lower.startsWith("rtmp://")) {
            source = new VideoSource(url, SOURCE_TYPE.LIVE_STREAM);
            source.setQuickResponse(true);
        } else if (isImage(lower)) {
            source = new ImageSource(url);
        } else if (lower.startsWith("http")) {
            source = new RemoteVideoSource(url);
        } else {
            source = new VideoSource(url);
        }
        if (offset != null) {
            source.updateOffset(offset);
        }
        return source;
    }

    private static boolean isImage(String lowerUrl) {
        String path = lowerUrl.replaceFirst("[?#].*$", "");
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".insp");
    }

    public static ISource createSourceFromFile(File file) {
        return create(file.getAbsolutePath());
    }

    public static ISource createSourceFromTexture(int width, int height) {
        return new TextureSource(width, height);
    }
}
