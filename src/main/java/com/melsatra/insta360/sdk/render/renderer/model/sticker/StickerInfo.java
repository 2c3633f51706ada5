package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import java.io.Serializable;

import org.rajawali3d.math.vector.Vector3;

/**
 * What an export needs to make a sticker again: its image (a resource id, or -1 and a file), its
 * size as an angle in degrees, the centre it sits on, its rotation in degrees, its alpha, and
 * whether it is the logo.
 */
public class StickerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int mResId;
    private final String mFile;
    private final int mAngle;
    private final Vector3 mCenter;
    private final int mRotation;
    private final float mAlpha;
    private final boolean mLogoMode;

    public StickerInfo(int resId, int angle, Vector3 center, int rotation, float alpha, boolean logoMode) {
        this(resId, null, angle, center, rotation, alpha, logoMode);
    }

    public StickerInfo(String file, int angle, Vector3 center, int rotation, float alpha, boolean logoMode) {
        this(-1, file, angle, center, rotation, alpha, logoMode);
    }

    private StickerInfo(int resId, String file, int angle, Vector3 center, int rotation, float alpha, boolean logoMode) {
        mResId = resId;
        mFile = file;
        mAngle = angle;
        mCenter = center == null ? null : center.clone();
        mRotation = rotation;
        mAlpha = alpha;
        mLogoMode = logoMode;
    }

    public int getResid() {
        return mResId;
    }

    public String getFile() {
        return mFile;
    }

    public double getAngle() {
        return mAngle;
    }

    public Vector3 getCenter() {
        return mCenter;
    }

    public float getRotation() {
        return mRotation;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public boolean isLogoMode() {
        return mLogoMode;
    }

    @Override
    public String toString() {
        return "StickerInfo{resId=" + mResId + ", file=" + mFile + ", angle=" + mAngle + ", center=" + mCenter
                + ", rotation=" + mRotation + ", alpha=" + mAlpha + ", logo=" + mLogoMode + '}';
    }
}
