/*
 * Collects the output settings of an export as private fields set one by one through setters. Only
 * the url, fps and the output and source sizes have getters, so Java code can read back just
 * those. The nested EdgeInsets, Watermark and Rect are set-only holders attached through setEdge
 * and setWatermark, and the Watermark in turn carries a Rect. ExportInfo checks no value and no
 * range; it only stores what it is given.
 */
package com.melsatra.arvmedia.exporter;

/**
 * Output settings of a {@link OneRenderExport}, read by its native side.
 */
public class ExportInfo {
    /**
     * Every int field here starts at 0 and every boolean at false until its setter is called.
     */
    private String mUrl;
    private int mBitrate;
    private int mFps;
    private int mWidth;
    private int mHeight;
    /**
     * Source size, kept separate from the output size in mWidth and mHeight, with its own getters
     * and setters.
     */
    private int mSrcWidth;
    private int mSrcHeight;
    private int mEncFormat;
    /** 0 mp4, 1 fragmented mp4 */
    private int mType;
    private boolean mEnableX264Decoder;
    private boolean mEnableX264Encoder;
    private boolean mSpherical;
    /**
     * Null until setEdge is called; mWatermark likewise stays null until setWatermark.
     */
    private EdgeInsets mEdge;
    private boolean mMotionBlur;
    private Watermark mWatermark;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public int getFps() {
        return mFps;
    }

    public void setFps(int fps) {
        mFps = fps;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getSrcWidth() {
        return mSrcWidth;
    }

    public void setSrcWidth(int srcWidth) {
        mSrcWidth = srcWidth;
    }

    public int getSrcHeight() {
        return mSrcHeight;
    }

    public void setSrcHeight(int srcHeight) {
        mSrcHeight = srcHeight;
    }

    public void setEncFormat(int encFormat) {
        mEncFormat = encFormat;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setEnableX264Decoder(boolean enable) {
        mEnableX264Decoder = enable;
    }

    public void setEnableX264Encoder(boolean enable) {
        mEnableX264Encoder = enable;
    }

    public void setSpherical(boolean spherical) {
        mSpherical = spherical;
    }

    public void setEdge(EdgeInsets edge) {
        mEdge = edge;
    }

    public void setMotionBlur(boolean motionBlur) {
        mMotionBlur = motionBlur;
    }

    public void setWatermark(Watermark watermark) {
        mWatermark = watermark;
    }

    /**
     * Padding added around the rendered picture, and how the picture is fitted into what is left.
     */
    public static class EdgeInsets {
        private int mLeft;
        private int mRight;
        private int mTop;
        private int mBottom;
        /**
         * Set only by setConvertType; no value is checked or explained here.
         */
        private int mConvertType;

        public void setLeft(int left) {
            mLeft = left;
        }

        public void setRight(int right) {
            mRight = right;
        }

        public void setTop(int top) {
            mTop = top;
        }

        public void setBottom(int bottom) {
            mBottom = bottom;
        }

        public void setConvertType(int convertType) {
            mConvertType = convertType;
        }
    }

    /**
     * An RGBA picture laid over the output at mRect.
     */
    public static class Watermark {
        /**
         * Holds the caller's array itself rather than a copy, so changing that array later changes
         * this watermark too.
         */
        private byte[] mWaterMask;
        private Rect mRect;
        private int mWaterWidth;
        private int mWaterHeight;

        public void setmWaterMask(byte[] waterMask) {
            mWaterMask = waterMask;
        }

        public void setmRect(Rect rect) {
            mRect = rect;
        }

        public void setmWaterWidth(int waterWidth) {
            mWaterWidth = waterWidth;
        }

        public void setmWaterHeight(int waterHeight) {
            mWaterHeight = waterHeight;
        }
    }

    /**
     * Plain holder of x, y, width and height with setters only; a Watermark keeps one as its
     * mRect.
     */
    public static class Rect {
        private int mX;
        private int mY;
        private int mWidth;
        private int mHeight;

        public void setX(int x) {
            mX = x;
        }

        public void setY(int y) {
            mY = y;
        }

        public void setWidth(int width) {
            mWidth = width;
        }

        public void setHeight(int height) {
            mHeight = height;
        }
    }
}
