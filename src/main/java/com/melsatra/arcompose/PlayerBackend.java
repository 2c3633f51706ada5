package com.melsatra.arcompose;

/**
 * Player that an {@link ImagePipeline} decodes the camera stream with.
 */
public enum PlayerBackend {
    ARPlayer,
    ImageReaderPlayer,
    DualStreamPlayer,
    MediaCodecPlayer,
}
