package com.melsatra.insta360.arutils.utils;

import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.VideoSource;

/**
 * Facts about a work file read from its extra data.
 */
public class MetaUtil {

    private static String getCameraType(String path) {
        ARObject object = path == null ? null : ARObject.create(path);
        String cameraType = object == null ? null : object.getCameraType();
        return cameraType == null ? "" : cameraType.toLowerCase();
    }

    /**
     * The frame rate in the extra data, else the video's own, rounded; 0 when neither is known.
     */
    public static int getFPS(String path) {
        ARObject object = path == null ? null : ARObject.create(path);
        if (object != null && object.getFrameRate() > 0) {
            return object.getFrameRate();
        }
        ISource source = SourceFactory.create(path);
        return source instanceof VideoSource ? (int) Math.round(((VideoSource) source).getFps()) : 0;
    }

    public static boolean is120fpsVideo(String path) {
        int fps = getFPS(path);
        return fps >= 115 && fps <= 125;
    }

    /**
     * Shot by the first ONE camera: its type names "one" but not "one2".
     */
    public static boolean isVideoOfOne(String path) {
        String cameraType = getCameraType(path);
        return cameraType.contains("one") && !cameraType.contains("one2");
    }

    public static boolean isWorkOfOne2(String path) {
        return getCameraType(path).contains("one2");
    }
}
