package com.melsatra.arvpreviewer;

/**
 * Background music of a preview: one music file mixed in at a volume and weight, played in step
 * with the preview's media time. Its native part is shared with INSPreviewer (setBGM).
 */
public class INSBGMControler {

    private long mNativeInstance;

    static {
        INSPreviewer.loadNativeLibs();
    }

    public void init() {
        nativeInit();
    }

    public void release() {
        nativeRelease();
    }

    /**
     * The music file, its volume and where in the media time it starts (ms).
     */
    public void setItem(String path, double volume, long offsetMs) {
        nativeSetItem(path, volume, offsetMs);
    }

    /**
     * How much of the mix is the music, the rest being the preview's own sound (0 to 1).
     */
    public void setWeight(double weight) {
        nativeSetWeight(weight);
    }

    public void startPlay(long mediaTimeMs) {
        nativeStartPlay(mediaTimeMs);
    }

    public void seekTo(long mediaTimeMs) {
        nativeSeekTo(mediaTimeMs);
    }

    public void pausePlay() {
        nativePausePlay();
    }

    private native void nativeInit();

    private native void nativeRelease();

    private native void nativeSetItem(String path, double volume, long offsetMs);

    private native void nativeSetWeight(double weight);

    private native void nativeStartPlay(long mediaTimeMs);

    private native void nativeSeekTo(long mediaTimeMs);

    private native void nativePausePlay();
}
