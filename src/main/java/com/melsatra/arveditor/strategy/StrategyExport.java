package com.melsatra.arveditor.strategy;

/**
 * Exports the input's media items, each through the texture filter, with background music, to the
 * output file.
 */
public class StrategyExport extends Strategy {

    private MediaItem[] mMediaItems = new MediaItem[0];
    private BGM mBGM;

    public MediaItem[] getMediaItems() {
        return mMediaItems;
    }

    public void setMediaItems(MediaItem[] mediaItems) {
        mMediaItems = mediaItems;
    }

    public BGM getBGM() {
        return mBGM;
    }

    public void setBGM(BGM bgm) {
        mBGM = bgm;
    }

    /**
     * A range of the input, in ms, played at playbackSpeed.
     */
    public static class MediaItem {
        public enum Align {
            Video,
        }

        public long startTime;
        public long endTime;
        public double playbackSpeed = 1.0;
        public Align align = Align.Video;
        /** whether the item keeps its own sound track */
        public boolean enableOST = true;
    }

    /**
     * Background music mixed into the output with weight, starting offset ms into the file.
     */
    public static class BGM {
        public String fileUrl;
        public long offset;
        public float weight;
    }
}
