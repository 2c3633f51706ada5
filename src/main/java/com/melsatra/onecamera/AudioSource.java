package com.melsatra.onecamera;

/**
 * Where a stream takes its audio from.
 */
public enum AudioSource {
    AUDIO_NONE,
    AUDIO_CAMERA
}
