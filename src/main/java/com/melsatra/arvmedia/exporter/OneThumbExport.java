/*
 * Exports a thumbnail through a native job created from ThumbExportInfo. setOutputInfo stores a
 * timestamp and an output path, and start hands both to the native side, so they must be set
 * before start. If they are not, 0 and null are passed. Progress and size estimates are not
 * tracked and always report 0. release frees the native job once, guarded by this class's own
 * mReleased flag.
 */
package com.melsatra.arvmedia.exporter;

import android.util.Log;

public class OneThumbExport extends OneExport {

    private static final String TAG = "OneThumbExport";
    /**
     * This class declares its own release flag, which release checks and sets.
     */
    protected boolean mReleased;

    static {
        NativeLibsLoader.load();
    }

    public OneThumbExport(ThumbExportInfo info) {

        nativeCreate(info);
    }

    private int mTimestamp;

    private String mOutUrl;

    /**
     * Only stores the values. Nothing is sent to the native side until start.
     */
    public void setOutputInfo(int timestamp, String outUrl) {

        mTimestamp = timestamp;
        mOutUrl = outUrl;
    }

    @Override
    public void start() {

        // Uses whatever setOutputInfo last stored.
        nativeStart(mTimestamp, mOutUrl);
    }

    @Override
    public void cancel() {

        nativeCancel();
    }


    @Override
    public void release() {

        Log.i(TAG, "release");

        if (mReleased) {

            return;
        } else {

            nativeRelease();

            mReleased = true;
        }
    }

    @Override
    public double getProgress() {

        // There is no native progress query here, so callers always see 0.
        return 0.;
    }

    @Override
    public long getEstimateSize() {

        return 0;
    }

    /**
     * Plain settings holder passed whole to nativeCreate. It carries source and target dimensions,
     * input paths, the texture filter and a decoder switch. Nothing is validated on the Java side.
     */
    public static class ThumbExportInfo {
        private int srcW;
        private int srcH;
        private int targetW;
        private int targetH;
        private String[] inputUrl;
        private TextureFilter textureFilter;
        private boolean enableX264Decoder;//默认false

        public int getSrcW() {
            return srcW;
        }

        public void setSrcW(int srcW) {
            this.srcW = srcW;
        }

        public int getSrcH() {
            return srcH;
        }

        public void setSrcH(int srcH) {
            this.srcH = srcH;
        }

        public int getTargetW() {
            return targetW;
        }

        public void setTargetW(int targetW) {
            this.targetW = targetW;
        }

        public int getTargetH() {
            return targetH;
        }

        public void setTargetH(int targetH) {
            this.targetH = targetH;
        }

        public String[] getInputUrl() {
            return inputUrl;
        }

        public void setInputUrl(String[] inputUrl) {
            this.inputUrl = inputUrl;
        }

        public TextureFilter getTextureFilter() {
            return textureFilter;
        }

        public void setTextureFilter(TextureFilter textureFilter) {
            this.textureFilter = textureFilter;
        }

        public boolean isEnableX264Decoder() {
            return enableX264Decoder;
        }

        public void setEnableX264Decoder(boolean enableX264Decoder) {
            this.enableX264Decoder = enableX264Decoder;
        }
    }

    private native void nativeCreate(ThumbExportInfo info);

    private native void nativeStart(int timestamp, String outUrl);

    private native void nativeCancel();

    private native void nativeRelease();

}
