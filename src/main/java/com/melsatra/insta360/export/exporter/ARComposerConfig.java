/*
 * Names export job types as integer codes, classifies them as video or planar output, and pushes
 * shared muxer and encoder settings into an ARCompose instance as "Component:Key=value" option
 * strings. One helper configures video exports (container, H.264, height, bitrate, hardware codec
 * switches) and the other configures single-image thumbnails.
 */
package com.melsatra.insta360.export.exporter;

import com.melsatra.arcompose.ARCompose;

import java.util.Locale;

public class ARComposerConfig {

    public static final int TYPE_THUMBNAIL_STITCH = 100;
    public static final int TYPE_THUMBNAIL_LITTLESTAR = 101;
    public static final int TYPE_COMPOSER = 102;
    /**
     * Shares the value 102 with TYPE_COMPOSER, so the two codes cannot be told apart and both
     * count as video and as planar below.
     */
    public static final int TYPE_VIDEO_STITCH = 102;
    public static final int TYPE_THUMBNAIL_MAGICBALL = 103;
    public static final int TYPE_VIDEO_LITTLESTAR = 104;
    public static final int TYPE_VIDEO_MAGICBALL = 105;
    public static final int TYPE_THUMBNAIL_FISHEYE = 106;
    public static final int TYPE_VIDEO_FISHEYE = 107;
    public static final int TYPE_IMAGE_CYLINDE_PERSPECTIVE = 108;
    public static final int TYPE_IMAGE_PLANAR_PERSPECTIVE = 109;
    public static final int TYPE_IMAGE_SPHERICAL_PERSPECTIVE = 110;
    public static final int TYPE_VIDEO_CAPTURE_SPHERICAL = 111;
    public static final int TYPE_VIDEO_CAPTURE_PLANAR = 112;

    /**
     * True for 102, 104, 105, 107, 111 and 112; thumbnail and still-image codes return false.
     */
    public static boolean isVideoType(int type) {
        return type == TYPE_VIDEO_FISHEYE ||
                type == TYPE_VIDEO_LITTLESTAR ||
                type == TYPE_VIDEO_MAGICBALL ||
                type == TYPE_COMPOSER ||
                type == TYPE_VIDEO_CAPTURE_SPHERICAL ||
                type == TYPE_VIDEO_CAPTURE_PLANAR;
    }

    /**
     * True for 100, 102 and 112; because TYPE_VIDEO_STITCH is also 102 it counts as planar too.
     */
    public static boolean isPlanarType(int type) {
        return type == TYPE_THUMBNAIL_STITCH ||
                type == TYPE_COMPOSER ||
                type == TYPE_VIDEO_CAPTURE_PLANAR;
    }

    public static void setupProcessCommonVideoOptions(ARCompose arCompose,
                                                      int targetHeight,
                                                      int videoBitrate,
                                                      boolean enableHardwareEncoder,
                                                      boolean enableHardwareDecoder,
                                                      boolean isFragmentFormat) {
        if (!isFragmentFormat) {
            arCompose.setOption("FFMuxer:OutputFormat=mp4");
        } else {
            arCompose.setOption("FFMuxer:OutputFormat=fragmented_mp4");
        }
        arCompose.setOption("FFEncoder:VideoCodec=h264");
        // Locale.ROOT keeps the number in ASCII digits whatever the device locale, so the option
        // string stays parseable.
        arCompose.setOption(String.format(Locale.ROOT, "ARCompose:TargetHeight=%d", targetHeight));
        arCompose.setOption(String.format(Locale.ROOT, "FFEncoder:VideoBitrate=%d", videoBitrate));
        // The option is a disable switch, so the flag is inverted: enableHardwareEncoder true
        // writes DisableHardwareEncoder=0.
        arCompose.setOption("ARCompose:DisableHardwareEncoder=" + (enableHardwareEncoder ? 0 : 1));
        arCompose.setOption("ARCompose:DisableHardwareDecoder=" + (enableHardwareDecoder ? 0 : 1));
    }

    public static void setupGenerateCommonThumbnailOptions(ARCompose arCompose,
                                                           int targetHeight) {
        // The image2 muxer with the mjpeg codec writes a JPEG still; the bitrate is fixed rather
        // than taken from a parameter.
        arCompose.setOption("ARCompose:GenerateThumbnail=1");
        arCompose.setOption("FFMuxer:OutputFormat=image2");
        arCompose.setOption("FFEncoder:VideoCodec=mjpeg");
        arCompose.setOption("FFEncoder:VideoBitrate=5000000");
        arCompose.setOption(String.format(Locale.ROOT, "ARCompose:TargetHeight=%d", targetHeight));
    }
}
