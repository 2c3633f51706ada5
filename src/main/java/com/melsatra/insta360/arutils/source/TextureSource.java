package com.melsatra.insta360.arutils.source;

/**
 * A texture of a given size that the caller fills each frame (an OES stream texture or a plain
 * one, for one stream or two). Its offset is the one the caller gives.
 */
public class TextureSource extends Source {
    private final int mWidth;
    private final int mHeight;
    private boolean mOESTexture;
    private boolean mDualStream;

    public TextureSource(int width, int height) {
        super("texture://" + width + "x" + height, SOURCE_TYPE.TEXTURE);
        mWidth = width;
        mHeight = height;
        updateOffset(null);
    }

    @Override
    protected int[] readSize() {
        return new int[]{mWidth, mHeight};
    }

    public boolean isOESTexture() {
        return mOESTexture;
    }

    public void setIsOESTexture(boolean oesTexture) {
        mOESTexture = oesTexture;
    }

    public boolean isDualStream() {
        return mDualStream;
    }

    public void setDualStream(boolean dualStream) {
        mDualStream = dualStream;
    }
}
